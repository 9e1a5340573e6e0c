/*
 * Runs the VPN connect screen. It keeps a status icon and label in line with the shared
 * VpnManager, starts connections, and reacts to the manager's callbacks. A tap goes through
 * connectClickListener to connect(), which hands a node to VpnManager. The manager then calls back
 * through vpnListener, which can request system VPN permission (its result arrives in
 * onActivityResult), show a connecting dialog, update counters in shared preferences, and open
 * follow-up screens. The listener is registered only between onResume and onPause. AppState static
 * fields carry the chosen node between this fragment and other screens.
 */
package com.velvovia.vpn.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.net.ConnectFailedReporter;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.ConnectRecordUtils;
import co.mellevel.lib.utils.VipUtils;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.ad.AdHelper;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.VipActivity;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.dialog.ConnectingDialog;
import com.velvovia.vpn.dialog.VpnTimeoutHelper;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.ApproveToast;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.PulseAnimator;
import com.velvovia.vpn.view.ShakeLayout;

import java.util.HashMap;
import java.util.Map;

public class ConnectFragment extends Fragment {

    private Context context;
    private Handler handler;

    private ShakeLayout layoutConnect;
    private ImageView statusImage;
    private TextView vipText;
    private TextView statusText;
    private TextView remainText;
    private TextView errorText;
    private ApproveToast approveToast;
    private ConnectingDialog connectingDialog;

    /**
     * Set in onConnecting for each attempt. getConnectCostSeconds and onDisconnected read it to
     * measure elapsed time. It stays zero until the first onConnecting call.
     */
    private long connectStartTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        handler = new Handler();

        View view = inflater.inflate(R.layout.fragment_connect, null);
        layoutConnect = (ShakeLayout) view.findViewById(R.id.layoutConnect);
        layoutConnect.setOnClickListener(connectClickListener);
        layoutConnect.setAutoShakeTime(8);
        statusImage = (ImageView) view.findViewById(R.id.imageViewStatus);
        vipText = (TextView) view.findViewById(R.id.textViewVip);
        statusText = (TextView) view.findViewById(R.id.textViewStatus);
        remainText = (TextView) view.findViewById(R.id.textViewRemain);
        errorText = (TextView) view.findViewById(R.id.textViewError);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so callbacks are received only while the fragment is
        // resumed. Events that happen while paused are not replayed; onResume rebuilds the status
        // from the manager's current state instead.
        VpnManager.getInstance().removeListener(vpnListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnManager.getInstance().addListener(vpnListener);
        // The user is back on this screen, so any permission hint toast left by
        // requestVpnPermission is no longer needed.
        dismissApproveToast();
        updateRemainTime();
        errorText.setVisibility(View.GONE);

        // States are checked in priority order: connected, then known servers, then network up
        // with no servers yet, then offline. The scanning state is later turned into a real
        // connect by vpnListener.onReady. The offline case shows the error banner and the retry
        // label.
        if (VpnManager.getInstance().isConnected()) {
            setStatus(R.string.check_status_connected);
        } else if (VpnManager.getInstance().hasServers()) {
            setStatus(R.string.check_status_touch_to_connect);
        } else if (VpnUtils.isNetworkConnected(context)) {
            setStatus(R.string.check_status_scaning);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.base_slide_bottom_in));
            setStatus(R.string.check_status_retry);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10019 is the request code that requestVpnPermission passes to startActivityForResult.
        // RESULT_OK restarts connect() now that permission exists. Any other result leaves the
        // retry label and logs the refusal. The reauthorize dialog appears only if the preference
        // flag is unset, and showReauthorizeDialog sets that flag.
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                connect();
            } else {
                setStatus(R.string.check_status_retry);
                StatTracker.logEvent(context, "stat_1_0_0_user_forbid", "reason", "user_cancel");
                if (!AppContext.getPrefs().getBoolean("is_shown_reauthority_dialog", false)) {
                    showReauthorizeDialog();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null or empty "checked_country" preference passes a null node, leaving node choice to
     * VpnManager. Otherwise the node stored in AppState.currentNode is reused.
     */
    public void connect() {
        if (TextUtils.isEmpty(AppContext.getPrefs().getString("checked_country", null))) {
            connect(null);
        } else {
            connect(AppState.currentNode);
        }
    }

    private void connect(VpnNode node) {
        // Returns with no change when already connected. The network check comes before the
        // manager call so an offline tap only shows the banner and retry label.
        if (VpnManager.getInstance().isConnected()) return;

        refreshMenu();
        if (!VpnUtils.isNetworkConnected(context)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.base_slide_bottom_in));
            setStatus(R.string.check_status_retry);
            return;
        }

        errorText.setVisibility(View.GONE);
        VpnManager.getInstance().connect(node);
        // The label is chosen after the call. With no servers it becomes scanning, which disables
        // the button until onReady calls connect again.
        if (VpnManager.getInstance().hasServers()) {
            setStatus(R.string.check_status_connecting);
        } else {
            setStatus(R.string.check_status_scaning);
        }
    }

    private void dismissApproveToast() {
        if (approveToast != null) {
            approveToast.cancel();
            approveToast = null;
        }
    }

    private void showApproveToast() {
        // The hint toast is shown only below API 21 and only while the fragment is visible. Any
        // earlier toast is cancelled first so just one exists at a time.
        if (Build.VERSION.SDK_INT < 21 && isVisible()) {
            dismissApproveToast();
            approveToast = new ApproveToast(getActivity());
            approveToast.setDuration(60000L);
            approveToast.setView(getActivity().getLayoutInflater().inflate(R.layout.layout_toast_approve, null));
            approveToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            approveToast.setAnimations(android.R.style.Animation_Toast);
            approveToast.show();
        }
    }

    private void requestVpnPermission(Intent intent) {
        AdManager.beforeVpnPrepare();

        // Any Throwable from launching the permission screen becomes a long toast and a
        // "not_supported" stat instead of propagating. On success the answer arrives in
        // onActivityResult.
        try {
            startActivityForResult(intent, 10019);
            StatTracker.logEvent(context, "stat_1_0_0_user_prepare");
            showApproveToast();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Toast.makeText(context, R.string.reauthorize_message, Toast.LENGTH_LONG).show();
            StatTracker.logEvent(context, "stat_1_0_0_user_forbid", "reason", "not_supported");
        }
    }

    private void showReauthorizeDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // VpnService.prepare returns the system consent intent when this app does not hold
                // VPN permission yet.
                Intent intent = VpnService.prepare(context);
                requestVpnPermission(intent);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_tip);
        builder.setMessage(R.string.reauthorize_message);
        builder.setPositiveButton(R.string.dialog_reauthority_msg, onClickListener);
        builder.setNegativeButton(R.string.dialog_feedback_no, null);

        // Below API 21 an extra layout is added as the dialog body, matching the hint toast that
        // is also limited to those versions.
        if (Build.VERSION.SDK_INT < 21) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_reauthority_dialog, null);
            builder.setView(view);
        }

        builder.show();

        // The flag is written when the dialog is shown, not when a button is pressed.
        // onActivityResult therefore offers this dialog at most once; later refusals only show the
        // retry label.
        AppContext.getPrefs().edit().putBoolean("is_shown_reauthority_dialog", true).apply();
    }

    private void refreshMenu() {
        // getActivity() is null while the fragment is detached, so the menu is rebuilt only when
        // an activity exists.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Runs on resume and on every onStatsUpdated. A remaining time of zero or less clears the
     * label instead of formatting it.
     */
    private void updateRemainTime() {
        vipText.setVisibility(VipUtils.isVip() ? View.VISIBLE : View.GONE);
        long remainSeconds = VpnManager.getInstance().getRemainTime();
        if (remainSeconds > 0) {
            remainText.setText(AppUtils.formatTime(remainSeconds));
        } else {
            remainText.setText("");
        }
    }

    private void setStatus(int statusTextRes) {
        // The image's tag holds the pulse animator started for the scanning state. Cancelling it
        // here ensures at most one pulse runs and that it stops when any other state is set.
        if (statusImage.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) statusImage.getTag()).cancel();
            statusImage.setTag(null);
        }

        // Scanning is the only state in which the button can't be clicked and doesn't shake. A
        // resource id not listed in the switch changes only the text.
        layoutConnect.setClickable(statusTextRes != R.string.check_status_scaning);
        layoutConnect.setShakeEnabled(statusTextRes != R.string.check_status_scaning);
        statusText.setText(statusTextRes);

        switch (statusTextRes) {
            case R.string.check_status_touch_to_connect:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_connect);
                break;

            case R.string.check_status_retry:
                statusText.setTextColor(getResources().getColor(R.color.connect_retry));
                statusImage.setImageResource(R.drawable.ic_status_retry);
                break;

            case R.string.check_status_scaning:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_scanning);
                // The animator is kept in the tag so the next setStatus call can find and cancel
                // it.
                statusImage.setTag(PulseAnimator.start(statusImage, AppUtils.dpToPx(12), true));
                break;

            case R.string.check_status_connected:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_connected);
                break;

            case R.string.check_status_connecting:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_connect);
                break;

            default:
                break;
        }
    }

    /**
     * Elapsed milliseconds since the last onConnecting, reported in whole seconds and capped at
     * 60. For example, 12,345 ms gives 12. Zero, negative values, anything over 60,000 ms, and the
     * case where connectStartTime is still 0 all give 60.
     */
    private int getConnectCostSeconds() {
        int costTime;
        long time = System.currentTimeMillis() - connectStartTime;
        if (time > 0 && time <= 60 * 1000) {
            // The cast binds to time before the division, which is safe because this branch
            // guarantees time is at most 60,000. Integer division then truncates.
            costTime = (int) time / 1000;
        } else {
            costTime = 60;
        }

        return costTime;
    }

    private void showConnectedPage() {
        Intent connectedIntent = new Intent(getActivity(), ConnectedActivity.class);
        startActivity(connectedIntent);
        // Non-VIP users with a loaded ad get it 200 ms after ConnectedActivity is started.
        if (!VipUtils.isVip() && AdManager.hasLoadedAd()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdManager.showAd("connected");
                }
            }, 200L);
        }
    }

    private Map<String, String> buildStatParams() {
        // "tried" is read from preferences at call time. onConnected resets this counter to 0
        // between its two calls to this method.
        int tried = AppContext.getPrefs().getInt("conn_vpn_error_count", 0);
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("tried", String.valueOf(tried));
        eventMap.put("country", VpnUtils.getCountryCode(AppContext.getContext()));
        return eventMap;
    }

    /**
     * Does nothing if the manager reports no connected node. Otherwise it records the host with
     * the "checked_country" id and schedules a repeating RTC alarm for PingService. With the
     * default of 60, the interval is 60 × 60 × 1000 = 3,600,000 ms, and the first run is one
     * interval from now.
     */
    private void startKeepAlivePing() {
        VpnNode current = VpnManager.getInstance().getConnectedNode();
        if (current != null) {
            String serverId = AppContext.getPrefs().getString("checked_country", null);
            ConnectRecordUtils.record(context, current.getHost(), 0, serverId);

            // Ping interval is configured in minutes
            long interval = AppUtils.getConfig(context).optLong("keep_alive_ping", 60) * 60 * 1000;
            Intent serviceIntent = new Intent(context, PingService.class);
            // The request code and intent are the same on every connect, so FLAG_UPDATE_CURRENT
            // reuses one PendingIntent. setRepeating then replaces the earlier alarm rather than
            // adding another.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pendingIntent);
        }
    }

    private void openAfterConnect() {
        // When AppState.showVipAfterConnect is set, VipActivity replaces the connected page and
        // its ad. The menu is refreshed either way.
        if (AppState.showVipAfterConnect) {
            startActivity(new Intent(context, VipActivity.class));
        } else {
            showConnectedPage();
        }
        refreshMenu();
    }

    /**
     * Posted 500 ms after both a connection and a disconnection. It always refreshes and reloads
     * ads, but passes true to MainActivity in both cases. The MainActivity call happens only when
     * the fragment's context is that activity.
     */
    private Runnable autoReturnRunnable = new Runnable() {
        @Override
        public void run() {
            AdHelper.refresh();
            AdManager.refreshAds();
            AdHelper.load(context);
            if (context instanceof MainActivity) {
                ((MainActivity) context).onVpnStatusChanged(true);
            }
        }
    };

    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap while connected opens DisconnectActivity instead of disconnecting here. A
            // running P2P task blocks connecting and only shows a toast.
            if (VpnManager.getInstance().isConnected()) {
                Intent disconnectIntent = new Intent(context, DisconnectActivity.class);
                startActivity(disconnectIntent);

                StatTracker.logEvent(context, "stat_2_8_3_disconnect_from_button");
            } else if (AppUtils.isP2pRunning()) {
                Toast.makeText(context, R.string.error_p2p_running, Toast.LENGTH_LONG).show();
            } else {
                String retryText = getString(R.string.check_status_retry);
                // The retry state is detected by comparing the displayed label with the retry
                // string, ignoring case. The retry stat is logged only when no servers are known.
                if (!VpnManager.getInstance().hasServers() && retryText.equalsIgnoreCase(statusText.getText().toString())) {
                    StatTracker.logEvent(context, "stat_2_6_5_retry_checking_server");
                }
                // pendingConnectInfo is cleared before each button-driven connect.
                AppState.pendingConnectInfo = null;
                connect();

                StatTracker.logEvent(context, "stat_2_1_0_touch_to_connect", AppUtils.getStatSource(getActivity()));
            }
        }
    };

    private VpnListener vpnListener = new VpnListener() {

        // Reset in onConnecting and incremented by onConnectFailed. onDisconnected passes it to
        // ConnectFailedReporter as the failure count of the latest attempt.
        private int errorCount;

        @Override
        public void onReady() {
            // Connects automatically only if the label still shows scanning, meaning an earlier
            // connect() or onResume found no servers. Otherwise readiness changes nothing on
            // screen.
            String scanningText = getString(R.string.check_status_scaning);
            if (statusText.getText().equals(scanningText)) {
                connect();
            }
        }

        @Override
        public void onPrepare(Intent intent) {
            // VpnManager supplies the permission intent; the grant or refusal returns through
            // onActivityResult.
            requestVpnPermission(intent);
        }

        @Override
        public void onConnecting(VpnNode current) {
            connectStartTime = System.currentTimeMillis();

            if (current != null) {
                AppState.currentNode = current;
                refreshMenu();
            }

            StatTracker.logEvent(context, "stat_2_6_4_try_to_connect");
            errorCount = 0;
            // The dialog is created once and then reused. The isShowing check keeps repeated
            // onConnecting calls from showing it twice.
            if (connectingDialog == null) connectingDialog = new ConnectingDialog(context);
            if (!connectingDialog.isShowing()) connectingDialog.show();
        }

        @Override
        public void onConnected(VpnNode current) {
            if (current != null) {
                AppState.currentNode = current;
                AppState.currentServer = current;
                refreshMenu();
            }

            setStatus(R.string.check_status_connected);
            if (connectingDialog != null) {
                connectingDialog.dismiss();
            }

            SharedPreferences preferences = AppContext.getPrefs();
            // The daily success stat is logged only when the last stored success was not on the
            // same day by VpnUtils.isSameDay. A stored value of 0 counts as a new day.
            long lastSuccessTime = preferences.getLong("conn_vpn_success", 0);
            if (!VpnUtils.isSameDay(lastSuccessTime)) {
                Map<String, String> eventMap = buildStatParams();
                StatTracker.logEvent(context, "stat_2_7_0_conn_vpn_success", eventMap);
            }

            SharedPreferences.Editor editor = preferences.edit();
            // The variable is reused for the daily error-clear time. When that time falls on an
            // earlier day, "conn_vpn_error_today" is zeroed and the clear time is moved to now.
            lastSuccessTime = preferences.getLong("pref_conn_vpn_error_clear_time", 0);
            if (!VpnUtils.isSameDay(lastSuccessTime)) {
                editor.putLong("pref_conn_vpn_error_clear_time", System.currentTimeMillis());
                editor.putInt("conn_vpn_error_today", 0);
            }

            // The total connection count goes up by one. The error and timeout counters are all
            // reset so the next failure sequence starts from zero.
            editor.putInt("connected_count", preferences.getInt("connected_count", 0) + 1);
            editor.putInt("conn_vpn_error_count", 0);
            editor.putInt("timeout_change", 0);
            editor.putInt("timeout_feedback", 0);
            editor.putInt("timeout_change_server", 0);
            editor.putLong("conn_vpn_success", System.currentTimeMillis());
            // The preferences are applied before startKeepAlivePing and openAfterConnect run, and
            // before buildStatParams is read again below.
            editor.apply();
            startKeepAlivePing();
            openAfterConnect();

            Map<String, String> eventMap = buildStatParams();
            StatTracker.logEvent(context, "stat_3_2_0_vpn_success", eventMap, getConnectCostSeconds());
            handler.postDelayed(autoReturnRunnable, 500);
        }

        @Override
        public void onStatsUpdated(long txBytes, long rxBytes) {
            updateRemainTime();
        }

        @Override
        public void onDisconnected(VpnNode current) {
            setStatus(R.string.check_status_touch_to_connect);
            if (connectingDialog != null) {
                connectingDialog.dismiss();
            }

            handler.postDelayed(autoReturnRunnable, 500);

            SharedPreferences preferences = AppContext.getPrefs();
            preferences.edit().putLong("conn_vpn_disconnected_time", System.currentTimeMillis()).apply();
            // A stored error count above zero marks this disconnect as the end of failed attempts.
            // That triggers the failure stat and the timeout dialog. The reporter runs only when
            // the attempt lasted between 0 and 120,000 ms exclusive: for example, 45 s is reported
            // and 3 minutes is not.
            if (preferences.getInt("conn_vpn_error_count", 0) > 0) {
                Map<String, String> eventMap = buildStatParams();
                StatTracker.logEvent(context, "stat_3_2_0_vpn_failed", eventMap, getConnectCostSeconds());
                VpnTimeoutHelper.show(context, timeoutListener);

                long time = System.currentTimeMillis() - connectStartTime;
                if (time > 0 && time < 120000) {
                    new ConnectFailedReporter(context, time, AppState.currentNode, errorCount).start();
                }
            }

            refreshMenu();
        }

        @Override
        public void onError(int error, String message) {
            // Only the label and icon change here.
            setStatus(R.string.check_status_retry);
        }

        @Override
        public boolean onConnectFailed(int error, String message) {
            // Counts the failure for ConnectFailedReporter; the true result is returned to
            // VpnManager.
            errorCount++;
            return true;
        }

        @Override
        public boolean onSwitchNode(VpnNode last) {
            // Returns true only when a node is given, storing it as AppState.currentNode and
            // refreshing the menu. A null node yields false.
            boolean continueNext = false;
            if (last != null) {
                AppState.currentNode = last;
                continueNext = true;
                refreshMenu();
            }

            return continueNext;
        }
    };

    /**
     * Handles the choices in the dialog opened by VpnTimeoutHelper.show in onDisconnected.
     */
    private VpnTimeoutHelper.TimeoutListener timeoutListener = new VpnTimeoutHelper.TimeoutListener() {
        @Override
        public void onChangeServer(int failedTimes) {
            // failedTimes is not used. The next node after the current one becomes current and is
            // connected directly, skipping the "checked_country" check in the public connect().
            AppState.currentNode = AppUtils.nextNode(AppState.currentNode);
            connect(AppState.currentNode);
        }

        @Override
        public void onCheckNetwork() {
            Intent networkIntent = new Intent(context, NetworkActivity.class);
            // The "timeout" extra tells NetworkActivity it was opened from the connect-timeout
            // dialog.
            networkIntent.putExtra("timeout", true);
            startActivity(networkIntent);
        }

        @Override
        public void onFeedback() {
            AppUtils.sendFeedback(context);
            StatTracker.logEvent(context, "stat_1_0_0_user_feedback", "connect_timeout");
        }

        @Override
        public void onDiagnose() {
            Intent intent = new Intent(context, VpnDiagnoseActivity.class);
            startActivity(intent);
        }
    };
}
