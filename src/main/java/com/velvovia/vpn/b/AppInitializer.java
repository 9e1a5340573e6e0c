package com.velvovia.vpn.b;

import com.velvovia.vpn.model.AdItem;

/** A promoted app; a click opens its click URL, or its store page when there is none. */
public class AppInitializer extends AdItem {

    /**
     * From the config's click_url; it is empty, not null, when the entry has none.
     */
    public String clickUrl;
}
