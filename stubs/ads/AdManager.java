// Stand-in for the ad library: ads are not rebuilt here. It only lets the screen run, and shows
// no ads.
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad calls of the screen; they do nothing.
 */
final class AdManager {
    private AdManager() {
    }

    /**
     * Would place an ad into adLayout; leaves the layout empty.
     */
    static void attach(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would load new ads.
     */
    static void refresh() {
    }
}
