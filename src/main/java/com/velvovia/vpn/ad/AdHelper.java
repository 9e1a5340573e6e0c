package com.velvovia.vpn.ad;

import android.content.Context;

import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.ad.platform.MobvistaNativeAd;
import com.velvovia.vpn.view.FloatingWindowManager;

/**
 * Native ads: the loader of the platform, and the pooled ad of the connected page.
 */
public class AdHelper {

    public static AdLoader createLoader(Context context) {
        // The placement id is read from the meta-data key MOB_VISTA_NATIVE; "native" is passed as
        // the fallback.
        return new MobvistaNativeAd(context, VpnUtils.getMetaDataString(context, "MOB_VISTA_NATIVE", "native"));
    }

    public static boolean isAdAvailable(AdLoader loader) {
        return loader != null && loader.isReady();
    }

    /** Loads an ad into the pool unless the pool holds one. */
    public static void load(Context context) {
        // getAd is also null while the pooled ad is still loading, so a call then replaces it with
        // a new loader.
        if (NativeAdPool.getAd() == null) {
            // The application context keeps the pooled loader from holding an activity.
            AdLoader loader = createLoader(context.getApplicationContext());
            NativeAdPool.setAd(loader);
            loader.load();
        }
    }

    /**
     * Keeps the pooled native ad fresh: one that has been shown is dropped, so the next load fills
     * the pool with a new one.
     */
    public static void refresh() {
        AdLoader ad = NativeAdPool.getAd();
        // An ad that was never shown stays in the pool.
        if (ad != null && ad.isRegistered()) {
            ad.unregisterView();
            NativeAdPool.setAd(null);
        }
    }

    /** Leaving the ad's page also removes the hint floating over the store. */
    public static void cleanUp(Context context) {
        FloatingWindowManager.getInstance(context.getApplicationContext()).hide();
    }
}
