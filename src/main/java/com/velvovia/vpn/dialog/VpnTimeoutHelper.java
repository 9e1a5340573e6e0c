/*
 * Each call raises timeout_change first, then shows the list from timeout_choices and maps the
 * tapped position to one listener callback. The counters live in the app's shared preferences and
 * are written with apply(), so the writes finish in the background.
 */
package com.velvovia.vpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.AppContext;

/**
 * After a failed connection: change server, check the network, send feedback or diagnose. The
 * choices are counted in timeout_change_server and timeout_feedback, and the showings in
 * timeout_change, until the next successful connection resets them.
 */
public class VpnTimeoutHelper {

    public interface TimeoutListener {
        void onChangeServer(int failedTimes);

        void onCheckNetwork();

        void onFeedback();

        void onDiagnose();
    }

    public static void show(Context context, final TimeoutListener listener) {
        final SharedPreferences prefs = AppContext.getPrefs();
        // Counted when the dialog is shown, before any choice, so a dialog closed with cancel
        // still counts.
        prefs.edit().putInt("timeout_change", prefs.getInt("timeout_change", 0) + 1).apply();
        new AlertDialog.Builder(context)
                .setTitle(R.string.connect_timeout)
                .setItems(R.array.timeout_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order of the timeout_choices array must match these indexes; any
                        // index above 2 goes to diagnose.
                        if (which == 0) {
                            // The count passed on includes this tap, so the first change-server
                            // choice passes 1.
                            int times = prefs.getInt("timeout_change_server", 0) + 1;
                            prefs.edit().putInt("timeout_change_server", times).apply();
                            listener.onChangeServer(times);
                        } else if (which == 1) {
                            listener.onCheckNetwork();
                        } else if (which == 2) {
                            prefs.edit().putInt("timeout_feedback", prefs.getInt("timeout_feedback", 0) + 1).apply();
                            listener.onFeedback();
                        } else {
                            listener.onDiagnose();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
