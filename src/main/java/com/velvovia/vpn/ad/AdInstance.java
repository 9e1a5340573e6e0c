/*
 * Holds the package of a ready promo and starts the promo screen for it; the overload with a
 * placement logs the showing under that placement first.
 */
package com.velvovia.vpn.ad;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.stat.StatTracker;

import com.velvovia.vpn.ad.platform.VpnAdActivity;

/**
 * A loaded full-screen ad: the app's own promo of a package, shown by VpnAdActivity.
 */
public class AdInstance {

    public final String packageName;
    private final Context context;

    /**
     * Package-private, so it is built within this package, as AdCache does once the promo's file
     * exists.
     */
    AdInstance(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public void show() {
        // NEW_TASK lets a non-activity context, such as the application context AdCache passes,
        // start the activity.
        context.startActivity(new Intent(context, VpnAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void show(String placement) {
        StatTracker.logEvent(context, "stat_ad_fullscreen", "placement", placement);
        show();
    }
}
