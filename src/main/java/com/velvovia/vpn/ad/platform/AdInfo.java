package com.velvovia.vpn.ad.platform;

import java.io.File;

/** The downloaded package of a promo. */
public class AdInfo {

    /**
     * The file may not exist yet; callers check exists() before treating the promo as ready.
     */
    public final File file;

    AdInfo(File file) {
        this.file = file;
    }
}
