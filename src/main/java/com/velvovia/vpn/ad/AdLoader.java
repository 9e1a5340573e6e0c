package com.velvovia.vpn.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import co.mellevel.lib.stat.StatTracker;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;

/**
 * A native ad of one platform. The platform fills in the ad; this base asks for it, tells the
 * listener how the load went, and routes the clicks of an ad whose impression is recorded.
 */
public abstract class AdLoader {

    public interface AdListener {
        /** An ad has arrived and can be shown. */
        void onAdLoaded();

        void onAdFailed();

        void onAdClosed();

        /** The shown ad was taken: its target is opening. */
        void onAdClicked();
    }

    /**
     * The checks run on the main thread, so the listener is always called there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    /**
     * Set by recordImpression and never cleared in this class.
     */
    private boolean registered;

    public abstract String getPlatformName();

    public abstract void preload();

    public abstract void load();

    public abstract boolean isReady();

    public abstract void reload();

    public abstract void clear();

    public abstract void registerView(View adView);

    public abstract void unregisterView();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract float getRating();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    /** The address that the ad opens. */
    public abstract String getAdCall();

    public abstract int getAdType();

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Falls back to the platform name.
     */
    public String getPlacementId() {
        return getPlatformName();
    }

    public String getLargeImageUrl() {
        return getImageUrl();
    }

    /**
     * Only logs the request; it does not load anything.
     */
    public void requestAd() {
        StatTracker.logEvent(AppContext.getContext(), "stat_ad_request", "platform", getPlatformName());
    }

    /** Loads an ad and tells the listener within ten seconds whether one arrived. */
    public void loadAd() {
        load();
        // Polls isReady every 200 ms, up to 50 times: 50 × 200 ms = 10 s before the ad counts as
        // failed.
        handler.postDelayed(new Runnable() {
            private int checks;

            @Override
            public void run() {
                // The 50th check that still finds no ad falls through to onAdFailed.
                if (!isReady() && ++checks < 50) {
                    handler.postDelayed(this, 200);
                } else if (listener != null && isReady()) {
                    listener.onAdLoaded();
                } else if (listener != null) {
                    listener.onAdFailed();
                }
            }
        }, 200);
    }

    public void logEvent(String placement) {
        // The platform name is passed where the other events pass a fixed name such as
        // "placement".
        StatTracker.logEvent(AppContext.getContext(), "stat_ad_show", getPlatformName(), placement);
    }

    /** The shown ad is registered with its platform; later binds route clicks to handleClick. */
    public void recordImpression() {
        registered = true;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void handleClick() {
        // The target opens before the listener hears of the click.
        AppUtils.openUrl(AppContext.getContext(), getAdCall());
        if (listener != null) {
            listener.onAdClicked();
        }
    }
}
