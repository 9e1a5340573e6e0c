/*
 * Transparent host for the boost-charging dialog built by ChargeDialogUtils. Each onStart shows
 * the dialog, and dismissing it or unplugging the charger closes the screen. The power-disconnect
 * receiver lives only between onStart and onStop. When no dialog is built, the screen closes at
 * once.
 */
package com.velvovia.vpn.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.util.ChargeDialogUtils;

public class BoostChargeActivity extends BaseActivity {
    private PowerDisconnectReceiver receiver;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dialog = ChargeDialogUtils.showBoostDialog(this);
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BoostChargeActivity.this.finish();
                }
            });
            // Registered only when a dialog exists, which is why onStop checks for null before
            // unregistering.
            receiver = new PowerDisconnectReceiver();
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class PowerDisconnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissing also fires the dismiss listener, which calls finish as well.
            dialog.dismiss();
            finish();
        }
    }
}
