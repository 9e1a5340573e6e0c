/*
 * Transparent host that shows AdManager's pending ad and then closes. onResume runs in two phases
 * tracked by adShown: the first resume shows the ad, and the next reports the dismissal,
 * broadcasts the exit action and finishes.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.ad.AdManager;

public class AdActivity extends BaseActivity {
    private boolean adShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Being resumed after the ad was shown means the user has come back from it.
        if (adShown) {
            AdManager.onAdDismissed();
            sendBroadcast(new Intent("com.velvovia.vpn.app.AdActivity.Exit"));
            finish();
        } else {
            AdInstance instance = AdManager.getPendingAd();
            if (instance != null) {
                try {
                    instance.show();
                    AdManager.onAdShown();
                    adShown = true;
                    // Returning here skips the exit broadcast, which is sent on the following
                    // resume.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached when no ad is pending or when show() threw.
            sendBroadcast(new Intent("com.velvovia.vpn.app.AdActivity.Exit"));
            finish();
        }
    }

    @Override
    protected void onAdExit() {
    }
}
