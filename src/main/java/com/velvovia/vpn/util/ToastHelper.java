/*
 * Wraps Toast.makeText for string resources, picking the short or long system duration and showing
 * the toast at once.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
