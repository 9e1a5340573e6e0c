package com.velvovia.vpn.ad;

import com.velvovia.vpn.ad.platform.AdConfig;
import com.velvovia.vpn.ad.platform.VpnAdManager;
import com.velvovia.vpn.app.AppContext;

/**
 * The full-screen ad that is ready: the promo whose package file is downloaded.
 */
public class AdCache {

    /** Null while no promo is configured or its file is not downloaded yet. */
    public static AdInstance getAdInstance() {
        VpnAdManager manager = VpnAdManager.getInstance(AppContext.getContext());
        // prepare rereads the config, so a changed promo or a finished download is seen on this
        // call.
        manager.prepare();
        AdConfig config = manager.getAdConfig();
        // A promo whose download has not finished counts as no ad; each call builds a new
        // instance.
        return config == null || !config.getAdInfo().file.exists() ? null : new AdInstance(AppContext.getContext(), config.packageName);
    }
}
