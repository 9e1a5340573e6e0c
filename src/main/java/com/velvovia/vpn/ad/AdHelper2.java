package com.velvovia.vpn.ad;

/**
 * Keeps the pooled native ad fresh: one that has been shown is dropped, so the next load fills
 * the pool with a new one.
 */
public class AdHelper2 {

    public static void refresh() {
        AdLoader ad = NativeAdPool.getAd();
        if (ad != null && ad.isRegistered()) {
            ad.unregisterView();
            NativeAdPool.setAd(null);
        }
    }
}
