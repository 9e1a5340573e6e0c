/*
 * Stand-in for the ad SDK's native ads (the real ad service is not available). load() hands the
 * listener the campaigns of the local source (see Campaign) on the main thread, at most "ad_num",
 * or a load error when there are none. A registered view opens the campaign's ad call.
 */
package com.mobvista.msdk.out;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MvNativeHandler {

    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdFramesLoaded(List<Frame> frames);

        void onAdClick(Campaign campaign);
    }

    private final Map<String, Object> properties;
    private final Context context;
    private NativeAdListener listener;

    public MvNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
        this.context = context;
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        List<Campaign> campaigns = Campaign.loadAll(context);
        Object count = properties.get("ad_num");
        final List<Campaign> result = count instanceof Integer && campaigns.size() > (Integer) count
                ? campaigns.subList(0, (Integer) count) : campaigns;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (result.isEmpty()) {
                    listener.onAdLoadError("no campaign");
                } else {
                    listener.onAdLoaded(result, 0);
                }
            }
        });
    }

    public void registerView(View view, Campaign campaign) {
        registerView(view, Collections.singletonList(view), campaign);
    }

    public void registerView(View view, List<View> clickViews, final Campaign campaign) {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClick(campaign);
                    }
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getAdCall()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
    }

    public void unregisterView(View view, Campaign campaign) {
        view.setOnClickListener(null);
    }
}
