/*
 * Screen shown after a VPN connection, headed by the server's flag. The header first fills the
 * screen with scrolling off. 500 ms after onStart a runnable shows the extras area, fills its
 * container with a rating fragment, a native ad fragment or a promo card, turns on header
 * scrolling and shrinks the header to 160dp. The promo card comes from a remote JSON config,
 * falling back to the default config, and its click either sends a Facebook invite or opens a URL.
 * Stopping cancels the pending runnable and finishes the screen.
 */
package com.velvovia.vpn.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VipUtils;
import co.mellevel.lib.utils.VpnData;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.NativeAdPool;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.fragment.RatingFragment;
import com.velvovia.vpn.util.AppUtils;

import org.json.JSONObject;

public class ConnectedActivity extends BaseActivity {

    private View connectedLayout;
    private View extrasLayout;
    private ViewGroup container;
    /**
     * These three promo fields are set by bindPromo and read by promoClickListener, so they always
     * describe the last promo bound.
     */
    private boolean isFacebookInvite;
    private String promoUrl;
    private String promoName;
    private final Handler handler = new Handler();

    private Runnable extrasRunnable = new Runnable() {
        @Override
        public void run() {
            // Catches Throwable so that a failure while building the extras leaves the screen as
            // it is instead of crashing.
            try {
                showExtras();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);

        // Without a current server there is no flag to show, so the screen closes at once.
        if (AppState.currentServer == null) {
            finish();
        } else {
            ((ImageView) findViewById(R.id.imageViewFlag)).setImageResource(AppUtils.getFlagResId(AppState.currentServer.getCountry()));
            connectedLayout = findViewById(R.id.layoutConnected);
            extrasLayout = findViewById(R.id.layoutExtras);
            container = (ViewGroup) findViewById(R.id.layoutContainer);
            prepareLayout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // extrasLayout is GONE after prepareLayout, so the runnable is posted only while the
        // extras have not appeared yet.
        if (!extrasLayout.isShown()) {
            handler.postDelayed(extrasRunnable, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(extrasRunnable);
        // The screen finishes once it is no longer visible, so returning to it creates a new
        // instance.
        finish();
    }

    @Override
    protected boolean showExitAd() {
        // Returns whether AdManager showed an ad for the "connected_exit" placement.
        return AdManager.showAd("connected_exit");
    }

    private void prepareLayout() {
        ViewGroup.LayoutParams connectedLayoutParams = connectedLayout.getLayoutParams();
        // Full height plus zero scroll flags keeps the header pinned over the whole screen until
        // showExtras changes both.
        connectedLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        connectedLayout.setLayoutParams(connectedLayoutParams);

        View contentLayout = findViewById(R.id.layoutConnectedContent);
        ViewGroup.LayoutParams contentLayoutParams = contentLayout.getLayoutParams();
        if (contentLayoutParams instanceof AppBarLayout.LayoutParams) {
            ((AppBarLayout.LayoutParams) contentLayoutParams).setScrollFlags(0);
            contentLayout.setLayoutParams(contentLayoutParams);
        }
        extrasLayout.setVisibility(View.GONE);
    }

    private View.OnClickListener promoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFacebookInvite) {
                AppUtils.inviteFacebook(ConnectedActivity.this, promoUrl);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promoUrl)));
                // Records that the promo link was opened; only the non-invite branch sets this
                // preference.
                AppContext.getPrefs().edit().putBoolean("like_facebook", true).apply();
            }
            // The event is logged with the promo name, and then the screen closes.
            StatTracker.logEvent(ConnectedActivity.this, "stat_4_9_0_connected_click_promo", "action", promoName);
            finish();
        }
    };

    /**
     * Fills the promo card from promoJson and returns its name for event tracking. It returns null
     * when the card cannot be shown: a Facebook invite while Facebook is unavailable, or a
     * background image not yet cached. The name defaults to "unknown" when the config has none.
     */
    private String bindPromo(View root, JSONObject promoJson) {
        promoName = promoJson.optString("name", "unknown");
        isFacebookInvite = "facebook_invite".equalsIgnoreCase(promoName);
        if (isFacebookInvite && !AppUtils.isFacebookAvailable()) {
            return null;
        }

        String imageUrl = promoJson.optString("bg");
        if (!AppUtils.isImageCached(imageUrl)) {
            // Fetch the background now so the card can be shown next time
            ImageLoader.getInstance().loadImage(imageUrl, null);
            return null;
        }
        promoUrl = promoJson.optString("url");
        if (isFacebookInvite) {
            // Invite links carry the user id as a referral; for example, user 42 gets
            // "<url>?referral=42".
            promoUrl += "?referral=" + VpnData.user.userId;
        }

        TextView textViewPromo = (TextView) root.findViewById(R.id.textViewPromo);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageUrl, (ImageView) root.findViewById(R.id.imageViewPromoBg));
        ((TextView) root.findViewById(R.id.textViewPromoMessage)).setText(promoJson.optString("message"));

        textViewPromo.setText(promoJson.optString("action"));
        textViewPromo.setOnClickListener(promoClickListener);
        return promoName;
    }

    private void showPromoCard() {
        container.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent and added by hand, so the layout attributes on the XML root are
        // not applied against the container.
        View root = inflater.inflate(R.layout.activity_connected_promo, null);
        container.addView(root);

        JSONObject promoJson = StatTracker.getConfigJson("connected_promo_card.json");
        String version = promoJson.optString("version", "v1");
        String trackEvent = null;
        // Only "v1" configs are bound. Any other version, like a failed bind, falls through to the
        // default config below.
        if (version.equalsIgnoreCase("v1")) {
            trackEvent = bindPromo(findViewById(R.id.layoutPromo), promoJson);
        }
        // The default config is bound with no further check, so its result, which may be null, is
        // what gets logged.
        trackEvent = trackEvent == null ?
                bindPromo(findViewById(R.id.layoutPromo), StatTracker.getDefaultConfigJson("connected_promo_card.json")) : trackEvent;

        StatTracker.logEvent(this, "stat_4_9_0_connected_show_promo", "action", trackEvent);
    }

    private void showRatingFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("fragment_rating");
        // The tag check stops a second call from stacking another fragment, and
        // executePendingTransactions attaches it immediately.
        if (fragment == null) {
            container.removeAllViews();
            manager.beginTransaction()
                    .replace(R.id.layoutContainer, new RatingFragment(), "fragment_rating")
                    .commit();
            manager.executePendingTransactions();
            StatTracker.logEvent(this, "stat_5_0_0_rate_show", "action", "show");
        }
    }

    private void showAdFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("fragment_ad");
        if (fragment == null) {
            container.removeAllViews();
            NativeAdFragment adFragment = new NativeAdFragment();
            adFragment.setPlacement("connected");
            manager.beginTransaction().replace(R.id.layoutContainer, adFragment, "fragment_ad").commit();
            manager.executePendingTransactions();
        }
    }

    private void showExtras() {
        extrasLayout.setVisibility(View.VISIBLE);

        // Order of priority: rating when it is due, then a native ad for non-VIP users when one is
        // pooled, otherwise the promo card.
        if (AppUtils.shouldShowRating(this)) {
            showRatingFragment();
        } else if (!VipUtils.isVip() && NativeAdPool.getAd() != null) {
            showAdFragment();
        } else {
            showPromoCard();
        }

        View contentLayout = findViewById(R.id.layoutConnectedContent);
        ViewGroup.LayoutParams contentLayoutParams = contentLayout.getLayoutParams();
        if (contentLayoutParams instanceof AppBarLayout.LayoutParams) {
            // With these flags the header scrolls away with the content and comes back on any
            // downward scroll.
            int flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
            ((AppBarLayout.LayoutParams) contentLayoutParams).setScrollFlags(flags);
            contentLayout.setLayoutParams(contentLayoutParams);
        }

        // Animates from the current full height down to 160dp over one second; for example, 1920px
        // to 480px at a density of 3.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(connectedLayout.getHeight(), AppUtils.dpToPx(160));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Each frame writes the animated height into the layout params so that the header
            // resizes.
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = connectedLayout.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                connectedLayout.setLayoutParams(params);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(1000);
        valueAnimator.start();
    }
}
