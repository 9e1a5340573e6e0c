/*
 * Shows one native ad to non-VIP users and runs it through a load, show and refresh cycle. onStart
 * creates an AdLoader and attaches adListener. Each load, failure or close callback posts
 * updateViewsRunnable to the UI thread, and updateAdState then either binds the ad or shows the
 * refresh controls. The refresh icon and the popup menu both call refreshAd to start a new
 * request. A tap on the ad clears the loader, marks the placement as shown and, five seconds
 * later, shows a floating window if the store app is in the foreground. onStop releases the
 * loader, so methods that use adLoader expect to run between onStart and onStop of a non-VIP
 * session.
 */
package com.velvovia.vpn.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.utils.VipUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.infvpn.pro.free.R;
import com.velvovia.vpn.ad.AdHelper;
import com.velvovia.vpn.ad.AdLoader;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;
import com.velvovia.vpn.view.FloatingWindowManager;

public class FreeVipFragment extends Fragment {

    /**
     * Exists only between onStart, for a non-VIP user, and onStop; the methods below dereference
     * it directly, so they rely on being called inside that window.
     */
    private AdLoader adLoader;
    private ImageLoader imageLoader;
    private View adContainer;
    private View adLayout;
    private RelativeLayout largeAdLayout;
    private ImageView largeAdIcon;
    private TextView largeAdTitle;
    private TextView largeAdDesc;
    private ImageView largeAdImage;
    private RelativeLayout smallAdLayout;
    private ImageView smallAdIcon;
    private TextView smallAdTitle;
    private RatingBar smallAdRating;
    private TextView smallAdDesc;
    private TextView installButton;
    private View adLoadingText;
    private View progressLoading;
    private View refreshIcon;
    private View refreshText;
    private View moreIcon;
    private PopupMenu popupMenu;
    private View forwardingProgress;
    private View rootView;

    /**
     * Attached to adLayout only when the loader reports its view as already registered, and
     * forwards the tap to the loader's own click handling.
     */
    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adLoader.handleClick();
        }
    };

    /**
     * Shared by the load, failure and close callbacks, so the view is rebuilt from the loader's
     * current state whichever event fired.
     */
    private Runnable updateViewsRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdState();
        }
    };

    /**
     * Any item in the refresh_ad menu triggers a reload; returning true marks the click as
     * handled.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            refreshAd();
            return true;
        }
    };

    /**
     * Each callback goes through the hosting activity's runOnUiThread, so these expect the
     * fragment to still be attached when the loader reports back.
     */
    private AdLoader.AdListener adListener = new AdLoader.AdListener() {
        @Override
        public void onAdLoaded() {
            getActivity().runOnUiThread(updateViewsRunnable);
        }

        @Override
        public void onAdFailed() {
            getActivity().runOnUiThread(updateViewsRunnable);
        }

        @Override
        public void onAdClosed() {
            getActivity().runOnUiThread(updateViewsRunnable);
        }

        @Override
        public void onAdClicked() {
            // The clear and the spinner are wrapped together, so if either throws, the refresh,
            // shown-flag and delayed store check below still run.
            try {
                adLoader.clear();
                forwardingProgress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AdManager.refreshAds();
            DuappsAdBroadcastReceiver.setAdShown(adLoader.getPlacementId(), true);
            // The install label stays invisible until the next bindAd makes it visible again.
            installButton.setVisibility(View.INVISIBLE);
            // A Handler created here binds to the looper of the calling thread, so
            // checkStoreRunnable runs on whichever thread delivered onAdClicked, five seconds
            // later.
            new Handler().postDelayed(checkStoreRunnable, 5000);
        }
    };

    /**
     * Dispatches on view id. popupMenu can be null if its construction threw in onCreateView, and
     * then the more icon does nothing.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageViewRefresh) {
                refreshAd();
            } else if (v.getId() == R.id.imageViewMore) {
                if (popupMenu != null) {
                    popupMenu.show();
                }
            }
        }
    };

    private Runnable checkStoreRunnable = new Runnable() {
        @Override
        public void run() {
            String pkg = AppUtils.getForegroundPackage();
            // Runs five seconds after an ad click (see onAdClicked) and acts only when the
            // foreground package is "com.android.vending"; an empty or null package name skips the
            // check.
            if (!TextUtils.isEmpty(pkg) && pkg.equalsIgnoreCase("com.android.vending")) {
                startFloatingWidget();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root; views are looked up once and kept in fields for the callbacks.
        rootView = inflater.inflate(R.layout.layout_free_vip, null);
        imageLoader = ImageLoader.getInstance();

        adContainer = rootView.findViewById(R.id.ad_container);
        adLayout = rootView.findViewById(R.id.ad_layout);
        largeAdLayout = (RelativeLayout) rootView.findViewById(R.id.large_ad_layout);
        largeAdIcon = (ImageView) rootView.findViewById(R.id.large_ad_icon);
        largeAdTitle = (TextView) rootView.findViewById(R.id.large_ad_title);
        largeAdDesc = (TextView) rootView.findViewById(R.id.big_ad_des);
        largeAdImage = (ImageView) rootView.findViewById(R.id.large_ad_image);

        smallAdLayout = (RelativeLayout) rootView.findViewById(R.id.small_ad_layout);
        smallAdIcon = (ImageView) rootView.findViewById(R.id.small_ad_icon);
        smallAdTitle = (TextView) rootView.findViewById(R.id.small_ad_title);
        smallAdRating = (RatingBar) rootView.findViewById(R.id.small_ad_rating);
        smallAdDesc = (TextView) rootView.findViewById(R.id.small_ad_des);
        installButton = (TextView) rootView.findViewById(R.id.textViewInstall);

        adLoadingText = rootView.findViewById(R.id.textViewAdLoading);
        progressLoading = rootView.findViewById(R.id.progressLoading);
        refreshIcon = rootView.findViewById(R.id.imageViewRefresh);
        refreshText = rootView.findViewById(R.id.textViewRefresh);
        moreIcon = rootView.findViewById(R.id.imageViewMore);
        forwardingProgress = rootView.findViewById(R.id.progressForwarding);
        refreshIcon.setOnClickListener(actionClickListener);
        moreIcon.setOnClickListener(actionClickListener);

        // Catching Throwable leaves popupMenu null on any failure rather than aborting view
        // creation.
        try {
            popupMenu = new PopupMenu(getActivity(), moreIcon, Gravity.END | Gravity.RIGHT);
            popupMenu.inflate(R.menu.refresh_ad);
            popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Colours from the first space to the end in yellow; for a text such as "Get 2 days",
        // index is 3 and characters 3 to 10 are coloured. With no space, or a space at index 0,
        // the label keeps its layout text.
        String text = getString(R.string.vip_get_2days_free_install);
        int index = text.indexOf(" ");
        if (index > 0) {
            int colorYellow = getResources().getColor(R.color.color_vip_yellow);
            SpannableString spannableString = new SpannableString(text);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(colorYellow);
            spannableString.setSpan(foregroundColorSpan, index, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            installButton.setText(spannableString);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Premium users get the whole view hidden and no loader is created, so adLoader stays null
        // until a later onStart for a non-VIP user.
        if (VipUtils.isVip()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            // A fresh loader is created on each start, matching its release in onStop.
            adLoader = AdHelper.createLoader(getActivity());
            adLoader.setListener(adListener);
            // Runs before any request so an already available ad shows at once; otherwise
            // refreshAd below shows the spinner until a callback arrives.
            updateAdState();

            // Resets the progress indicator that a previous onAdClicked may have left visible.
            forwardingProgress.setVisibility(View.GONE);

            if (!AdHelper.isAdAvailable(adLoader)) {
                refreshAd();
            }
        }

    }

    /**
     * Reached only from updateAdState after the ad was confirmed available, so bindAd can read the
     * loader's fields.
     */
    private void showAd() {
        adContainer.setVisibility(View.VISIBLE);
        bindAd();
    }

    private void hideAd() {
        // INVISIBLE rather than GONE keeps the container's space in the layout.
        adContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        // The loader is cleared and its listener detached before the reference is dropped, so
        // later callbacks no longer reach this fragment; AdHelper.cleanUp runs even when no loader
        // existed, as for VIP users.
        super.onStop();

        if (adLoader != null) {
            adLoader.clear();
            adLoader.setListener(null);
            adLoader = null;
        }

        AdHelper.cleanUp(getActivity());
    }

    private void bindAd() {
        installButton.setVisibility(View.VISIBLE);
        adLoadingText.setVisibility(View.INVISIBLE);
        // An empty or null large image URL selects the small layout.
        if (TextUtils.isEmpty(adLoader.getLargeImageUrl())) {
            // 只有一张icon图, 展示small ad
            bindSmallAd();
        } else {
            bindLargeAd();
        }

        try {
            // Any earlier listener is removed first. An unregistered loader takes over adLayout
            // through registerView, while a registered one gets taps through adClickListener. The
            // event log and impression are recorded on every bind, and exceptions are printed and
            // swallowed.
            adLayout.setOnClickListener(null);
            if (!adLoader.isRegistered()) {
                adLoader.registerView(adLayout);
            } else {
                adLayout.setOnClickListener(adClickListener);
            }
            adLoader.logEvent("vip_page");
            adLoader.recordImpression();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindSmallAd() {
        // ImageLoader fills the image views asynchronously, while the text fields and rating are
        // set at once.
        imageLoader.displayImage(adLoader.getIconUrl(), smallAdIcon);
        smallAdTitle.setText(adLoader.getTitle());
        smallAdRating.setRating(adLoader.getRating());
        smallAdDesc.setText(adLoader.getDescription());

        smallAdLayout.setVisibility(View.VISIBLE);
        largeAdLayout.setVisibility(View.GONE);
    }

    private void bindLargeAd() {
        imageLoader.displayImage(adLoader.getIconUrl(), largeAdIcon);
        largeAdTitle.setText(adLoader.getTitle());
        largeAdDesc.setText(adLoader.getDescription());
        imageLoader.displayImage(adLoader.getLargeImageUrl(), largeAdImage);

        smallAdLayout.setVisibility(View.GONE);
        largeAdLayout.setVisibility(View.VISIBLE);
    }

    private void refreshAd() {
        // The refresh controls stay hidden and the spinner stays visible until one of the listener
        // callbacks reaches updateAdState; requestAd is called before loadAd.
        refreshIcon.setVisibility(View.GONE);
        refreshText.setVisibility(View.GONE);
        progressLoading.setVisibility(View.VISIBLE);
        adLoader.requestAd();
        adLoader.loadAd();
    }

    private void updateAdState() {
        // The spinner is hidden in both branches; the more icon is visible only while an ad is
        // shown.
        progressLoading.setVisibility(View.GONE);
        if (AdHelper.isAdAvailable(adLoader)) {
            refreshIcon.setVisibility(View.GONE);
            refreshText.setVisibility(View.GONE);
            moreIcon.setVisibility(View.VISIBLE);
            showAd();
        } else {
            refreshIcon.setVisibility(View.VISIBLE);
            refreshText.setVisibility(View.VISIBLE);
            moreIcon.setVisibility(View.GONE);
            hideAd();
        }
    }

    private void startFloatingWidget() {
        // getContext() returns null once the fragment is detached, which can happen during the
        // five-second delay. The window is shown only when SYSTEM_ALERT_WINDOW checks as granted,
        // and it uses the application context rather than the activity.
        Context context = getContext();
        if (context == null) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
            FloatingWindowManager.getInstance(context.getApplicationContext()).show();
        }
    }

}
