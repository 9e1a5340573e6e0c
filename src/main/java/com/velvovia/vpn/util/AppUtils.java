package com.velvovia.vpn.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.VpnNode;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.velvovia.vpn.app.AppContext;

import java.io.File;
import java.util.Locale;

public class AppUtils {

    /** The flag named flag_xx for the country code, else the default flag. */
    public static int getFlagResId(String country) {
        Context context = AppContext.getContext();
        int id = TextUtils.isEmpty(country) ? 0 : context.getResources().getIdentifier(
                "flag_" + country.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_default;
    }

    /** The node chosen in the server list, or null when the fastest server is chosen. */
    public static VpnNode getSavedNode() {
        SharedPreferences prefs = AppContext.getPrefs();
        String country = prefs.getString("checked_country", null);
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        VpnNode node = new VpnNode();
        node.setCountry(country);
        node.setName(country);
        node.setArea(prefs.getString("checked_area", ""));
        node.setVip(prefs.getBoolean("checked_vip", false));
        return node;
    }

    /** Opens the store page of the package, in the web store when no market app is there. */
    public static void openMarket(Context context, String packageName) {
        try {
            openUrl(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The icon from the image loader's disk cache, or null when it is not there. */
    public static Drawable loadCachedIcon(Context context, String url) {
        File file = url == null ? null : DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
        return file == null ? null : Drawable.createFromPath(file.getPath());
    }
}
