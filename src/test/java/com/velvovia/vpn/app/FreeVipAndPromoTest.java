/*
 * Robolectric tests of the free-VIP page and the home grid's promoted apps. campaigns writes the
 * campaign file with one ad and can add an image URL as an extra JSON field; the page is then
 * refreshed to pick it up. The tests follow an ad click through to the package-added broadcast and
 * the VIP time it grants. They also follow promo and rate taps in the grid to the intents and the
 * click record they leave.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import co.mellevel.lib.utils.VipUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.TestApp;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeVipAndPromoTest {

    /**
     * image is spliced into the object as raw JSON text, so it must be empty or start with a
     * comma.
     */
    private static void campaigns(String image) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mobvista_campaigns.json").toPath(),
                ("{\"campaigns\":[{\"app_name\":\"Game\",\"app_desc\":\"Fun\",\"rating\":4" + image
                        + ",\"ad_call\":\"http://127.0.0.1/game\",\"package_name\":\"com.example.game\"}]}").getBytes());
    }

    @Test
    public void freeVipBindsTheAdAndItsClickEarnsTwoVipDaysWhenTheAppIsInstalled() throws Exception {
        TestApp.awaitServers();
        VipActivity activity = Robolectric.setupActivity(VipActivity.class);
        // Eleven seconds of looper time with no campaigns file lets loading give up, leaving the
        // refresh button visible and the ad container hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewRefresh).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_container).getVisibility());

        campaigns("");
        activity.findViewById(R.id.imageViewRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An ad without an image binds the small layout. Adding image_url switches to the large
        // layout and hides the small one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.small_ad_layout).getVisibility());
        assertEquals("Game", ((TextView) activity.findViewById(R.id.small_ad_title)).getText().toString());

        campaigns(",\"image_url\":\"http://127.0.0.1/game.png\"");
        activity.findViewById(R.id.imageViewRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.large_ad_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.small_ad_layout).getVisibility());

        // The click opens ad_call and sets the shown flag in prefs.
        activity.findViewById(R.id.ad_layout).performClick();
        assertEquals("http://127.0.0.1/game", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(AppContext.getPrefs().getBoolean("ad_shown_mobvista", false));
        Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // The receiver must be registered for package-added intents, which is checked through the
        // package manager before it is called directly.
        assertEquals(DuappsAdBroadcastReceiver.class.getName(), activity.getPackageManager()
                .queryBroadcastReceivers(installed, 0).get(0).activityInfo.name);
        new DuappsAdBroadcastReceiver().onReceive(activity, installed);
        // The install grants VIP, checked as two days (172800 s) of remaining time within 5 s.
        TestApp.await(VipUtils::isVip);
        assertEquals(2 * 24 * 3600, VpnData.user.getRemainTime(), 5);
        // the API keeps them, so the next start's refresh does too
        assertTrue(VpnUtils.refreshUserAccount(VpnData.user, "http://127.0.0.1:8086/account/refresh"));
        assertEquals(2 * 24 * 3600, VpnData.user.getRemainTime(), 5);

        assertTrue(VipUtils.isVip());
        // For a user who is already VIP, the page's content view is hidden.
        VipActivity vip = Robolectric.setupActivity(VipActivity.class);
        assertEquals(View.GONE, ((android.view.ViewGroup) vip.findViewById(android.R.id.content)).getChildAt(0).getVisibility());
    }

    @Test
    public void promotedAppOpensItsUrlRecordsTheFirstClickLoadsItsIconAndRateOpensTheStore() throws Exception {
        TestApp.awaitServers();
        // One promoted app is configured; the grid then holds three cells, with the promo first
        // and the rate cell second.
        TestApp.remoteConfig("{\"home_apps.json\":{\"apps\":[{\"name\":\"Promo\",\"package_name\":\"com.example.promo\","
                + "\"icon_url\":\"assets://promo_bg.png\",\"click_url\":\"http://127.0.0.1/promo\"}]}}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.my_app_grid);
        assertEquals(3, grid.getAdapter().getCount());
        View promo = grid.getAdapter().getView(0, null, grid).findViewById(R.id.app_icon_layout);
        promo.layout(0, 0, 50, 50);
        promo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        promo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("http://127.0.0.1/promo", shadowOf(activity).getNextStartedActivity().getDataString());
        // The first click time is stored per package in clicked_app.json, and the later rate click
        // must leave it unchanged.
        long first = new JSONObject(new String(Files.readAllBytes(new File(AppContext.getFilePath("clicked_app.json")).toPath())))
                .getLong("com.example.promo");
        // Icon loading ends in an ICON_LOADED broadcast, awaited among the application's sent
        // broadcasts.
        TestApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.velvovia.vpn.data.VpnAppPromo.ICON_LOADED".equals(i.getAction())));

        View rate = grid.getAdapter().getView(1, null, grid).findViewById(R.id.app_icon_layout);
        rate.layout(0, 0, 50, 50);
        rate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        rate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("market://details?id=com.infvpn.pro.free", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(first, new JSONObject(new String(Files.readAllBytes(new File(AppContext.getFilePath("clicked_app.json")).toPath())))
                .getLong("com.example.promo"));
    }
}
