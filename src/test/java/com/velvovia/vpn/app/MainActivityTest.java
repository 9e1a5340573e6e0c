/*
 * Drives MainActivity in Robolectric against the local stub services and checks what the connect
 * screen shows and starts. The flow runs from the status text while servers load, through VPN
 * consent and connection, to the timeout choices after a failed attempt, the disconnect
 * confirmation, the drawer menu and promoted apps. The helpers are launch through the package's
 * launcher intent, read the status label, poll it until it matches, and take the next started
 * intent. Tests share static state such as VpnData.servers, AppState flags and prefs, so some of
 * them reset that state by hand before later steps.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.utils.VpnData;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.TestApp;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;

import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Checks that the launcher intent resolves to MainActivity before building it, so a manifest
     * change that moves the launcher fails here first.
     */
    private ActivityController<MainActivity> start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private MainActivity launch() {
        return start().get();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString();
    }

    private static void awaitStatus(Activity activity, String status) throws Exception {
        // Polls through TestApp.await rather than asserting once, because connecting finishes on
        // other threads.
        TestApp.await(() -> status.equals(status(activity)));
    }

    /**
     * Each call consumes one started intent from the queue, so a call made only to drain an intent
     * moves later checks on to the next one.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTouchToConnectScanningWhileLoadingAndRetryWithoutNetwork() throws Exception {
        TestApp.awaitServers();
        assertEquals("Touch to connect", status(launch()));

        // An empty server list makes the screen load servers again on launch.
        VpnData.servers = new ArrayList<>();
        MainActivity activity;
        // a request that waits for its body holds the API; the screen's return loads the list again
        try (Socket stall = new Socket("127.0.0.1", 8086)) {
            // The stub API reads each request body inside a synchronized handler, so this request,
            // which promises one body byte and never sends it, blocks the config call until the
            // socket closes and keeps the screen in its scanning state.
            stall.getOutputStream().write("POST /config HTTP/1.1\r\nHost: api\r\nContent-Length: 1\r\n\r\n".getBytes());
            activity = launch();
            assertEquals("Scanning servers…", status(activity));
        }
        awaitStatus(activity, "Connected");
        VpnManager.getInstance().disconnect();

        VpnData.servers = new ArrayList<>();
        // With no active network the load cannot start, and the screen is expected to show Retry
        // together with the error text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = launch();
        assertEquals("Retry", status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewError).getVisibility());
    }

    @Test
    public void connectAsksConsentThenConnectsOpensTheConnectedPageAndSetsTheKeepAlive() throws Exception {
        TestApp.awaitServers();
        ActivityController<MainActivity> main = start();
        MainActivity activity = main.get();
        // A non-null prepare result means the system still asks for VPN consent, so each tap
        // starts the consent intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        activity.findViewById(R.id.layoutConnect).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Retry", status(activity));
        // The first refusal shows an alert, and the reset lets the next check see whether a second
        // refusal shows one again (it must not).
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.layoutConnect).performClick();
        consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.layoutConnect).performClick();
        consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cleared so that, once this consent is granted, later connects need none.
        ShadowVpnService.setPrepareResult(null);
        // the result arrives while the consent screen still covers this one
        main.pause();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        main.resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitStatus(activity, "Connected");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ConnectedActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(1, AppContext.getPrefs().getInt("connected_count", 0));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The keep-alive alarm repeats every 3600000 ms, that is one hour.
        assertEquals(3600000, shadowOf(alarms).getNextScheduledAlarm().interval);

        VpnManager.getInstance().disconnect();
        // With this flag set, a successful connect opens VipActivity instead of ConnectedActivity;
        // it is cleared at once because it is static.
        AppState.showVipAfterConnect = true;
        activity.findViewById(R.id.layoutConnect).performClick();
        awaitStatus(activity, "Connected");
        assertEquals(VipActivity.class.getName(), next(activity).getComponent().getClassName());
        AppState.showVipAfterConnect = false;
        // the remaining time follows the tunnel's stats
        VpnData.user.setRemaining(0, 7200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewVip).getVisibility());
    }

    /**
     * Taps connect and then picks a row of the failure dialog by position; it relies on the caller
     * having made the connect fail, and waits because the dialog appears only after the attempt
     * ends off the main thread.
     */
    private static void failAndChoose(MainActivity activity, int choice) throws Exception {
        activity.findViewById(R.id.layoutConnect).performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedAttemptOffersTheTimeoutChoicesAndIsReported() throws Exception {
        TestApp.awaitServers();
        TestApp.remote.close();
        MainActivity activity = launch();
        // a VIP user's best server has no profile to write
        VpnData.user.setRemaining(0, 7200);
        activity.findViewById(R.id.layoutConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Retry", status(activity));
        VpnData.user.setRemaining(0, 0);
        // Row 1 opens NetworkActivity flagged as a timeout, row 2 an email SENDTO intent, row 3
        // the diagnose screen and row 0 a server change that counts in timeout_change_server and
        // moves to a US node.
        failAndChoose(activity, 1);
        Intent network = next(activity);
        assertEquals(NetworkActivity.class.getName(), network.getComponent().getClassName());
        assertTrue(network.getBooleanExtra("timeout", false));
        failAndChoose(activity, 2);
        assertEquals(Intent.ACTION_SENDTO, next(activity).getAction());
        failAndChoose(activity, 3);
        assertEquals(VpnDiagnoseActivity.class.getName(), next(activity).getComponent().getClassName());
        failAndChoose(activity, 0);
        assertEquals(1, AppContext.getPrefs().getInt("timeout_change_server", 0));
        assertEquals("US", AppState.currentNode.getCountry());
        // The failed attempts are expected to be reported to the API, which appends them to
        // reports.txt.
        TestApp.await(() -> Files.exists(TestApp.api().resolve("reports.txt")));
    }

    @Test
    public void aTapWhileConnectedConfirmsTheDisconnect() throws Exception {
        TestApp.awaitServers();
        MainActivity activity = launch();
        activity.findViewById(R.id.layoutConnect).performClick();
        awaitStatus(activity, "Connected");
        // Drains the ConnectedActivity start so the next intent read is the disconnect
        // confirmation.
        next(activity);
        activity.findViewById(R.id.layoutConnect).performClick();
        Intent confirm = next(activity);
        assertEquals(DisconnectActivity.class.getName(), confirm.getComponent().getClassName());
        DisconnectActivity disconnect = Robolectric.buildActivity(DisconnectActivity.class, confirm).setup().get();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(disconnect.isFinishing());
        assertFalse(VpnManager.getInstance().isConnected());
        assertEquals("Touch to connect", status(activity));
    }

    @Test
    public void menuEntriesOpenTheirScreensAfterTheDrawerCloses() throws Exception {
        TestApp.awaitServers();
        MainActivity activity = launch();
        // A fresh install hides the rating entry and shows the VIP and invite entries.
        assertEquals(View.GONE, activity.findViewById(R.id.textViewRating).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBuyVip).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewInvite).getVisibility());
        int[] ids = {R.id.textViewSetting, R.id.textViewNetwork, R.id.textViewFaq, R.id.textViewVpnForward,
                R.id.textViewMoreUsage, R.id.textViewDiag, R.id.textViewBuyVip, R.id.textViewShare};
        Class<?>[] screens = {SettingActivity.class, NetworkActivity.class, FaqActivity.class, ForwardConnectAppActivity.class,
                QuestActivity.class, VpnDiagnoseActivity.class, VipActivity.class, ShareActivity.class};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // Nothing starts on the tap itself; the screen opens only after the drawer has closed,
            // which 200 ms of looper time covers.
            assertNull(next(activity));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(screens[i].getName(), next(activity).getComponent().getClassName());
        }
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
        int[] intentIds = {R.id.textViewFeedback, R.id.textViewLike, R.id.textViewRating, R.id.textViewInvite};
        for (int i = 0; i < intentIds.length; i++) {
            activity.findViewById(intentIds[i]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(actions[i], next(activity).getAction());
        }
        // Tapping invite is expected to record invite_facebook in prefs.
        assertTrue(AppContext.getPrefs().getBoolean("invite_facebook", false));

        // a tap just before the screen closes opens nothing
        ActivityController<MainActivity> closing = start();
        closing.get().findViewById(R.id.textViewShare).performClick();
        // The activity is destroyed before the 200 ms delay runs, so the delayed open must find it
        // gone and start nothing.
        closing.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(next(closing.get()));
    }

    @Test
    public void anInstalledPromotedAppTappedWhileDisconnectedOpensOnceConnected() throws Exception {
        TestApp.awaitServers();
        TestApp.installLaunchable("com.example.mail", "Mail");
        TestApp.remoteConfig("{\"home_apps.json\":{\"apps\":[{\"name\":\"Mail\",\"package_name\":\"com.example.mail\"}]}}");
        MainActivity activity = launch();
        android.widget.GridView grid = (android.widget.GridView) activity.findViewById(R.id.my_app_grid);
        View cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.app_icon_layout);
        // The cell needs bounds for the touch at (10, 10) to land inside it, and down followed by
        // up makes the tap.
        cell.layout(0, 0, 50, 50);
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Tapped while disconnected, the app is only remembered as pending and a connect begins.
        assertEquals("com.example.mail", AppState.pendingPackage);
        awaitStatus(activity, "Connected");
        // Drains the connected page so that after 500 ms the next intent is the launch of the
        // pending app, which also clears it.
        next(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("com.example.mail", next(activity).getComponent().getPackageName());
        assertNull(AppState.pendingPackage);
    }
}
