/*
 * Runnable for a screen: it removes dialog 3, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.cyrevik.Adel_Ryyan;

import android.widget.Toast;

final class ShowTrackInfoFailure implements Runnable {
    final Audio23676 audio;

    ShowTrackInfoFailure(Audio23676 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
