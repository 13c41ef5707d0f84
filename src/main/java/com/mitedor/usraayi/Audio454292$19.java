package com.mitedor.usraayi;

import android.widget.Toast;

final class Audio454292$19 implements Runnable {
    final Audio454292 audio;

    Audio454292$19(Audio454292 audio1) {
        super();
        this.audio = audio1;
    }

    /**
     * Closes dialog 3 first, so the toast is not left showing beside a dialog that stays open.
     */
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
