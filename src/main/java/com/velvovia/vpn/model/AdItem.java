package com.velvovia.vpn.model;

import android.content.Context;

import co.mellevel.lib.stat.StatTracker;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.b.AppInitializer;
import com.velvovia.vpn.b.RateItem;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app of the promoted-apps grid.
 */
public class AdItem {

    public String name;
    public String packageName;
    public String iconUrl;

    /**
     * The promoted apps of the config home_apps.json (an installed one opens, any other is
     * offered), then "rate us" and the ad wall.
     */
    public static List<AdItem> getItems(Context context) {
        List<AdItem> items = new ArrayList<>();
        JSONArray apps = StatTracker.getConfigJson("home_apps.json").optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            AppInitializer promo = new AppInitializer();
            promo.clickUrl = app.optString("click_url");
            // An installed app becomes a plain AdItem and so loses its click URL; the
            // AppInitializer is built either way.
            AdItem item = AppUtils.isAppInstalled(context, app.optString("package_name")) ? new AdItem() : promo;
            item.name = app.optString("name");
            item.packageName = app.optString("package_name");
            // This is null when absent, while the other fields default to empty strings.
            item.iconUrl = app.optString("icon_url", null);
            items.add(item);
        }
        // Rate and wall are always appended, even with no config apps, so the list is never empty
        // and they are its last two cells.
        AdItem rate = new RateItem();
        rate.name = context.getString(R.string.rate_us);
        rate.packageName = context.getPackageName();
        items.add(rate);
        AdItem wall = new SpecialAppItem();
        // The wall has no package and no icon.
        wall.name = context.getString(R.string.more_apps);
        items.add(wall);
        return items;
    }

    /** Whether a not-installed app shows the install badge on its icon. */
    public boolean showUninstallIcon() {
        return true;
    }
}
