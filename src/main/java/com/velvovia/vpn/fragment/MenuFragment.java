/*
 * Builds the side menu and turns each item tap into a delayed action. One click listener closes
 * the drawer, when setDrawerLayout supplied one, then posts the matching runnable to a Handler 200
 * ms later; each runnable opens a screen or external action and logs stat events. onCreate
 * captures the activity and creates the Handler, onDestroy removes pending posts, and onResume
 * sets the visibility of the rating, buy-VIP and invite items from the current state.
 */
package com.velvovia.vpn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VipUtils;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.FaqActivity;
import com.velvovia.vpn.app.ForwardConnectAppActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.QuestActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.app.VipActivity;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.ad.AdManager;

public class MenuFragment extends Fragment {
    /**
     * Captured once in onCreate; the runnables use it alongside getActivity(), which is read when
     * they run.
     */
    private FragmentActivity activity;
    /**
     * Created on the thread running onCreate, so posted runnables run on that thread's looper.
     */
    private Handler handler;
    /**
     * Null until setDrawerLayout is called, and taps then skip closing the drawer.
     */
    private DrawerLayout drawerLayout;
    /**
     * Kept after inflation so onResume can toggle them without further lookups.
     */
    private View ratingView;
    private View inviteView;
    private View buyVipView;

    /**
     * The runnables are fields of this listener, so repeated taps post the same instance; a second
     * tap within 200 ms posts it again and it runs twice.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        private Runnable settingRunnable = new Runnable() {
            @Override
            public void run() {
                // These runnables run 200 ms after a click and use the activity captured in
                // onCreate. onDestroy removes those still waiting.
                activity.startActivity(new Intent(activity, SettingActivity.class));
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "settings");
            }
        };

        private Runnable feedbackRunnable = new Runnable() {
            @Override
            public void run() {
                sendFeedback();
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "feedback");
            }
        };

        private Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getActivity(), ShareActivity.class));
                StatTracker.logEvent(getActivity(), "stat_4_2_0_share", "action", "open_share");
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "share");
            }
        };

        private Runnable ratingRunnable = new Runnable() {
            @Override
            public void run() {
                rateApp();
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "rating");
            }
        };

        private Runnable likeRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(AppUtils.getFacebookPageIntent(activity, getString(R.string.facebook_page_id)));
                // The like_facebook flag is written as soon as the page intent starts, with no
                // result from the page.
                AppContext.getPrefs().edit().putBoolean("like_facebook", true).apply();
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "like");
            }
        };

        private Runnable inviteRunnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.shareText(activity, AppUtils.getInviteText(activity));
                AppContext.getPrefs().edit().putBoolean("invite_facebook", true).apply();
                // Logs the invite-specific click event and the general settings event; the
                // matching invite "show" event is logged in onResume.
                StatTracker.logEvent(getActivity(), "stat_4_9_0_setting_invite", "action", "click");
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "invite");
            }
        };

        private Runnable buyVipRunnable = new Runnable() {
            @Override
            public void run() {
                openVip();
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "vip");
            }
        };

        private Runnable networkRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, NetworkActivity.class));
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "servers");
            }
        };

        private Runnable faqRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, FaqActivity.class));
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "faq");
            }
        };

        private Runnable forwardRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, ForwardConnectAppActivity.class));
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "forward_setting");
            }
        };

        private Runnable usageRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, QuestActivity.class));
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "get_usage");
            }
        };

        private Runnable diagRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, VpnDiagnoseActivity.class));
                StatTracker.logEvent(activity, "stat_4_7_0_diagnose", "scene", "menu");
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "diag");
            }
        };

        @Override
        public void onClick(View v) {
            // The drawer starts closing first and the action is deferred 200 ms, so the close
            // begins before a new screen opens; ids not listed here do nothing.
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }

            if (v.getId() == R.id.textViewSetting) {
                handler.postDelayed(settingRunnable, 200);
            } else if (v.getId() == R.id.textViewFeedback) {
                handler.postDelayed(feedbackRunnable, 200);
            } else if (v.getId() == R.id.textViewShare) {
                handler.postDelayed(shareRunnable, 200);
            } else if (v.getId() == R.id.textViewLike) {
                handler.postDelayed(likeRunnable, 200);
            } else if (v.getId() == R.id.textViewRating) {
                handler.postDelayed(ratingRunnable, 200);
            } else if (v.getId() == R.id.textViewBuyVip) {
                handler.postDelayed(buyVipRunnable, 200);
            } else if (v.getId() == R.id.textViewNetwork) {
                handler.postDelayed(networkRunnable, 200);
            } else if (v.getId() == R.id.textViewFaq) {
                handler.postDelayed(faqRunnable, 200);
            } else if (v.getId() == R.id.textViewVpnForward) {
                handler.postDelayed(forwardRunnable, 200);
            } else if (v.getId() == R.id.textViewMoreUsage) {
                handler.postDelayed(usageRunnable, 200);
            } else if (v.getId() == R.id.textViewDiag) {
                handler.postDelayed(diagRunnable, 200);
            } else if (v.getId() == R.id.textViewInvite) {
                handler.postDelayed(inviteRunnable, 200);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Both fields are set before any view exists, so the listener can always post and the
        // runnables always have an activity.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this Handler, so no menu
        // action fires after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent; the same listener is attached to all twelve items and
        // dispatches on view id.
        View root = inflater.inflate(R.layout.activity_main_settings, null);
        root.findViewById(R.id.textViewFeedback).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewRating).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewLike).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewInvite).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewShare).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewBuyVip).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewMoreUsage).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewSetting).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewNetwork).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewFaq).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewDiag).setOnClickListener(menuClickListener);
        root.findViewById(R.id.textViewVpnForward).setOnClickListener(menuClickListener);

        ratingView = root.findViewById(R.id.textViewRating);
        inviteView = root.findViewById(R.id.textViewInvite);
        buyVipView = root.findViewById(R.id.textViewBuyVip);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume, so VIP status changes made elsewhere show when returning.
        // Rating is shown only to VIP users, buy-VIP only when VipUtils.canBuyVip allows it.
        ratingView.setVisibility(VipUtils.isVip() ? View.VISIBLE : View.GONE);
        buyVipView.setVisibility(VipUtils.canBuyVip() ? View.VISIBLE : View.GONE);

        // 是否显示邀请按钮
        if (AppUtils.shouldShowInvite()) {
            // This event is logged on every resume where the item is shown, not once per session.
            StatTracker.logEvent(getActivity(), "stat_4_9_0_setting_invite", "action", "show");
            inviteView.setVisibility(View.VISIBLE);
        } else {
            inviteView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the host; without it taps still work but the drawer is not closed.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    private void rateApp() {
        // Enables CheckP2pService and refreshes ads before opening the store page for this app's
        // own package; the rating_client flag is stored even if the user does not rate.
        CheckP2pService.setEnabled(true);
        AdManager.refreshAds();
        AppUtils.openMarket(activity, activity.getPackageName());
        AppContext.getPrefs().edit().putBoolean("rating_client", true).apply();
        StatTracker.logEvent(activity, "stat_1_0_0_user_rating");
    }

    private void openVip() {
        // Reads getActivity() at call time, unlike most runnables, which use the activity captured
        // in onCreate.
        getActivity().startActivity(new Intent(getActivity(), VipActivity.class));

    }

    private void sendFeedback() {
        AppUtils.sendFeedback(getActivity());
        // Logged with the captured activity and the from_setting label after the feedback action
        // is launched.
        StatTracker.logEvent(activity, "stat_1_0_0_user_feedback", "from_setting");
    }

}
