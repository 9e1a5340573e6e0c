/*
 * Parses the promo entry of the config into public fields and ties it to the file its package is
 * downloaded to, named after the package inside the given folder; a config without a package name
 * gives no promo.
 */
package com.velvovia.vpn.ad.platform;

import java.io.File;

import org.json.JSONObject;

/**
 * The app's own full-screen promo, from the config vpn_ad.json.
 */
public class AdConfig {

    public String packageName;
    public String appName;
    public String content;
    public String buttonText;
    public String iconUrl;
    public String picUrl;
    public String backgroundUrl;
    public String apkUrl;
    private AdInfo adInfo;

    /** Null when the config names no package. */
    static AdConfig fromJson(JSONObject object, File folder) {
        // optString gives an empty string for a missing key, so an absent and an empty
        // package_name both return null here.
        if (object.optString("package_name").isEmpty()) {
            return null;
        }
        AdConfig config = new AdConfig();
        config.packageName = object.optString("package_name");
        config.appName = object.optString("app_name");
        config.content = object.optString("content");
        config.buttonText = object.optString("button_text");
        config.iconUrl = object.optString("icon_url");
        config.picUrl = object.optString("pic_url");
        config.backgroundUrl = object.optString("background_url");
        config.apkUrl = object.optString("apk_url");
        // The file is only a path here, e.g. package "a.b" maps to folder/a.b.apk; whether it
        // exists is checked later by prepare and AdCache.
        config.adInfo = new AdInfo(new File(folder, config.packageName + ".apk"));
        return config;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }
}
