package com.ixlevan.usaeasylistening;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (README: "Stand-ins"): no ad SDK is part of the app, so it shows no
 * ad and hides the screens' ad container.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Hides the ad container; no banner is loaded. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh without ads. */
    public static void refresh() {
    }
}
