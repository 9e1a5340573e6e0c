/*
 * Robolectric tests of the list screens: FAQ, server choice, per-app routing and quests. content
 * returns the first child of the activity's content frame, which these screens use as their list.
 * row binds a fresh row view for a position without recycling. Prefs and static state written by
 * one step, such as the checked country and current node, are read by later steps of the same
 * test.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.TcpForwardServer.ForwardStrategy;
import co.mellevel.lib.stat.StatTracker;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.TestApp;
import com.velvovia.vpn.adapter.FaqAdapter;
import com.velvovia.vpn.data.AppState;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    static View content(android.app.Activity activity) {
        return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View row(ListView listView, int position) {
        return listView.getAdapter().getView(position, null, listView);
    }

    @Test
    public void faqShowsTheBundledQuestionsAndExpandsToTheAnswer() throws Exception {
        TestApp.awaitServers();
        FaqActivity activity = Robolectric.setupActivity(FaqActivity.class);
        ExpandableListView listView = (ExpandableListView) content(activity);
        // With no faq key in the remote config, the four bundled groups are shown.
        assertEquals(4, listView.getExpandableListAdapter().getGroupCount());
        listView.expandGroup(0);
        View answer = listView.getExpandableListAdapter().getChildView(0, 0, true, null, listView);
        assertTrue(((TextView) answer.findViewById(R.id.faq_answer_textview)).getText().toString().startsWith("Tap the button"));
    }

    @Test
    public void faqPrefersTheRemoteQuestionsOfTheLocaleAndARemoteObjectWithoutTheListIsEmpty() throws Exception {
        TestApp.awaitServers();
        // The en entry wins over default for this locale, while a key absent from the remote
        // config gives an empty adapter.
        Files.write(TestApp.api().resolve("config.json"), ("{\"faq\":{\"en\":{\"faq\":[{\"Q\":\"Remote?\",\"A\":\"Yes\"}]},"
                + "\"default\":{\"faq\":[]}}}").getBytes());
        StatTracker.loadRemoteConfig("http://127.0.0.1:8086/config");
        FaqAdapter adapter = new FaqAdapter(RuntimeEnvironment.getApplication(), "faq");
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Remote?", adapter.getGroup(0));
        assertEquals(0, new FaqAdapter(RuntimeEnvironment.getApplication(), "other").getGroupCount());
    }

    @Test
    public void serverListChoosesAndHighlightsANodeAndLabelsVipRows() throws Exception {
        TestApp.awaitServers();
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
        ListView listView = (ListView) content(controller.get());
        // the fastest row, then US:ny, and a placeholder for JP:tokyo, which has no free server
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Fastest server", ((TextView) row(listView, 0).findViewById(R.id.textViewServer)).getText().toString());
        // Background 0xFFE0E0E0 marks the chosen row; with no saved choice, the fastest row has
        // it.
        assertEquals(0xFFE0E0E0, ((ColorDrawable) row(listView, 0).getBackground()).getColor());

        // Tapping the US:ny row saves the country, sets the current node and closes the list.
        listView.performItemClick(row(listView, 1), 1, 0);
        assertTrue(controller.get().isFinishing());
        assertEquals("US", AppContext.getPrefs().getString("checked_country", null));
        assertEquals("ny", AppState.currentNode.getArea());

        // a new start connects to the saved choice
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("ny", AppState.currentNode.getArea());
        // Clearing the node makes the new list fall back to the saved choice, so row 1 is marked
        // and the fastest row is not.
        AppState.currentNode = null;
        NetworkActivity again = Robolectric.setupActivity(NetworkActivity.class);
        listView = (ListView) content(again);
        assertEquals(0xFFE0E0E0, ((ColorDrawable) row(listView, 1).getBackground()).getColor());
        assertFalse(row(listView, 0).getBackground() instanceof ColorDrawable);

        // After an options item with no id is handled, row 1 gets a "VIP " prefix, with one color
        // span over its first three characters.
        again.onOptionsItemSelected(new RoboMenuItem());
        CharSequence vipLabel = ((TextView) row(listView, 1).findViewById(R.id.textViewServer)).getText();
        assertTrue(vipLabel.toString().startsWith("VIP "));
        assertEquals(1, ((Spanned) vipLabel).getSpans(0, 3, ForegroundColorSpan.class).length);
        // a free user's VIP row opens the free-VIP page and keeps the choice
        listView.performItemClick(row(listView, 1), 1, 0);
        assertEquals(VipActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The tap must not store checked_vip, so the default true would show through and fail.
        assertFalse(AppContext.getPrefs().getBoolean("checked_vip", true));
    }

    @Test
    public void appRoutingStoresForwardOrDirectThroughTheWarningDialog() throws Exception {
        // The only installed launchable app is row 0, and it starts routed through the tunnel.
        TestApp.installLaunchable("com.example.mail", "Mail");

        ForwardConnectAppActivity activity = Robolectric.setupActivity(ForwardConnectAppActivity.class);
        ListView listView = (ListView) content(activity);
        View row = row(listView, 0);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.app_name_textview)).getText().toString());
        SwitchCompat toggle = (SwitchCompat) row.findViewById(R.id.status_switch);
        assertTrue(toggle.isChecked());

        // Turning the switch off opens a warning, and the positive button sets the app to direct.
        toggle.setChecked(false);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ForwardStrategy.DIRECT, ForwardStrategyManager.getInstance().findStrategy("com.example.mail"));

        // Turning the switch back on sets forward at once, with no dialog.
        toggle.setChecked(true);
        assertSame(ForwardStrategy.FORWARD, ForwardStrategyManager.getInstance().findStrategy("com.example.mail"));
        // a dialog closed with back leaves the switch on, as the app is still routed
        toggle.setChecked(false);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        // Ticking the dialog's box and pressing negative keeps forward. The next switch-off then
        // opens no new dialog and goes direct at once.
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(true);
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        assertSame(ForwardStrategy.FORWARD, ForwardStrategyManager.getInstance().findStrategy("com.example.mail"));

        toggle.setChecked(false);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertSame(ForwardStrategy.DIRECT, ForwardStrategyManager.getInstance().findStrategy("com.example.mail"));
    }

    @Test
    public void questRowsComeFromConfigAndATapDoesTheQuest() throws Exception {
        QuestActivity activity = Robolectric.setupActivity(QuestActivity.class);
        ListView listView = (ListView) content(activity);
        // Three quest rows come from config; the first is the rate quest, worth +100 MB.
        assertEquals(3, listView.getAdapter().getCount());
        View rate = row(listView, 0);
        assertEquals("Rate us", ((TextView) rate.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("+100 MB", ((TextView) rate.findViewById(R.id.textViewTraffic)).getText().toString());
        // the rate/share and like rows load these two by number
        assertEquals("ic_quest_rate", activity.getResources().getResourceEntryName(2130837780));
        assertNotNull(activity.getResources().openRawResource(2130837844));

        // The rate row opens the store listing, and the third row opens the page URL.
        listView.performItemClick(rate, 0, 0);
        assertEquals("market://details?id=com.infvpn.pro.free",
                shadowOf(activity).getNextStartedActivity().getDataString());
        listView.performItemClick(row(listView, 2), 2, 0);
        assertEquals("https://www.facebook.com/freevpn", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
