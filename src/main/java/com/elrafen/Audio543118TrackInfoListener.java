/*
 * Passes a track info fetch result to Audio543118: metadata goes to showTrackInfo with the stored
 * item, while an error keeps its html in lastHtml only for codes -3 and -1.
 */
package com.elrafen;

final class Audio543118TrackInfoListener implements TrackInfoFetchTask.Listener {

    final Audio543118 audio;
    final AudioItem item;

    Audio543118TrackInfoListener(Audio543118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata track) {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastHtml = html; 
        }
    }
}
