/*
 * Builds a confirmation dialog that, once the user taps OK, asks the system to kill the background
 * processes of each package in the running-process list except this app's own. The builder shows
 * the dialog before returning it, so callers get a live dialog they can dismiss.
 */
package com.velvovia.vpn.util;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.infvpn.pro.free.R;

public class ChargeDialogUtils {

    /** Offers to stop the background apps while the phone charges; the dialog is returned shown. */
    public static Dialog showBoostDialog(final Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.boost_charge_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // A process can carry several packages in pkgList, and each gets its own
                        // kill request, so a package shared by two processes is requested twice.
                        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                            for (String packageName : process.pkgList) {
                                // Comparing against the app's own package keeps it out of the kill
                                // requests.
                                if (!packageName.equals(context.getPackageName())) {
                                    manager.killBackgroundProcesses(packageName);
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
