/*
 * Runs VpnDiagnoseActivity in Robolectric against the local stub API to check its speed test and
 * its site scan. runQuickTest starts a test and pumps the main looper while sleeping briefly in
 * real time, so that network work on other threads can finish; it returns the start button, whose
 * label tracks the test state (Cancel while running, Quick test or Advanced test when idle).
 * configureWithPromo points the speed test at the stub's download address and sets a promoted app,
 * which makes the Advanced test offer appear after a quick test. The site scan check reads rows
 * from the first child of the scanning layout.
 */
package com.velvovia.vpn.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.TestApp;
import com.velvovia.vpn.ad.platform.VpnAdActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts a quick test and waits until its result shows. */
    private static View runQuickTest(VpnDiagnoseActivity activity) throws Exception {
        View start = activity.findViewById(R.id.tv_start_speed_test);
        start.performClick();
        // The button turns into Cancel as soon as the test starts.
        assertEquals("Cancel", ((TextView) start).getText().toString());
        // At most 200 rounds of 250 ms looper time, about 50 s simulated, plus 10 ms real sleep
        // each to let the download thread progress; it stops once the average speed shows.
        for (int i = 0; i < 200 && activity.findViewById(R.id.tv_avg_speed).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        return start;
    }

    private static void configureWithPromo() throws Exception {
        TestApp.awaitServers();
        TestApp.loadInterstitial();
        TestApp.remoteConfig("{\"app_config.json\":{\"speedtest_url\":\"http://127.0.0.1:8086/speedtest\"},"
                + "\"vpn_ad.json\":{\"package_name\":\"com.example.promo\",\"app_name\":\"Promo App\"}}");
    }

    @Test
    public void quickTestMeasuresRecordsAndOffersTheAdvancedTestAndCancelStops() throws Exception {
        configureWithPromo();
        VpnDiagnoseActivity activity = Robolectric.setupActivity(VpnDiagnoseActivity.class);
        View start = runQuickTest(activity);
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_avg_speed).endsWith("/s"));
        // The result is rated into one of these four speed labels.
        assertTrue(Arrays.asList("Turbo", "Fast", "Normal", "Slow").contains(text(activity.getWindow().getDecorView(), R.id.tv_speed_result_desc)));
        File results = new File(activity.getFilesDir(), "speedtest_result.dat");
        TestApp.await(() -> results.length() > 0);
        // One quick test stores one record in the JSON array of speedtest_result.dat.
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(results.toPath()))).length());
        // the next visit sends it to the address of the bundled config
        TestApp.remoteConfig("{}");
        Robolectric.setupActivity(VpnDiagnoseActivity.class);
        TestApp.await(() -> Files.exists(TestApp.api().resolve("test_records.txt")));
        TestApp.await(() -> "[]".equals(new String(Files.readAllBytes(results.toPath()))));

        assertEquals("Advanced test", ((TextView) start).getText().toString());
        start.performClick();
        // With a promoted app configured, the Advanced test button opens the ad screen through the
        // application context.
        assertEquals(VpnAdActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        start.performClick();
        start.performClick();
        assertEquals("Quick test", ((TextView) start).getText().toString());
    }

    @Test
    public void theAdvancedTestGoneWithItsPromoWhileAwayGivesBackTheQuickTest() throws Exception {
        configureWithPromo();
        ActivityController<VpnDiagnoseActivity> controller = Robolectric.buildActivity(VpnDiagnoseActivity.class).setup();
        TextView start = (TextView) runQuickTest(controller.get());
        assertEquals("Advanced test", start.getText().toString());
        TestApp.remoteConfig("{}");
        // Removing the promo while the screen is stopped must reset the offer on return, so the
        // next click runs a quick test again, shown by Cancel, and the last click stops it.
        controller.pause().stop().restart().start().resume();
        assertEquals("Quick test", start.getText().toString());
        start.performClick();
        assertEquals("Cancel", start.getText().toString());
        start.performClick();
    }

    @Test
    public void aTestWithoutProgressFailsWithTheErrorToast() throws Exception {
        // The socket is bound but never accepts or answers, so the download makes no progress;
        // five simulated seconds are expected to end the test with the no-network toast and
        // restore the button.
        try (ServerSocket silent = new ServerSocket(0)) {
            TestApp.awaitServers();
            TestApp.remoteConfig("{\"app_config.json\":{\"speedtest_url\":\"http://127.0.0.1:" + silent.getLocalPort() + "/\"}}");
            VpnDiagnoseActivity activity = Robolectric.setupActivity(VpnDiagnoseActivity.class);
            activity.findViewById(R.id.tv_start_speed_test).performClick();
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
            assertEquals("Quick test", text(activity.getWindow().getDecorView(), R.id.tv_start_speed_test));
        }
    }

    @Test
    public void siteScanShowsTheBrowserNotSecuredAndUnreachableSitesBlocked() throws Exception {
        VpnDiagnoseActivity activity = Robolectric.setupActivity(VpnDiagnoseActivity.class);
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layoutScanning)).getChildAt(0);
        // Before the scan finishes, the browser row reads Not secured and the second row Blocked.
        assertEquals("Not secured", text(list.getChildAt(0), R.id.tv_status));
        assertEquals("Blocked", text(list.getChildAt(1), R.id.tv_status));
        // Six simulated seconds and a short real sleep let the reachability checks finish and post
        // their results before the rows are read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Youtube", text(list.getChildAt(1), R.id.website_name));
        assertEquals("Blocked", text(list.getChildAt(3), R.id.tv_status));
        assertEquals("Not secured", text(list.getChildAt(0), R.id.tv_status));
    }
}
