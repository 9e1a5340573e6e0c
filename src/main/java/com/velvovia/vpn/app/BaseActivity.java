package com.velvovia.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. Back may first show an exit ad (showExitAd); the screen then waits
 * for AdActivity's Exit broadcast and handles it in onAdExit, which closes it.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Non-null while an exit ad is showing and the screen waits for the Exit broadcast.
     */
    private BroadcastReceiver exitReceiver;

    /** Returns true when an exit ad is being shown. */
    protected boolean showExitAd() {
        // Subclasses override this to show an ad; the default shows none, so back behaves
        // normally.
        return false;
    }

    protected void onAdExit() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // An ad is asked for only when the screen is not already waiting for one.
        if (exitReceiver == null && showExitAd()) {
            exitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One-shot: the receiver unregisters itself before onAdExit, which may finish
                    // the screen.
                    unregisterReceiver(this);
                    exitReceiver = null;
                    onAdExit();
                }
            };
            registerReceiver(exitReceiver, new IntentFilter("com.velvovia.vpn.app.AdActivity.Exit"));
        } else if (exitReceiver == null) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A receiver still waiting is removed here, or it would leak when the screen closes before
        // the ad exits.
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
        super.onDestroy();
    }
}
