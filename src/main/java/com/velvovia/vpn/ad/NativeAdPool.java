package com.velvovia.vpn.ad;

/**
 * The native ad loaded ahead for the connected page.
 */
public class NativeAdPool {

    private static AdLoader ad;

    /**
     * Package-private, so only this package fills the pool; null empties it.
     */
    static void setAd(AdLoader loader) {
        ad = loader;
    }

    /** The pooled ad once it has arrived, else null. */
    public static AdLoader getAd() {
        // An ad that is still loading reads as an empty pool.
        return ad != null && ad.isReady() ? ad : null;
    }
}
