package com.ixdevo.naira;

import android.widget.Toast;

final class Audio536588$19 implements Runnable {
    final Audio536588 audio;

    Audio536588$19(Audio536588 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
