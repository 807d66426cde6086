/*
 * Runnable that shows dialog 2 with only the item's title and description: it closes dialog 3,
 * clears the pending request, prepares the dialog, blanks artist, album, year and shoutcast,
 * refreshes the views and marks the info as showing.
 */
package com.elrafen;

final class Audio543118TrackInfoRunnable implements Runnable {

    final Audio543118 audio;
    final AudioItem item;

    Audio543118TrackInfoRunnable(Audio543118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearPendingTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
