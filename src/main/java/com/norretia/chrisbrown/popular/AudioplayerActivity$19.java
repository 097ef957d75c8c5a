package com.norretia.chrisbrown.popular;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be fetched; no info dialog
        // opens.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
