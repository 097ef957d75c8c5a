/*
 * A stand-in for the ad service behind AdManager (an ad network, not rebuilt here), written from
 * the activities' calls. It shows no ads: the ad container is left empty and hidden.
 */
package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    public static void loadAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Where an ad network would refresh its ad; there is none.
     */
    public static void resume() {
    }
}
