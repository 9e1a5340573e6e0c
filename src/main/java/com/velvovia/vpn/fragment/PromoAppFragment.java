/*
 * Shows a grid of promoted items and routes each tap by item type. A rating item starts
 * AppLauncher. An AppInitializer opens its click URL or store page and records the click. Any
 * other item opens its package, or starts connecting first when the VPN is down. The adapter is
 * rebuilt from AdItem.getItems on resume, when AppLauncher reports it has finished, and whenever
 * the icon-loaded broadcast arrives. mContext is set in onCreateView and used by every later
 * method, so none of them may run before the view is created.
 */
package com.velvovia.vpn.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.model.AdItem;
import com.velvovia.vpn.b.AppInitializer;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.b.RateItem;
import com.velvovia.vpn.c.AppLauncher;
import com.velvovia.vpn.listener.PromoClickListener;
import com.velvovia.vpn.f.PromoIconLoader;
import com.velvovia.vpn.util.AppUtils;
import co.mellevel.lib.utils.FileUtils;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.view.InnerGridView;

import java.io.File;

import org.json.JSONObject;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.stat.StatTracker;
import com.velvovia.vpn.adapter.PromoAdapter;

public class PromoAppFragment extends Fragment {
    private InnerGridView appGrid;
    private Context mContext;
    /**
     * Only ever assigned false within this class, by openApp, when a connected launch targets a
     * package name containing the Play Store package.
     */
    boolean mOpenedFromStore = false;
    /**
     * The specific types are tested first, so only items that are neither a RateItem nor an
     * AppInitializer reach openApp; a null item falls through all three branches and does nothing.
     */
    private PromoClickListener mPromoClickListener = new PromoClickListener() {
        @Override
        public void onItemClick(AdItem info) {
            if (info instanceof RateItem) {
                AppLauncher.launch(mContext, mLaunchCallback);
            } else if (info instanceof AppInitializer) {
                handlePromoClick((AppInitializer) info);
            } else if (info != null) {
                openApp(info.packageName);
            }
        }
    };
    private AppLauncher.LaunchCallback mLaunchCallback = new AppLauncher.LaunchCallback() {
        @Override
        public void onFinished() {
            refreshPromos();
        }
    };
    /**
     * Registered for the icon-loaded action in onResume; every matching broadcast rebuilds the
     * whole grid.
     */
    private BroadcastReceiver mIconLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPromos();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getContext();
        // Inflated without a parent, so the XML root's layout params are not applied.
        View view = inflater.inflate(R.layout.layout_my_app, null);
        appGrid = (InnerGridView) view.findViewById(R.id.my_app_grid);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshPromos();
        // Refreshing before registering keeps the grid current even though broadcasts sent while
        // the fragment was paused were never received.
        mContext.registerReceiver(mIconLoadedReceiver, new IntentFilter("com.velvovia.vpn.data.VpnAppPromo.ICON_LOADED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mIconLoadedReceiver);
    }

    private void refreshPromos() {
        // A new adapter is built on each call instead of updating the old one, so the grid always
        // matches the current AdItem list.
        PromoAdapter promoAdapter = new PromoAdapter(mContext, AdItem.getItems(mContext), mPromoClickListener);
        appGrid.setAdapter(promoAdapter);
    }

    private void handlePromoClick(AppInitializer initializer) {
        // A null or empty clickUrl falls back to the store page for the package; otherwise the URL
        // is opened with a VIEW intent.
        if (TextUtils.isEmpty(initializer.clickUrl)) {
            AppUtils.openMarket(mContext, initializer.packageName);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(initializer.clickUrl));
            startActivity(intent);
        }

        // The icon loader starts only when the item has an icon URL.
        if (initializer.iconUrl != null) {
            PromoIconLoader loader = new PromoIconLoader(initializer);
            loader.start();
        }

        StatTracker.logEvent(mContext, "stat_4_8_0_home_app", "click", initializer.packageName);
        try {
            // Click times persist as a JSON object keyed by package name, such as {"pkg":
            // <millis>}; the file is rewritten only when a package appears for the first time.
            String clickFile = AppContext.getFilePath("clicked_app.json");
            JSONObject clicks;
            if (new File(clickFile).exists()) {
                clicks = new JSONObject(FileUtils.readString(clickFile, "UTF-8"));
            } else {
                clicks = new JSONObject();
            }
            // Remember the first click time of each promoted app
            if (!clicks.has(initializer.packageName)) {
                clicks.put(initializer.packageName, System.currentTimeMillis());
                FileUtils.writeString(clickFile, clicks.toString(), "UTF-8");
            }
        } catch (Throwable e) {
            // Any read, parse or write failure is logged and swallowed, so a corrupt file cannot
            // undo the navigation and stat event that already ran.
            e.printStackTrace();
        }
    }

    public void openApp(String pkgName) {
        // When connected, the app launches directly. When disconnected and hosted by MainActivity,
        // connecting starts, the package is kept in AppState.pendingPackage and CheckP2pService
        // skips its check. When disconnected under any other activity, nothing happens.
        if (VpnManager.getInstance().isConnected()) {
            if (!TextUtils.isEmpty(pkgName) && pkgName.contains("com.android.vending")) {
                mOpenedFromStore = false;
            }
            AppUtils.launchApp(mContext, pkgName);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).startConnecting();
            AppState.pendingPackage = pkgName;
            CheckP2pService.setSkipCheck(true);
        }
    }
}
