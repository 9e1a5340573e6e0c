/*
 * A progress dialog with the connecting message that back presses and outside taps cannot close,
 * so the code that shows it must dismiss it.
 */
package com.velvovia.vpn.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.infvpn.pro.free.R;

/** Shown while a connection is being made. */
public class ConnectingDialog extends ProgressDialog {

    public ConnectingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.check_status_connecting));
        setCancelable(false);
    }
}
