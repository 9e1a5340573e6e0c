package com.velvovia.vpn.model;

import android.graphics.drawable.Drawable;

/** A launchable app of the per-app routing list. */
public class CustomAppInfo {

    /**
     * Packages that share a user id have the same uid.
     */
    public int uid;
    public String packageName;
    public String appName;
    public Drawable icon;
}
