/*
 * Wraps one Mobvista native ad unit behind the AdLoader interface. preload() asks the SDK to cache
 * ads, load() fetches through a lazily built handler, and the listener keeps the first returned
 * campaign. That campaign then backs isReady(), the getters and view registration. Each load
 * callback starts another preload, so a later load can be served from the SDK cache. A registered
 * view is released before its campaign is replaced or cleared, so the handler always unregisters
 * with the campaign it registered.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.view.View;

import com.infvpn.pro.free.R;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvNativeHandler;
import com.velvovia.vpn.ad.AdLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobvistaNativeAd extends AdLoader {
    private Context context;
    /**
     * Created on the first load() and reused after that; while it is null, registerView and
     * unregisterView do nothing.
     */
    private MvNativeHandler nativeHandler;
    private String unitId;
    /**
     * Current ad; null before the first successful load and after clear(), and every getter then
     * returns null or 0.
     */
    private Campaign campaign;
    /**
     * View currently registered with campaign, or null when none is registered.
     */
    private View adView;

    public MobvistaNativeAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    @Override
    public String getPlatformName() {
        return "mobvista";
    }

    @Override
    public void preload() {
        // Asks the SDK to cache two ads for this unit, images included, while each handler load
        // below requests only one.
        MobVistaSDK mobVistaSDK = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> preloadMap = new HashMap<>();
        preloadMap.put("layout_type", 0);
        preloadMap.put("unit_id", unitId);
        preloadMap.put("isPreloadImg", true);
        preloadMap.put("ad_num", 2);
        mobVistaSDK.preload(preloadMap);
    }


    private MvNativeHandler createNativeHandler() {
        Map<String, Object> properties = MvNativeHandler.getNativeProperties(unitId);
        // Overrides the ad count in the SDK's default properties, so each load yields a single
        // campaign.
        properties.put("ad_num", 1);
        MvNativeHandler handler = new MvNativeHandler(properties, context);
        handler.setAdListener(new MvNativeHandler.NativeAdListener() {
            @Override
            public void onAdLoaded(List<Campaign> campaigns, int template) {
                // A null or empty list keeps the previous campaign. Otherwise the view registered
                // with the old campaign is released before that campaign is replaced.
                if (campaigns != null && campaigns.size() > 0) {
                    unregisterView();
                    campaign = campaigns.get(0);
                }

                // Refills the SDK cache after every successful load callback, even one that
                // returned no campaign.
                preload();
            }

            // Load errors leave campaign unchanged, so isReady() keeps reporting any earlier
            // campaign.
            @Override
            public void onAdLoadError(String message) {

            }

            @Override
            public void onAdFramesLoaded(List<Frame> frames) {

            }

            @Override
            public void onAdClick(Campaign campaign) {

            }
        });

        return handler;
    }

    @Override
    public void load() {
        if (nativeHandler == null) {
            nativeHandler = createNativeHandler();
        }
        nativeHandler.load();
    }

    @Override
    public boolean isReady() {
        return campaign != null;
    }

    /**
     * Clearing first makes isReady() false until the new load delivers a campaign, and unregisters
     * the view of the old one.
     */
    @Override
    public void reload() {
        clear();
        load();
    }

    @Override
    public void clear() {
        unregisterView();
        this.campaign = null;
    }

    /**
     * Registration needs both a handler and a campaign. When the layout has a layoutInstall view,
     * only that view is clickable; otherwise the whole ad view is. A view registered before is
     * unregistered first.
     */
    @Override
    public void registerView(View adView) {
        if (nativeHandler != null && campaign != null) {
            unregisterView();
            View clickView = adView.findViewById(R.id.layoutInstall);
            if (clickView == null) {
                nativeHandler.registerView(adView, campaign);
            } else {
                List<View> clickViews = new ArrayList<>();
                clickViews.add(clickView);
                nativeHandler.registerView(adView, clickViews, campaign);
            }
            this.adView = adView;
        }
    }

    @Override
    public void unregisterView() {
        // Unregister uses the same campaign that was registered: clear() and a new campaign
        // unregister the view first.
        if (nativeHandler != null && campaign != null && adView != null) {
            nativeHandler.unregisterView(adView, campaign);
            adView = null;
        }
    }

    @Override
    public String getTitle() {
        return campaign == null ? null : campaign.getAppName();
    }

    @Override
    public String getDescription() {
        return campaign == null ? null : campaign.getAppDesc();
    }

    @Override
    public float getRating() {
        return campaign == null ? 0 : (float) campaign.getRating();
    }

    @Override
    public String getIconUrl() {
        return campaign == null ? null : campaign.getIconUrl();
    }

    @Override
    public String getImageUrl() {
        return campaign == null ? null : campaign.getImageUrl();
    }

    @Override
    public String getAdCall() {
        return campaign == null ? null : campaign.getAdCall();
    }

    @Override
    public int getAdType() {
        // The ad type code is fixed at 0 for this platform.
        return 0;
    }
}
