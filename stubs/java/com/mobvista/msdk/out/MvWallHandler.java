/*
 * Stand-in for the ad SDK's app wall (the real ad service is not available). load() makes the
 * given layout open the wall: a list of the local source's campaigns, whose tap opens the
 * campaign's ad call; with no campaigns the layout does nothing.
 */
package com.mobvista.msdk.out;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MvWallHandler {

    private final Context context;
    private final ViewGroup layout;

    public MvWallHandler(Map<String, Object> properties, Context context, ViewGroup layout) {
        this.context = context;
        this.layout = layout;
    }

    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void load() {
        final List<Campaign> campaigns = Campaign.loadAll(context);
        if (campaigns.isEmpty()) {
            layout.setOnClickListener(null);
            return;
        }
        final String[] names = new String[campaigns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = campaigns.get(i).getAppName();
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaigns.get(which).getAdCall())));
                    }
                }).show();
            }
        });
    }
}
