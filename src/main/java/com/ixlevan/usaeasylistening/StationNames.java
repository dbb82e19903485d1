package com.ixlevan.usaeasylistening;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the stations, for the text shared from a station screen.
 */
public final class StationNames {

    private StationNames() {
    }

    /** @return the string resource of the screen's label in the manifest, else of the app's */
    public static int getDefaultId(Context context) {
        if (context instanceof Activity) {
            try {
                int label = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (label != 0) {
                    return label;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int key) {
        return key != 0 ? context.getString(key) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
