package com.velvovia.vpn.ad;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.stat.StatTracker;

import com.velvovia.vpn.ad.platform.VpnAdManager;
import com.velvovia.vpn.app.AdActivity;
import com.velvovia.vpn.app.AppContext;

/**
 * Interstitials: showAd parks the loaded ad and starts AdActivity, which shows it.
 */
public class AdManager {

    /**
     * Set by showAd for AdActivity to take, and cleared by onAdDismissed.
     */
    private static AdInstance pendingAd;
    /**
     * Never cleared, so later events still carry the last placement.
     */
    private static String placement;

    public static boolean hasLoadedAd() {
        // This builds an instance and reruns prepare, so it may start a download.
        return AdCache.getAdInstance() != null;
    }

    /** Returns false when no ad is loaded. */
    public static boolean showAd(String adPlacement) {
        AdInstance instance = AdCache.getAdInstance();
        if (instance == null) {
            return false;
        }
        // Parked before the activity starts, so the activity finds the ad when it opens.
        pendingAd = instance;
        placement = adPlacement;
        Context context = AppContext.getContext();
        // NEW_TASK because an application context starts the activity.
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public static AdInstance getPendingAd() {
        return pendingAd;
    }

    public static void onAdShown() {
        StatTracker.logEvent(AppContext.getContext(), "stat_ad_shown", "placement", placement);
    }

    public static void onAdDismissed() {
        // The placement is left set, so the log below still has it.
        pendingAd = null;
        StatTracker.logEvent(AppContext.getContext(), "stat_ad_dismissed", "placement", placement);
    }

    /** Fetches the promo again: a new config or a missing file. */
    public static void refreshAds() {
        VpnAdManager.getInstance(AppContext.getContext()).prepare();
    }

    /** The system's VPN consent screen comes up next. */
    public static void beforeVpnPrepare() {
        StatTracker.logEvent(AppContext.getContext(), "stat_ad_leave_app", "reason", "vpn_prepare");
    }

    /** The user leaves for another app (the store). */
    public static void onLeaveApp() {
        StatTracker.logEvent(AppContext.getContext(), "stat_ad_leave_app", "reason", "open_app");
    }
}
