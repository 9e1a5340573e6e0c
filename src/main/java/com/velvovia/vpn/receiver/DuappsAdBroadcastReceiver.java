package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.model.UserAccount;
import co.mellevel.lib.utils.BackupApiServers;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.app.AppContext;

/**
 * Grants the two free VIP days of the free-VIP page: after its ad was taken (setAdShown), the next
 * app that is installed earns them, once.
 */
public class DuappsAdBroadcastReceiver extends BroadcastReceiver {

    /**
     * Two days: 2 × 24 × 3600 = 172,800 seconds.
     */
    private static final long FREE_VIP_SECONDS = 2 * 24 * 3600;

    public static void setAdShown(String placementId, boolean shown) {
        AppContext.getPrefs().edit().putBoolean("ad_shown_" + placementId, shown).apply();
    }

    /** The provider's API adds the days to the account and answers its new remaining values, which the local account takes. */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the first set ad_shown_ flag is granted on each broadcast; the return ends the
        // scan.
        for (String key : AppContext.getPrefs().getAll().keySet()) {
            final UserAccount user = VpnData.user;
            // Without a loaded user nothing is cleared, so the flag waits for a later install.
            if (key.startsWith("ad_shown_") && AppContext.getPrefs().getBoolean(key, false) && user != null) {
                // Cleared before the request, so a failed request is not tried again on a later
                // install.
                AppContext.getPrefs().edit().putBoolean(key, false).apply();
                new Thread() {
                    @Override
                    public void run() {
                        if (VpnUtils.refreshUserAccount(user, BackupApiServers.getServer() + "/account/vip?seconds=" + FREE_VIP_SECONDS)) {
                            // The account is saved only when the refresh succeeded.
                            VpnUtils.saveUserAccount(context, user);
                        }
                    }
                }.start();
                return;
            }
        }
    }
}
