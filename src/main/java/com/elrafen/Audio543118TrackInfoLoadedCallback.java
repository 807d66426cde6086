/*
 * Callback that, once track tags have loaded, closes dialog 3, clears the pending request, fills
 * Audio543118's track info fields from the item and the tags, refreshes the views and shows dialog
 * 2. Null tags leave artist, album and year empty, and the shoutcast field is cleared either way.
 */
package com.elrafen;

final class Audio543118TrackInfoLoadedCallback implements TrackTagsCallback {

    final Audio543118 audio;
    final AudioItem item;

    Audio543118TrackInfoLoadedCallback(Audio543118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackTagsLoaded(TrackTags tags) {
        this.audio.removeDialog(3);
        this.audio.clearPendingTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (tags != null) {
            this.audio.trackInfoArtist = tags.artist;
            this.audio.trackInfoAlbum = tags.album;
            this.audio.trackInfoYear = tags.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
