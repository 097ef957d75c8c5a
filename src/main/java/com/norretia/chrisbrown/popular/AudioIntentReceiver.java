/*
 * Declares a broadcast receiver whose onReceive ignores every intent, so delivery has no effect.
 */
package com.norretia.chrisbrown.popular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
