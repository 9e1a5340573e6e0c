/*
 * Puts the version name and code, the account uid (or "-" when no user is loaded), the
 * UMENG_CHANNEL meta-data (DEFAULT when absent), and the Android release and device model into one
 * message, shown in a plain alert with an OK button.
 */
package com.velvovia.vpn.dialog;

import android.app.Activity;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

/**
 * The hidden dialog of the About screen: what support needs to know of this install.
 */
public class EasterEggDialog {

    public static void show(Activity activity) {
        String message = "Version " + VpnUtils.getAppVersionName(activity) + " (" + VpnUtils.getAppVersionCode(activity) + ")"
                + "\nAccount " + (VpnData.user == null ? "-" : String.valueOf(VpnData.user.uid))
                + "\nChannel " + VpnUtils.getMetaDataString(activity, "UMENG_CHANNEL", "DEFAULT")
                + "\nAndroid " + Build.VERSION.RELEASE + ", " + Build.MODEL;
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
