package com.velvovia.vpn.model;

/**
 * An app of the promoted-apps grid.
 */
public class AdItem {

    public String name;
    public String packageName;
    public String iconUrl;

    /** Whether a not-installed app shows the install badge on its icon. */
    public boolean showUninstallIcon() {
        return true;
    }
}
