/*
 * When run, removes dialog 3 and shows the unable_to_get_track_info string as a long toast over
 * the activity.
 */
package com.mitedor.usraayi;

import android.widget.Toast;

final class Audio454292_TrackInfoFailure implements Runnable {
    final Audio454292 audio;

    Audio454292_TrackInfoFailure(Audio454292 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
