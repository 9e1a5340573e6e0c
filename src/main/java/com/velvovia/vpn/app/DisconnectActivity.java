/*
 * Shows a confirm dialog over a transparent layout and disconnects the VPN only when the positive
 * button is pressed.
 */
package com.velvovia.vpn.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.mellevel.lib.VpnManager;

import com.infvpn.pro.free.R;

/** Asks before disconnecting; closes with the dialog. */
public class DisconnectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        // Any way the dialog closes, whether by a button, back or a touch outside, goes through
        // the dismiss listener, which finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage(R.string.disconnect_message)
                .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only asks the manager to disconnect; the dialog then dismisses as usual,
                        // which closes this screen.
                        VpnManager.getInstance().disconnect();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
