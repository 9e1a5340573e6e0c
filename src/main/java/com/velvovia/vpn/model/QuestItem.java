/*
 * fromJson copies one config object into public fields; missing text keys give empty strings. It
 * keeps the context so createView can build a header row later.
 */
package com.velvovia.vpn.model;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A row of the "more usage" list: a quest (type 0) that earns traffic, or a header (type 1) that
 * makes its own view.
 */
public class QuestItem {

    public static final String[] TYPES = {"quest", "header"};

    public int type;
    public String key;
    public String iconUrl;
    public String title;
    public String description;
    public String trafficUnit;
    public String trafficValue;
    public String url;
    private Context context;

    public static QuestItem fromJson(Context context, JSONObject object) {
        QuestItem item = new QuestItem();
        item.context = context;
        // A missing or non-numeric "type" gives 0, so the row is treated as a quest.
        item.type = object.optInt("type", 0);
        item.key = object.optString("key");
        item.iconUrl = object.optString("icon");
        item.title = object.optString("title");
        item.description = object.optString("desc");
        item.trafficUnit = object.optString("traffic_unit");
        item.trafficValue = object.optString("traffic_value");
        item.url = object.optString("url");
        return item;
    }

    /**
     * Builds a bare title row with padding in raw pixels. It needs the context stored by fromJson,
     * which an item made with new QuestItem() does not have.
     */
    public View createView() {
        TextView view = new TextView(context);
        view.setPadding(24, 24, 24, 8);
        view.setText(title);
        return view;
    }
}
