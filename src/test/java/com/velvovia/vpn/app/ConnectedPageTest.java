/*
 * Robolectric tests of the page shown after connecting: its promo card, rating stars, native ad
 * and interstitial flow. setUp waits for the server list and makes the first free node the current
 * server. openConnected builds the activity, then runs 500 ms of main-looper time so delayed work
 * happens before the assertions. Remote config and cached images change between steps, so each
 * step depends on what the previous one left.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VpnData;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.TestApp;
import com.velvovia.vpn.ad.AdHelper;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.NativeAdPool;
import com.velvovia.vpn.ad.platform.VpnAdActivity;
import com.velvovia.vpn.data.AppState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectedPageTest {

    @Before
    public void setUp() throws Exception {
        // The first free node is the US server, which gives the page a current server to show.
        TestApp.awaitServers();
        AppState.currentServer = VpnManager.getInstance().getFreeNodes(false).get(0);
    }

    static ConnectedActivity openConnected() {
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        // idleFor advances the looper clock, running callbacks posted with delays of up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    @Test
    public void promoCardShowsOnceItsImageIsCachedAndOpensItsUrlOrTheInviteWithTheReferral() throws Exception {
        // Paused, the loader caches no image before both cards are bound.
        ImageLoader.getInstance().pause();
        // With no background image cached, the card's message stays empty and the flag falls back
        // to the default drawable.
        ConnectedActivity activity = openConnected();
        assertEquals(R.drawable.flag_default, shadowOf(((ImageView) activity.findViewById(R.id.imageViewFlag)).getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) activity.findViewById(R.id.textViewPromoMessage)).getText().toString());
        ImageLoader.getInstance().resume();

        // A one-byte entry under the background's key is enough for the card to count its image as
        // cached and show the default message.
        ImageLoader.getInstance().getDiskCache().save("assets://promo_bg.png", new ByteArrayInputStream(new byte[]{1}), null);
        activity = openConnected();
        assertEquals("Like our page for news and free VIP days", ((TextView) activity.findViewById(R.id.textViewPromoMessage)).getText().toString());
        // The click opens the page URL, sets like_facebook in prefs and closes the page.
        activity.findViewById(R.id.textViewPromo).performClick();
        assertEquals("https://www.facebook.com/freevpn", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppContext.getPrefs().getBoolean("like_facebook", false));
        assertTrue(activity.isFinishing());

        // Installing this package and switching the config to an invite card turns the click into
        // a share intent. Its text is the card URL with the user id appended as the referral.
        android.content.pm.PackageInfo facebook = new android.content.pm.PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        TestApp.remoteConfig("{\"connected_promo_card.json\":{\"version\":\"v1\",\"name\":\"facebook_invite\","
                + "\"bg\":\"assets://promo_bg.png\",\"url\":\"https://invite.example/vpn\",\"action\":\"Invite\"}}");
        activity = openConnected();
        activity.findViewById(R.id.textViewPromo).performClick();
        assertEquals("https://invite.example/vpn?referral=" + VpnData.user.userId,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingStarsFillAndResetAndTheRatingDecidesBetweenFeedbackAndTheStore() throws Exception {
        // A connect count of 3 together with show_rate_hint enabled brings up the rating row.
        AppContext.getPrefs().edit().putInt("connected_count", 3).apply();
        TestApp.remoteConfig("{\"app_config.json\":{\"show_rate_hint\":true}}");
        ConnectedActivity activity = openConnected();
        ImageView star5 = (ImageView) activity.findViewById(R.id.imageViewStar5);
        // Polls up to 20 steps of 50 ms for the fifth star to fill during its animation; two more
        // seconds must then reset it to empty.
        for (int i = 0; i < 20 && shadowOf(star5.getDrawable()).getCreatedFromResId() != R.drawable.ic_start_1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(R.drawable.ic_start_1, shadowOf(star5.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(R.drawable.ic_start_0, shadowOf(star5.getDrawable()).getCreatedFromResId());

        // Two stars show the rate button, and the third star then shows ic_start_2. Rating that
        // low sends a SENDTO feedback intent and stores 6 in rating_hide.
        activity.findViewById(R.id.imageViewStar2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewRate).getVisibility());
        assertEquals(R.drawable.ic_start_2, shadowOf(((ImageView) activity.findViewById(R.id.imageViewStar3)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.textViewRate).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(6, AppContext.getPrefs().getInt("rating_hide", 0));

        // Five stars open the store listing and set rating_client. After two more seconds the rate
        // hint starts from the application context.
        activity.findViewById(R.id.imageViewStar5).performClick();
        assertEquals("market://details?id=com.infvpn.pro.free", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppContext.getPrefs().getBoolean("rating_client", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(RateHintActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPooledNativeAdShowsForANonVipUser() throws Exception {
        // The campaigns file gives the native ad pool one ad. The page binds its title and opens
        // its ad_call when install is tapped.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mobvista_campaigns.json").toPath(),
                "{\"campaigns\":[{\"app_name\":\"Game\",\"ad_call\":\"http://127.0.0.1/game\"}]}".getBytes());
        AdHelper.load(RuntimeEnvironment.getApplication());
        TestApp.await(() -> NativeAdPool.getAd() != null);
        ConnectedActivity activity = openConnected();
        assertEquals("Game", ((TextView) activity.findViewById(R.id.large_ad_title)).getText().toString());
        activity.findViewById(R.id.layoutInstall).performClick();
        assertEquals("http://127.0.0.1/game", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void interstitialShowsThroughAdActivityAndBackOnTheConnectedPageShowsTheExitAd() throws Exception {
        // Before any interstitial has loaded, showAd reports that nothing was shown.
        assertFalse(AdManager.showAd("connected"));
        TestApp.loadInterstitial();
        ConnectedActivity activity = openConnected();
        // With an ad loaded, back starts AdActivity instead of finishing the page.
        activity.onBackPressed();
        Intent adIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), adIntent.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // AdActivity launches the full-screen promo. A pause and resume then make it finish, and
        // the page behind it finishes too.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup();
        Intent fullScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VpnAdActivity.class.getName(), fullScreen.getComponent().getClassName());
        ad.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.get().isFinishing());
        // assertNotNull passes only when getPendingAd returns null, so this checks that the
        // pending ad was cleared.
        assertNotNull(AdManager.getPendingAd() == null ? "dismissed" : null);
        assertTrue(activity.isFinishing());

        VpnAdActivity promo = Robolectric.buildActivity(VpnAdActivity.class, fullScreen).setup().get();
        // Refreshing ads after setup must leave the already bound name in place.
        AdManager.refreshAds();
        assertEquals("Promo App", ((TextView) promo.findViewById(R.id.app_name_textview)).getText().toString());
        // The remaining-bytes line ends with the account's 1000 B written by TestApp.
        assertTrue(((TextView) promo.findViewById(R.id.remain_bytes_textview)).getText().toString().endsWith("1000 B"));
        // Install starts request code 1 on the downloaded package under files/vpn_ad, and an OK
        // result deletes that file.
        promo.findViewById(R.id.instanll_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult install = shadowOf(promo).getNextStartedActivityForResult();
        assertEquals(1, install.requestCode);
        assertEquals(new File(promo.getFilesDir(), "vpn_ad/com.example.promo.apk").getPath(), install.intent.getData().getPath());
        shadowOf(promo).receiveResult(install.intent, android.app.Activity.RESULT_OK, null);
        assertFalse(new File(install.intent.getData().getPath()).exists());

        // With network country DE and a config listing DE, a new promo shows its background image;
        // an empty config makes a new promo finish at once.
        shadowOf((android.telephony.TelephonyManager) promo.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso("de");
        TestApp.remoteConfig("{\"vpn_ad_country_V_2.8.4\":[\"DE\"],\"vpn_ad.json\":{\"package_name\":\"com.example.promo\"}}");
        assertNotNull(Robolectric.buildActivity(VpnAdActivity.class).setup().get().findViewById(R.id.background_imageview));
        // The promo built before the country config has no background view.
        assertNull(promo.findViewById(R.id.background_imageview));
        TestApp.remoteConfig("{}");
        assertTrue(Robolectric.buildActivity(VpnAdActivity.class).setup().get().isFinishing());
    }
}
