package com.velvovia.vpn.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.stat.StatTracker;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.util.AppUtils;

import java.io.File;

public class AppContext extends Application {

    /**
     * Set in onCreate; the static getters return null before that.
     */
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** The app's preferences; the VPN SDK counts its connection errors here too. */
    public static SharedPreferences getPrefs() {
        // The default shared preferences of the app.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static String getFilePath(String fileName) {
        // E.g. "a.txt" gives the absolute files directory followed by /a.txt.
        return instance.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the setup below may reach the app through the static getters.
        instance = this;
        // Images are kept on disk: promos show only once their images are there.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build());
        StatTracker.init(this);
        ForwardStrategyManager.init(this);
        VpnManager.getInstance().init(this);
        // The server chosen in the list before the last exit is the one to connect to.
        AppState.currentNode = AppUtils.getSavedNode();

        // Plugging in the charger offers the boost dialog.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registered on the application, so it lasts as long as the process. NEW_TASK is
                // needed because the start comes from a receiver context.
                startActivity(new Intent(context, BoostChargeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }
}
