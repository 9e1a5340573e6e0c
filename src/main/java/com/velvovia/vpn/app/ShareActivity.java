/*
 * Opens the system share chooser with the invite text and finishes at once, so only the chooser
 * stays on screen.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;

import com.velvovia.vpn.util.AppUtils;

/** Shares the app's store link, then closes. */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.shareText(this, AppUtils.getInviteText(this));
        finish();
    }
}
