package com.velvovia.vpn.c;

import android.content.Context;

import com.velvovia.vpn.util.AppUtils;

/**
 * Opens this app's store page to be rated.
 */
public class AppLauncher {

    public interface LaunchCallback {
        void onFinished();
    }

    public static void launch(Context context, LaunchCallback callback) {
        AppUtils.openMarket(context, context.getPackageName());
        // Called right after the store is started, not when the user comes back from it.
        callback.onFinished();
    }
}
