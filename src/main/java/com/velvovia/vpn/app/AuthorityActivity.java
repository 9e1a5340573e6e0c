/*
 * Transparent screen that gets the system VPN consent and then connects to AppState.currentServer.
 * It waits for the consent dialog's result, connects only on RESULT_OK, and closes in every case.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import co.mellevel.lib.VpnManager;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.data.AppState;

public class AuthorityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        Intent intent = VpnService.prepare(this);
        // A null intent from VpnService.prepare means consent was already given, so the app
        // connects directly and the screen closes.
        if (intent != null) {
            // 10019 is matched again only in onActivityResult, to recognise this consent request.
            startActivityForResult(intent, 10019);
        } else {
            connectCurrentServer();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10019 && resultCode == RESULT_OK) {
            connectCurrentServer();
        }
        finish();
    }

    private void connectCurrentServer() {
        // Skips connect when a connection is already up, so a second pass does not call connect
        // again.
        if (!VpnManager.getInstance().isConnected()) {
            VpnManager.getInstance().connect(AppState.currentServer);
        }
    }
}
