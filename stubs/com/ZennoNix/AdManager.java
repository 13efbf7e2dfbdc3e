package com.ZennoNix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and leaves the ad layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the content (banner) ad into the layout; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void refresh() {
    }
}
