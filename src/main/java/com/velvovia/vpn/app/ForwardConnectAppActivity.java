/*
 * Lists each launcher activity of other apps and hands them to the adapter, which shows each with
 * its routing switch.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.adapter.AppListAdapter;
import com.velvovia.vpn.model.CustomAppInfo;

import java.util.ArrayList;

/**
 * Per-app routing: each launchable app with its switch (through the VPN or around it).
 */
public class ForwardConnectAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forward_apps);
        AppListAdapter adapter = new AppListAdapter(this);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);

        PackageManager packageManager = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<CustomAppInfo> apps = new ArrayList<>();
        // An app with several launcher activities gives one entry per activity, so it can appear
        // more than once.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            // This app's own package is left out, so it is not offered a switch for routing around
            // itself.
            if (!info.activityInfo.packageName.equals(getPackageName())) {
                CustomAppInfo app = new CustomAppInfo();
                // The uid is kept beside the package name; apps that share a uid get the same
                // value.
                app.uid = info.activityInfo.applicationInfo.uid;
                app.packageName = info.activityInfo.packageName;
                app.appName = String.valueOf(info.loadLabel(packageManager));
                app.icon = info.loadIcon(packageManager);
                apps.add(app);
            }
        }
        adapter.setApps(apps);
    }
}
