/*
 * Inflates the native-ad layout. When the pool has an ad, it fills in the icon, large image, title
 * and description, registers the view with the ad, and logs it under the placement. When the pool
 * is empty, the bare layout is returned.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdLoader;
import com.velvovia.vpn.ad.NativeAdPool;

/**
 * Shows the pooled native ad.
 */
public class NativeAdFragment extends Fragment {

    private String placement;

    /**
     * Must be called before the view is created, or the event is logged with a null placement.
     */
    public void setPlacement(String placement) {
        this.placement = placement;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_native_ad, container, false);
        AdLoader ad = NativeAdPool.getAd();
        if (ad != null) {
            ImageLoader.getInstance().displayImage(ad.getIconUrl(), (ImageView) view.findViewById(R.id.large_ad_icon));
            ImageLoader.getInstance().displayImage(ad.getLargeImageUrl(), (ImageView) view.findViewById(R.id.large_ad_image));
            ((TextView) view.findViewById(R.id.large_ad_title)).setText(ad.getTitle());
            ((TextView) view.findViewById(R.id.big_ad_des)).setText(ad.getDescription());
            // Registration, the placement event and the impression all run on every view creation,
            // so a recreated view records them again.
            ad.registerView(view);
            ad.logEvent(placement);
            ad.recordImpression();
        }
        return view;
    }
}
