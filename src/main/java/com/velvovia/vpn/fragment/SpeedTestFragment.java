/*
 * Runs a network speed test inside a fragment, shows live device traffic, and logs and stores the
 * result of each run. While the fragment is started, a handler tick each second reads the
 * device-wide byte counters and feeds the text views and the chart. A quick test builds a
 * SpeedTester whose listener posts progress, failure and completion back to the UI thread, while a
 * separate timeout check fails the run if no progress arrives within about five seconds. After a
 * finish or a failure, a background thread pings two sites and appends a JSON record to a file,
 * which uploadPendingRecords later posts one record at a time. The button's label also serves as
 * the state: its text decides whether a click starts, cancels or opens the advanced option.
 */
package com.velvovia.vpn.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnStatusUtils;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.ad.AdCache;
import com.velvovia.vpn.ad.AdInstance;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.diagnose.SpeedStats;
import com.velvovia.vpn.diagnose.SpeedTestListener;
import com.velvovia.vpn.diagnose.SpeedTester;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.PingUtils;
import com.velvovia.vpn.view.ChartView;
import com.velvovia.vpn.view.PanelView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestFragment extends Fragment {
    private Context context;
    private View rootView;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private ChartView speedChart;
    private PanelView speedPanel;
    private TextView testProgressDesc;
    private TextView startButton;
    private TextView speedResultDescText;
    private ImageView speedResultIcon;
    private ProgressBar progressBar;
    private ImageView vpnStatusIcon;
    private TextView avgSpeedText;
    private ImageView avgSpeedIcon;

    /**
     * Counts one-second timeout ticks without progress; set back to 0 on start, on stop, and as
     * soon as progress is seen.
     */
    private int timeoutCounter = 0;
    /**
     * 1 while a test runs and -1 otherwise; initViews reads it to bring back the running look when
     * the view is rebuilt.
     */
    private int testState = -1;
    /**
     * Device-wide byte totals at the last tick; subtracting them from the current totals gives the
     * bytes moved in that second.
     */
    private long lastRxBytes;
    private long lastTxBytes;
    private ObjectAnimator progressAnimator;
    private SpeedTester speedTester;
    private AdInstance adInstance;
    /**
     * Set true on finish and false on failure, then written into the saved record by the ping
     * thread that follows.
     */
    private boolean testSuccess;

    private Handler uiHandler = new Handler();
    /**
     * Each run turns the growth in total bytes since the last run into a per-second figure and
     * reposts itself 1000 ms later, so it keeps going until onStop removes it. Example: if
     * received bytes rose from 5,000,000 to 5,204,800, rx is 204,800 and the chart gets 200.
     */
    private Runnable trafficUpdater = new Runnable() {
        @Override
        public void run() {
            long rx = TrafficStats.getTotalRxBytes() - lastRxBytes;
            long tx = TrafficStats.getTotalTxBytes() - lastTxBytes;
            downloadSpeedText.setText(AppUtils.formatSize(rx, "/s"));
            uploadSpeedText.setText(AppUtils.formatSize(tx, "/s"));

            // Integer division gives kilobytes, so a second with fewer than 1024 bytes draws as 0.
            speedChart.setDownloadSpeed(rx / 1024);
            speedChart.setUploadSpeed(tx / 1024);
            lastRxBytes = TrafficStats.getTotalRxBytes();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            uiHandler.postDelayed(trafficUpdater, 1000);
        }
    };
    private int screenWidth;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The hosting activity, kept for the life of the view and also used to unregister the
        // receiver in onDestroyView.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        // Must be set before initViews, which makes the chart half the screen width tall: a
        // 1080-pixel-wide screen gives a 540-pixel chart.
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        initViews();
        // Registered once per view and paired with the unregister call in onDestroyView.
        if (vpnStatusReceiver != null) {
            context.registerReceiver(vpnStatusReceiver, new IntentFilter(VpnStatusUtils.getStatusAction()));
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The icon and offline banner re-read the connection state on every start, because the
        // broadcast receiver only recolors the chart.
        vpnStatusIcon.setImageResource(VpnManager.getInstance().isConnected() ? R.drawable.ic_vpn_on : R.drawable.ic_vpn_off);
        rootView.findViewById(R.id.view_offline).setVisibility(VpnManager.getInstance().isConnected() ? View.INVISIBLE : View.VISIBLE);
        speedPanel.setIsTesting(true);
        // The baseline is taken anew on each start, so the first tick after a restart does not
        // cover the stopped period.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTxBytes = TrafficStats.getTotalTxBytes();

        // Runs the first tick at once; since the baseline was just taken, that first reading is
        // close to zero.
        uiHandler.post(trafficUpdater);

        adInstance = AdCache.getAdInstance();
        // Without an ad now, a button left in advanced-test mode goes back to the quick test.
        if (adInstance == null && getString(R.string.text_advanced_test).equalsIgnoreCase(startButton.getText().toString())) {
            startButton.setText(getString(R.string.text_quick_test));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the traffic tick stops here; a running test, its timeout check and the receiver
        // keep going.
        uiHandler.removeCallbacks(trafficUpdater);
    }

    /**
     * Chooses the action by comparing the button text, ignoring case, with the three labels; text
     * matching none of them does nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_start_speed_test) {
                if (getResources().getString(R.string.text_quick_test).equalsIgnoreCase(((TextView) v).getText().toString())) {
                    startTest();
                } else if (getResources().getString(android.R.string.cancel).equalsIgnoreCase(((TextView) v).getText().toString())) {
                    testState = -1;
                    stopTest();
                    // Logged after the tester is released, with the VPN state at that moment.
                    StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_cancel", "vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
                } else if (getResources().getString(R.string.text_advanced_test).equalsIgnoreCase(((TextView) v).getText().toString())) {
                    startAdvancedTest();
                }
            }
        }
    };

    /**
     * Refuses to start offline and shows the settings dialog instead. Otherwise it resets both
     * counters and the samples so the average covers only this run, schedules the timeout check,
     * starts a fresh tester and switches the UI to its running look.
     */
    private void startTest() {
        if (!VpnUtils.isNetworkConnected(context)) {
            showNetworkSettingsDialog();
            return;
        }
        timeoutCounter = 0;
        errorCount = 0;
        // The first timeout check fires one second after the start.
        uiHandler.postDelayed(timeoutChecker, 1000);
        speedSamples.clear();
        testProgressDesc.setText(R.string.speed_test_running);
        // A released tester stays ended; each test runs on a new one.
        speedTester = new SpeedTester(context);
        speedTester.start(speedTestListener);
        avgSpeedText.setVisibility(View.INVISIBLE);
        speedResultIcon.setVisibility(View.INVISIBLE);
        speedResultDescText.setVisibility(View.INVISIBLE);
        avgSpeedIcon.setVisibility(View.INVISIBLE);

        testProgressDesc.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Built on every start; resetProgressBar cancels it, so the stop and finish paths rely on
        // a start having run first.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(10000);

        // With state 1 and the Cancel label, the next click on the button takes the cancel branch.
        testState = 1;
        startButton.setText(getResources().getString(android.R.string.cancel));
        startButton.setBackgroundResource(R.drawable.button_disable);

        StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_start", "vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
    }

    /**
     * Opens the advertised app if it is installed and otherwise shows the ad. adInstance must be
     * non-null here, which holds because onFinished only offers this label when adInstance is set,
     * and onStart takes the label back when the ad is gone.
     */
    private void startAdvancedTest() {
        if (!VpnUtils.isNetworkConnected(context)) {
            showNetworkSettingsDialog();
            return;
        }
        // The ad's package decides between launching an installed app and showing the ad.
        String pkgName = adInstance.packageName;
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
        if (AppUtils.isAppInstalled(context, pkgName)) {
            AppUtils.launchApp(context, pkgName);
            params.put("action", "launch");
        } else {
            adInstance.show("speedtest");
            params.put("action", "click");
        }

        StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_app", params);
        // Either way the button goes back to the quick test and the state to idle; no speed test
        // runs on this path.
        startButton.setText(getResources().getString(R.string.text_quick_test));
        testState = -1;
    }

    /**
     * Shared teardown for cancel and failure. It removes the watchdog, restores the idle UI, and
     * cancels and releases the tester. The next startTest makes a new one.
     */
    private void stopTest() {
        timeoutCounter = 0;
        uiHandler.removeCallbacks(timeoutChecker);
        startButton.setText(context.getResources().getString(R.string.text_quick_test));
        startButton.setBackgroundResource(R.drawable.button_ad_install);
        testProgressDesc.setText(R.string.speed_test);
        avgSpeedText.setVisibility(View.INVISIBLE);
        speedResultIcon.setVisibility(View.INVISIBLE);
        speedResultDescText.setVisibility(View.INVISIBLE);
        speedPanel.setSpeed(0);
        resetProgressBar();
        // Cancel comes before release, so the run is stopped before the tester is let go.
        speedTester.cancel();
        speedTester.release();
        testState = -1;
        // Cleared so the next run's timeout check starts from no progress.
        testRunning = false;
    }

    /**
     * Hides and zeroes the bar and cancels the animator built by startTest.
     */
    private void resetProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressAnimator.cancel();
        progressBar.clearAnimation();
    }

    /**
     * Looks up the views, then sets the button label, background and progress bar from testState,
     * so a view rebuilt while a test is still running shows Cancel again.
     */
    private void initViews() {
        downloadSpeedText = (TextView) rootView.findViewById(R.id.tv_download_speed);
        uploadSpeedText = (TextView) rootView.findViewById(R.id.tv_upload_speed);
        speedChart = (ChartView) rootView.findViewById(R.id.view_speed_chart);
        // The chart height is half the screen width, taken from screenWidth set just before.
        speedChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 2));
        speedPanel = (PanelView) rootView.findViewById(R.id.view_speed_panel);
        testProgressDesc = (TextView) rootView.findViewById(R.id.tv_test_progress_desc);
        avgSpeedText = (TextView) rootView.findViewById(R.id.tv_avg_speed);
        avgSpeedIcon = (ImageView) rootView.findViewById(R.id.iv_avg_speed);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_test);
        startButton = (TextView) rootView.findViewById(R.id.tv_start_speed_test);
        speedResultIcon = (ImageView) rootView.findViewById(R.id.iv_speed_result_desc);

        vpnStatusIcon = (ImageView) rootView.findViewById(R.id.iv_vpn_status);
        startButton.setOnClickListener(buttonClickListener);
        speedResultDescText = (TextView) rootView.findViewById(R.id.tv_speed_result_desc);

        if (testState == 1) {
            testProgressDesc.setText(R.string.speed_test_running);
            startButton.setText(getResources().getString(android.R.string.cancel));
            startButton.setBackgroundResource(R.drawable.button_disable);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            testProgressDesc.setText(R.string.speed_test);
            startButton.setText(getResources().getString(R.string.text_quick_test));
            startButton.setBackgroundResource(R.drawable.button_ad_install);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Speed is taken as bytes per second; the thresholds are 500, 300 and 100 times 1024. The
     * checks use strictly greater, so exactly 512,000 is Fast, and 400,000 is Fast while 90,000 is
     * Slow.
     */
    private String getSpeedLevel(float speed) {
        if (speed > 512000.0F) {
            return "Turbo";
        } else if (speed > 307200.0F) {
            return "Fast";
        } else if (speed > 102400.0F) {
            return "Normal";
        } else {
            return "Slow";
        }
    }

    /**
     * Uses the same thresholds as getSpeedLevel, so the icon and the word always match.
     */
    private int getSpeedIconRes(float speed) {
        if (speed > 512000.0F) {
            return R.drawable.ic_flight_green_24dp;
        } else if (speed > 307200.0F) {
            return R.drawable.ic_directions_car_green_24dp;
        } else if (speed > 102400.0F) {
            return R.drawable.ic_directions_bike_green_24dp;
        }
        return R.drawable.ic_directions_walk_green_24dp;
    }

    /**
     * Buckets the average speed for the stats event, checking from the top down. Example: 700,000
     * is below 1,048,576 but above 512,000, so it gives ">500K/s"; zero or a negative value gives
     * "=0K/s".
     */
    private String getSpeedRangeLabel(float speed) {
        if (speed > 5 * 1024 * 1024) {
            return ">5M/s";
        } else if (speed > 2 * 1024 * 1024) {
            return ">2M/s";
        } else if (speed > 1024 * 1024) {
            return ">1M/s";
        } else if (speed > 500 * 1024) {
            return ">500K/s";
        } else if (speed > 300 * 1024) {
            return ">300K/s";
        } else if (speed > 100 * 1024) {
            return ">100K/s";
        } else if (speed > 50 * 1024) {
            return ">50K/s";
        } else if (speed > 30 * 1024) {
            return ">30K/s";
        } else if (speed > 10 * 1024) {
            return ">10K/s";
        } else if (speed > 0) {
            return ">0K/s";
        }
        return "=0K/s";
    }

    /**
     * Maps the radio type to a generation label; any type not listed here gives
     * Unknown_Mobile_Type.
     */
    private String getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
        }
        return "Unknown_Mobile_Type";
    }

    /**
     * Wi-Fi is checked first, so when both report connected the result is Wifi; with neither
     * connected it stays No_Network.
     */
    private String getActiveNetworkType(Context context) {
        ConnectivityManager conn =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        String netType = "No_Network";
        if (wifi != null && wifi.isConnected()) {
            netType = "Wifi";
        } else if (mobile != null && mobile.isConnected()) {
            netType = getMobileNetworkType(context);
        }
        return netType;
    }

    // Takes the text between "remote" and "auth" in the cached client config
    private String readServerRemote() {
        String ip = "";
        try {
            // Example: a config holding "remote host 443\nauth x" yields " host 443", keeping the
            // space after the word.
            String result =
                    FileUtils.readString(AppContext.getInstance().getCacheDir().getAbsolutePath()
                            + File.separator
                            + "client.conf",
                            "UTF-8");
            // The six added to the index skips the word "remote". The text ends one character
            // before "auth", dropping the separator in front of it. If the file cannot be read,
            // or has no "auth", the empty string is returned.
            ip = result.substring(result.indexOf("remote") + 6, result.indexOf("auth") - 1);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Returns "None" when the operator name is empty and "Unknown" when any exception is thrown
     * while reading it.
     */
    public static String getSimOperatorName(Context context) {
        String result = "";
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = telephonyManager.getSimOperatorName();
            if (TextUtils.isEmpty(result)) {
                result = "None";
            }
        } catch (Exception e) {
            result = "Unknown";
        }

        return result;
    }

    /**
     * Every speed reported by onProgress in the current run; startTest clears it, onFinished
     * averages it for the shown and logged figure, and the ping thread averages it again for the
     * saved record.
     */
    List<Float> speedSamples = new CopyOnWriteArrayList<>();
    /**
     * Callbacks may come off the UI thread, so all view work is posted to uiHandler.
     */
    private SpeedTestListener speedTestListener = new SpeedTestListener() {
        @Override
        public void onProgress(final float progress, final float speed) {
            // Added on the tester's calling thread, while drawing is posted to the UI thread; the
            // list is safe to read and clear from other threads meanwhile.
            speedSamples.add(speed);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    speedPanel.setSpeed(speed / 1024.0F);
                    // A progress fraction of 0.25 becomes 25 on the bar.
                    progressBar.setProgress((int) (100.0F * progress));

                    // The first nonzero progress marks the run as live, which makes the timeout
                    // check stop itself.
                    if (progress != 0) {
                        testRunning = true;
                    }
                }
            });
        }

        @Override
        public void onError(String reason) {
            // Failure is reported once, at the sixth error, so occasional errors during a run are
            // tolerated.
            errorCount++;
            // The count is reset only by startTest, and the equality test means errors after the
            // sixth post nothing more.
            if (errorCount == 6) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTestFailed("error");
                    }
                });
            }
        }

        @Override
        public void onReady() {
            // The tester waits at this point until proceed is called; calling it straight away
            // lets the run continue without a pause.
            speedTester.proceed();
        }

        @Override
        public void onFinished(final float speed) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    speedPanel.setSpeed(0);
                    avgSpeedText.setText(AppUtils.formatSize((long) SpeedStats
                            .average(speedSamples), "/s"));
                    avgSpeedText.setVisibility(View.VISIBLE);
                    speedResultIcon.setImageResource(getSpeedIconRes(speed));
                    speedResultIcon.setVisibility(View.VISIBLE);
                    speedResultDescText.setText(getSpeedLevel(speed));
                    speedResultDescText.setVisibility(View.VISIBLE);
                    avgSpeedIcon.setVisibility(View.VISIBLE);

                    startButton.setBackgroundResource(R.drawable.button_ad_install);
                    testProgressDesc.setVisibility(View.INVISIBLE);
                    resetProgressBar();

                    // With an ad, the button offers the advanced test and the tester is not
                    // released here; without one, the button goes back to the quick test and the
                    // tester is released.
                    if (adInstance != null) {
                        startButton.setText(context.getResources()
                                .getString(R.string.text_advanced_test));
                    } else {
                        startButton.setText(context.getResources()
                                .getString(R.string.text_quick_test));
                        speedTester.release();
                    }

                    testState = -1;
                    testRunning = false;
                    testSuccess = true;

                    // The average is cut to whole bytes per second. Example: 358,400.7 becomes
                    // 358,400, which is ">300K/s" and is logged as 350 KB.
                    int avgSpeed = (int) SpeedStats.average(speedSamples);
                    String speedRange = getSpeedRangeLabel(avgSpeed);
                    Map<String, String> params = new HashMap<>();
                    params.put("vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
                    // The key names whether the speed was measured with or without the VPN.
                    params.put(VpnManager.getInstance().isConnected() ? "connected_speed" : "unconnected_speed", speedRange);
                    StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_finish", params);

                    int speedInKbps = avgSpeed / 1024;
                    // The same map is cleared and reused for the per-country speed event.
                    params.clear();
                    params.put("country", VpnUtils.getCountryCode(context));
                    if (VpnManager.getInstance().isConnected()) {
                        StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_kbs_with_vpn", params, speedInKbps);
                    } else {
                        StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_kbs_no_vpn", params, speedInKbps);
                    }

                    // Starts the ping thread that saves a record marked as a success.
                    pingWebsites();
                }
            });
        }
    };
    /**
     * Errors counted in the current run; only startTest sets it back to 0.
     */
    int errorCount = 0;

    /**
     * True once nonzero progress arrives; cleared on stop and finish, and read by the timeout
     * check.
     */
    boolean testRunning = false;
    /**
     * Only recolors the chart: off and connected each set a color, and any other status, including
     * the default 0 when the extra is absent, leaves it as it is.
     */
    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VpnStatusUtils.getStatusAction().equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                if(status == VpnStatusUtils.STATUS_OFF) {
                    speedChart.setSpeedColor(false);
                }
                if(status == VpnStatusUtils.STATUS_CONNECTED) {
                    speedChart.setSpeedColor(true);
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (vpnStatusReceiver != null) {
            context.unregisterReceiver(vpnStatusReceiver);
        }
    }

    /**
     * Each run counts one second. With no progress by the fifth run, about five seconds after the
     * start, the test fails with "timeout"; once progress is seen, the counter is reset and
     * nothing more is scheduled; otherwise the check runs again a second later.
     */
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            timeoutCounter++;
            if (!testRunning && timeoutCounter >= 5) {
                onTestFailed("timeout");
            } else if (testRunning) {
                timeoutCounter = 0;
                uiHandler.removeCallbacks(timeoutChecker);
            } else {
                uiHandler.postDelayed(timeoutChecker, 1000);
            }
        }
    };

    /**
     * Tears down first so the UI and tester are idle, then tells the user, then starts the ping
     * thread, which saves a record marked as failed, and logs the reason, either "error" or
     * "timeout".
     */
    private void onTestFailed(String reason) {
        testSuccess = false;
        stopTest();
        showNetworkErrorDialog();
        pingWebsites();
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
        params.put("reason", reason);
        StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_error", params);
    }

    /**
     * Without a VPN only a toast appears; with one, the dialog shows only while the fragment is
     * resumed and visible, and otherwise nothing is shown. Its positive button disconnects, opens
     * NetworkActivity and finishes the host activity.
     */
    private void showNetworkErrorDialog() {
        if (!VpnManager.getInstance().isConnected()) {
            Toast.makeText(context, R.string.text_network_error, Toast.LENGTH_SHORT).show();
            return;
        } else if (!isResumed() || !isVisible()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.text_network_error));
        builder.setMessage(getResources().getString(R.string.msg_speedtest_error_dialog));
        builder.setPositiveButton(getResources()
                .getString(R.string.text_speedtest_error_dialog_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (context instanceof Activity) {
                    VpnManager.getInstance().disconnect();
                    startActivity(new Intent(context, NetworkActivity.class));
                    ((Activity) context).finish();
                }
            }
        });
        builder.show();
    }

    /**
     * The positive button opens Wi-Fi settings and the negative one mobile data settings; any
     * other dismissal does nothing.
     */
    private void showNetworkSettingsDialog() {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // Set wifi
                        startActivity(AppUtils.getWifiSettingsIntent());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // Set mobile network
                        startActivity(AppUtils.getMobileSettingsIntent());
                        break;

                    default:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.text_network_error));
        builder.setPositiveButton(R.string.open_wifi_button_txt, dialogListener);
        builder.setNegativeButton(R.string.open_gprs_button_txt, dialogListener);
        builder.show();
    }

    private void pingWebsites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pingResultStr = "";
                pingResultStr += "www.google.com=";
                float pingResult = PingUtils.ping(3, 2, "www.google.com");
                if (pingResult == -1.0F) {
                    pingResultStr += "Failed";
                } else {
                    pingResultStr += "Success";
                }
                pingResultStr += " / www.youtube.com=";

                pingResult = PingUtils.ping(3, 2, "www.youtube.com");
                if (pingResult == -1.0F) {
                    pingResultStr += "Failed";
                } else {
                    pingResultStr += "Success";
                }
                saveTestRecord(pingResultStr);
            }
        }).start();
    }

    /**
     * Runs on the ping thread, so testSuccess and the samples are read as they stand at that
     * moment. Any exception drops the record after printing it.
     */
    private void saveTestRecord(String pingWebStr) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("is_vpn_connected", VpnManager.getInstance().isConnected());
            jsonObject.put("is_success", testSuccess);
            jsonObject.put("network_type", getActiveNetworkType(context));
            jsonObject.put("server", readServerRemote());
            jsonObject.put("test_result", AppUtils.formatBytes((long) SpeedStats.average(speedSamples)) + "/s");
            jsonObject.put("token", VpnData.user.token);
            jsonObject.put("version", VpnUtils.getAppVersionName(context));
            jsonObject.put("app_name", AppUtils.getAppName(context));
            jsonObject.put("service_provider", getSimOperatorName(context));
            jsonObject.put("country", VpnUtils.getCountryCode(context));
            SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // Only the time of day is written.
            jsonObject.put("datetime", sdfDate.format(new Date()));
            jsonObject.put("ping_website", pingWebStr);

            // Loaded and saved under one lock, so a record saved by another thread meanwhile stays.
            synchronized (SpeedTestFragment.class) {
                // Loads the file, adds the new record and writes the whole array back.
                JSONArray array = loadResults(context);
                array.put(jsonObject);

                saveResults(context, array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The results file lives in the app's private files directory.
     */
    private static String getResultFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/speedtest_result.dat";
    }

    /**
     * An unreadable or non-array file gives an empty array, so the first save creates the file.
     */
    private static synchronized JSONArray loadResults(Context context) {
        try {
            String content = FileUtils.readString(getResultFilePath(context), "UTF-8");
            return new JSONArray(content);
        } catch (Throwable e) {
            return new JSONArray();
        }
    }

    /**
     * Overwrites the whole file with the given array.
     */
    private static synchronized void saveResults(Context context, JSONArray array) {
        try {
            FileUtils.writeString(getResultFilePath(context), array.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts records in order to the configured test_record_url, removing each one once its post
     * returns; the first failure stops the loop. Only when something was posted are the rest
     * written back. Example: with five records and a failure on the third, two are posted and
     * three are saved; with all five posted, an empty array is saved.
     */
    private static void uploadRecords(Context context, JSONArray array) {
        try {
            ArrayList<JSONObject> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
            try {
                while (records.size() > 0) {
                    HttpClient.getInstance()
                            .postJson(AppUtils.getConfig(context).optString("test_record_url"),
                                    records.get(0));
                    records.remove(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (array.length() != records.size()) {
                saveResults(context, new JSONArray(records));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the blocking uploads off the caller's thread.
     */
    private static void uploadRecordsInBackground(final Context context, final JSONArray array) {
        new Thread() {
            @Override
            public void run() {
                uploadRecords(context, array);
            }
        }.start();
    }

    /**
     * Loads the records on the calling thread and starts no upload thread when none are stored.
     */
    public static void uploadPendingRecords(Context context) {
        JSONArray array = loadResults(context);
        if (array == null || array.length() == 0) {
            return;
        }
        uploadRecordsInBackground(context, array);
    }
}
