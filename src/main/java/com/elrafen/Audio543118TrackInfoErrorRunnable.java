/*
 * Runnable that closes dialog 3 on the given Audio543118 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.elrafen;

import android.widget.Toast;

final class Audio543118TrackInfoErrorRunnable implements Runnable {

    final Audio543118 audio;

    Audio543118TrackInfoErrorRunnable(Audio543118 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(
            this.audio, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG
        ).show();
    }
}
