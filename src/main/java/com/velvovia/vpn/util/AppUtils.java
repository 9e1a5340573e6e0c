package com.velvovia.vpn.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VipUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.service.CheckP2pService;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

    /** The flag named flag_xx for the country code, else the default flag. */
    public static int getFlagResId(String country) {
        Context context = AppContext.getContext();
        // getIdentifier gives 0 when there is no such drawable. Lower-casing with Locale.US turns
        // "IN" into flag_in under every device locale; a Turkish locale would give a dotless i.
        int id = TextUtils.isEmpty(country) ? 0 : context.getResources().getIdentifier(
                "flag_" + country.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_default;
    }

    /** The node chosen in the server list, or null when the fastest server is chosen. */
    public static VpnNode getSavedNode() {
        SharedPreferences prefs = AppContext.getPrefs();
        // Only the country marks a saved choice; area and VIP default to empty and false, and the
        // node's name is the country.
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
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The icon from the image loader's disk cache, or null when it is not there. */
    public static Drawable loadCachedIcon(Context context, String url) {
        File file = url == null ? null : DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
        // createFromPath decodes the file on every call and gives null when it cannot decode it.
        return file == null ? null : Drawable.createFromPath(file.getPath());
    }

    /** The app's settings: the remote config, over the bundled app_config.json. */
    public static JSONObject getConfig(Context context) {
        return StatTracker.getConfigJson("app_config.json");
    }

    /**
     * The rating prompt shows from the show_rate_count-th connection on, until the user went to
     * the store; feedback hides it until connected_count reaches rating_hide.
     */
    public static boolean shouldShowRating(Context context) {
        SharedPreferences prefs = AppContext.getPrefs();
        int count = prefs.getInt("connected_count", 0);
        // Example: with show_rate_count 3 and rating_hide 8, a count of 5 hides it and a count of
        // 8 shows it.
        return !prefs.getBoolean("rating_client", false)
                && count >= getConfig(context).optInt("show_rate_count", 3)
                && count >= prefs.getInt("rating_hide", 0);
    }

    public static void sendFeedback(Context context) {
        // SENDTO with a mailto: URI limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getConfig(context).optString("feedback_email")))
                .putExtra(Intent.EXTRA_SUBJECT, getAppName(context) + " " + VpnUtils.getAppVersionName(context) + " feedback");
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flag 0 because only presence matters; NameNotFoundException is the answer for not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // An app without a launcher activity gives no intent, and then nothing opens.
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean isFacebookAvailable() {
        return isAppInstalled(AppContext.getContext(), "com.facebook.katana");
    }

    /** Shares the invite link through the Facebook app. */
    public static void inviteFacebook(Activity activity, String url) {
        // setPackage allows only the Facebook app; when it is not installed startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setPackage("com.facebook.katana").putExtra(Intent.EXTRA_TEXT, url));
    }

    public static boolean isImageCached(String url) {
        return !TextUtils.isEmpty(url) && DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null;
    }

    /** The package of the foreground process, or null when none is known. */
    public static String getForegroundPackage() {
        ActivityManager manager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // The first foreground process wins; its first package stands for it, else its
                // process name.
                return process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
            }
        }
        return null;
    }

    public static boolean isMarketInForeground() {
        return "com.android.vending".equals(getForegroundPackage());
    }

    public static int dpToPx(int dp) {
        // Example: 16 dp at density 2.0 is 32 px, rounded to the nearest pixel.
        return Math.round(dp * AppContext.getContext().getResources().getDisplayMetrics().density);
    }

    /** For example 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The power of 1024: 1536 gives about 1.06, so unit 1 and "K". Values below 1024 returned
        // above, so unit is at least 1 and charAt never gets -1.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Example: 1,572,864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static String formatSize(long bytes, String suffix) {
        return formatBytes(bytes) + suffix;
    }

    public static Intent getWifiSettingsIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }

    public static Intent getMobileSettingsIntent() {
        return new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    /** For example 3725 seconds gives "01:02:05"; a day or more is prefixed, as in "2d 00:00:00". */
    public static String formatTime(long seconds) {
        // Hours are taken mod 24 because whole days are shown apart: 90061 seconds gives "1d
        // 01:01:01".
        String time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
        return seconds >= 86400 ? seconds / 86400 + "d " + time : time;
    }

    /** Where the screen was opened from: the "source" extra, else the launcher. */
    public static String getStatSource(Activity activity) {
        String source = activity == null ? null : activity.getIntent().getStringExtra("source");
        // A null activity also gives "launcher".
        return source == null ? "launcher" : source;
    }

    /** The node after the given one in the list of its kind, from the start again after the last. */
    public static VpnNode nextNode(VpnNode node) {
        // Without a node the user's VIP state picks the list; with a node, the node's own kind
        // does.
        boolean vip = node == null ? VipUtils.isVip() : node.isVip();
        List<VpnNode> nodes = vip ? VpnManager.getInstance().getVipNodes(false) : VpnManager.getInstance().getFreeNodes(false);
        if (nodes.isEmpty()) {
            // An empty list gives back the same node, which may be null.
            return node;
        }
        for (int i = 0; node != null && i < nodes.size(); i++) {
            if (nodes.get(i).isSameNode(node)) {
                // Example: in a list of 3, index 2 wraps to (2 + 1) % 3 = 0.
                return nodes.get((i + 1) % nodes.size());
            }
        }
        // A null node, or one not in the list, gives the first node.
        return nodes.get(0);
    }

    /** Whether one of the config's "p2p_apps" runs, unless the check is off or skipped once. */
    public static boolean isP2pRunning() {
        // Asking comes first so that a one-time skip is used up before any scan.
        if (!CheckP2pService.shouldCheck()) {
            return false;
        }
        // Without a p2p_apps list no process counts as P2P.
        JSONArray apps = getConfig(AppContext.getContext()).optJSONArray("p2p_apps");
        ActivityManager manager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            for (int i = 0; apps != null && i < apps.length(); i++) {
                // Only exact process names match, so a process such as "pkg:service" does not
                // match "pkg".
                if (apps.optString(i).equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The page in the Facebook app when it is installed, else in the browser. */
    public static Intent getFacebookPageIntent(Context context, String pageId) {
        String url = isFacebookAvailable() ? "fb://page/" + pageId : "https://www.facebook.com/" + pageId;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The invitation: the store link carrying the user's id as referrer. */
    public static String getInviteText(Context context) {
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        // Without a user the link carries no referrer.
        if (VpnData.user != null) {
            link += "&referrer=" + VpnData.user.userId;
        }
        // invite_text must contain a format placeholder such as %1$s, or the link is left out.
        return context.getString(R.string.invite_text, link);
    }

    /** Invites need the user's id; the config's "show_invite" can turn them off. */
    public static boolean shouldShowInvite() {
        // Shown by default when the config lacks show_invite.
        return VpnData.user != null && getConfig(AppContext.getContext()).optBoolean("show_invite", true);
    }
}
