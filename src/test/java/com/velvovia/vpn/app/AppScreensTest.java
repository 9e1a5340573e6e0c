/*
 * Robolectric tests for the About, VPN consent, charging-boost and promo-grid screens. Each drives
 * an activity or adapter and checks the intents, toasts and dialogs it produces. They rely on
 * TestApp for the running API server and a reset state. After clicks whose effects are posted,
 * they idle the main looper by hand.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;

import com.infvpn.pro.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.TestApp;
import com.velvovia.vpn.adapter.PromoAdapter;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.listener.PromoClickListener;
import com.velvovia.vpn.model.AdItem;
import com.velvovia.vpn.model.SpecialAppItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Test
    public void aboutChecksForUpdatesOpensThePolicyAndTheSixthTapOpensTheHiddenDialog() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.textViewCurrentVersion)).getText().toString());

        // The first click finds no update file in the files dir and shows the up-to-date toast.
        activity.findViewById(R.id.textViewVersion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You have the newest version.", ShadowToast.getTextOfLatestToast());
        // A version_code of 2 is taken as newer than the installed build, so the next click opens
        // the store listing instead of a toast. The check therefore reads the file on every click.
        Files.write(new File(activity.getFilesDir(), "umeng_update.json").toPath(), "{\"version_code\": 2}".getBytes());
        activity.findViewById(R.id.textViewVersion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.infvpn.pro.free", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.textViewPrivacyPolicy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Five taps on the icon must show no dialog and the sixth opens the hidden one, so the tap
        // count starts at zero for a new activity.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.imageViewAppIcon).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.imageViewAppIcon).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void authorityConnectsWithConsentOnlyAndAlwaysCloses() throws Exception {
        TestApp.awaitServers();
        // A non-null prepare result means consent is still needed, so setup starts that intent for
        // a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        ActivityController<AuthorityActivity> refused = Robolectric.buildActivity(AuthorityActivity.class).setup();
        Intent request = shadowOf(refused.get()).getNextStartedActivityForResult().intent;
        // Cancelling the consent request must finish the activity without connecting.
        shadowOf(refused.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(refused.get().isFinishing());
        assertFalse(VpnManager.getInstance().isConnected());

        ActivityController<AuthorityActivity> granted = Robolectric.buildActivity(AuthorityActivity.class).setup();
        // Cleared before the OK result is delivered, matching the state after the user has granted
        // consent.
        ShadowVpnService.setPrepareResult(null);
        request = shadowOf(granted.get()).getNextStartedActivityForResult().intent;
        shadowOf(granted.get()).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(granted.get().isFinishing());
        // Connecting is asynchronous, so await polls. The disconnect afterwards makes the next
        // case start from a disconnected state.
        TestApp.await(() -> VpnManager.getInstance().isConnected());
        VpnManager.getInstance().disconnect();

        // With a chosen server and consent already given, setup starts no consent request and
        // connects straight to that node. That node is the US entry from TestApp's list.
        AppState.currentServer = VpnManager.getInstance().getFreeNodes(false).get(0);
        ActivityController<AuthorityActivity> given = Robolectric.buildActivity(AuthorityActivity.class).setup();
        assertNull(shadowOf(given.get()).getNextStartedActivityForResult());
        assertTrue(given.get().isFinishing());
        TestApp.await(() -> VpnManager.getInstance().isConnected());
        assertEquals("US", VpnManager.getInstance().getConnectedNode().getCountry());
    }

    @Test
    public void boostChargeShowsItsDialogAndClosesOnDismissOrUnplugAndStartsOnPlugIn() throws Exception {
        // The power-connected broadcast is expected to start the boost activity from the
        // application context.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BoostChargeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        BoostChargeActivity activity = Robolectric.setupActivity(BoostChargeActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dismissing the dialog must finish the activity; idling the looper first runs the posted
        // dismiss handling.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(BoostChargeActivity.class);
        // A second instance checks that unplugging also closes the screen.
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promoGridShowsInstalledAndCachedIconsAndTheAdWall() throws Exception {
        Activity activity = Robolectric.setupActivity(FaqActivity.class);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // An installed package with an icon plays the already-installed cell, which keeps its
        // uninstall marker invisible.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        shadowOf(activity.getPackageManager()).setApplicationIcon(installed.packageName, new android.graphics.drawable.ColorDrawable());
        AdItem app = new AdItem();
        app.packageName = installed.packageName;
        AdItem promo = new AdItem();
        promo.name = "Promo";
        promo.packageName = "com.example.promo";
        promo.iconUrl = "http://127.0.0.1:8086/icon.png";
        // A 4 by 4 PNG is saved under the promo icon URL so the image loader shows it from the
        // disk cache without fetching it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        ImageLoader.getInstance().getDiskCache().save(promo.iconUrl, new ByteArrayInputStream(png.toByteArray()), null);
        SpecialAppItem wall = new SpecialAppItem();
        wall.name = "More";
        // The campaigns file supplies the ad wall's single entry, Game, which is read when the
        // wall cell is clicked.
        Files.write(new File(activity.getFilesDir(), "mobvista_campaigns.json").toPath(),
                "{\"campaigns\":[{\"app_name\":\"Game\",\"ad_call\":\"http://127.0.0.1/game\"}]}".getBytes());

        final List<AdItem> clicked = new ArrayList<>();
        // The listener records each clicked item so the test can check both which item fired and
        // how many times.
        PromoAdapter adapter = new PromoAdapter(activity, Arrays.asList(app, promo, wall), new PromoClickListener() {
            @Override
            public void onItemClick(AdItem item) {
                clicked.add(item);
            }
        });
        GridView grid = new GridView(activity);
        View appCell = adapter.getView(0, null, grid);
        assertEquals(View.INVISIBLE, appCell.findViewById(R.id.icon_uninstall).getVisibility());
        View promoCell = adapter.getView(1, null, grid);
        assertEquals(View.VISIBLE, promoCell.findViewById(R.id.icon_uninstall).getVisibility());
        assertNotNull(((android.widget.ImageView) promoCell.findViewById(R.id.app_icon_imageview)).getDrawable());
        View layout = promoCell.findViewById(R.id.app_icon_layout);
        // Giving the layout 50 by 50 bounds lets a touch at (10,10) land inside it. The DOWN then
        // UP pair forms the tap the cell handles.
        layout.layout(0, 0, 50, 50);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(Arrays.asList(promo), clicked);
        // the ad wall bound into that recycled cell no longer opens the promo
        adapter.getView(2, promoCell, grid);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The list still holds one promo, so rebinding the cell to position 2 replaced its click
        // target.
        assertEquals(Arrays.asList(promo), clicked);

        View wallCell = adapter.getView(2, null, grid);
        // The wall cell opens an AlertDialog listing the campaigns, with Game as its first item.
        wallCell.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Game", ((android.app.AlertDialog) dialog).getListView().getAdapter().getItem(0));
    }
}
