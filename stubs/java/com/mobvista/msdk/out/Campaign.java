/*
 * Stand-in for the ad SDK's campaign (the real ad service is not available). Campaigns come from a
 * local source: the JSON file in the app's files folder that the manifest meta-data
 * MOB_VISTA_CAMPAIGNS names, {"campaigns": [{"app_name", "app_desc", "rating", "icon_url",
 * "image_url", "ad_call"}]}; "ad_call" is the address a click opens.
 */
package com.mobvista.msdk.out;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign {

    private JSONObject data;

    public String getAppName() {
        return data.optString("app_name");
    }

    public String getAppDesc() {
        return data.optString("app_desc");
    }

    public double getRating() {
        return data.optDouble("rating", 0);
    }

    public String getIconUrl() {
        return data.optString("icon_url", null);
    }

    public String getImageUrl() {
        return data.optString("image_url", null);
    }

    public String getAdCall() {
        return data.optString("ad_call");
    }

    /** The campaigns of the local source; empty when it is missing or unreadable. */
    static List<Campaign> loadAll(Context context) {
        List<Campaign> campaigns = new ArrayList<>();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            File file = new File(context.getFilesDir(), info.metaData.getString("MOB_VISTA_CAMPAIGNS"));
            JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("campaigns");
            for (int i = 0; i < array.length(); i++) {
                Campaign campaign = new Campaign();
                campaign.data = array.getJSONObject(i);
                campaigns.add(campaign);
            }
        } catch (Exception e) {
            // no campaigns
        }
        return campaigns;
    }
}
