/*
 * Robolectric tests that drive the VpnManager singleton end to end, against reply files written
 * into the directory TestApp.api() returns and against local sockets that play the VPN servers.
 * Each test writes servers.json and starts the manager through start(), which waits for the
 * listener's 'ready' event. It then checks the recorded events, the written client profile and the
 * shared VpnData state. setUp resets the singleton and the VpnData statics so tests do not see
 * each other's state.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.model.UserAccount;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.TestApp;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener events as short strings, in arrival order; tests compare them as whole lists, so an
     * extra or missing callback fails.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Sockets kept open during a test and closed in tearDown.
     */
    private final List<ServerSocket> remotes = new ArrayList<>();
    private Path data;

    /**
     * onStatsUpdated records nothing, so traffic updates never enter the compared lists.
     * onConnectFailed and onSwitchNode both return true, and in the tests below a 'failed' event
     * is followed by a switch to the next node.
     */
    private final VpnListener listener = new VpnListener() {
        public void onReady() { events.add("ready"); }
        public void onPrepare(Intent intent) { events.add("prepare"); }
        public void onConnecting(VpnNode node) { events.add("connecting " + node.getCountry()); }
        public void onConnected(VpnNode node) { events.add("connected " + node.getCountry()); }
        public void onStatsUpdated(long txBytes, long rxBytes) { }
        public void onDisconnected(VpnNode node) { events.add("disconnected"); }
        public void onError(int error, String message) { events.add("error"); }
        public boolean onConnectFailed(int error, String message) { events.add("failed"); return true; }
        public boolean onSwitchNode(VpnNode next) { events.add("switch " + next.getCountry()); return true; }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the private static singleton by reflection so each test builds a fresh manager.
        Field instance = VpnManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VpnData.user = null;
        VpnData.servers = new ArrayList<>();
        data = TestApp.api();
        // The account reply grants 1000 bytes and 3600 seconds, the figures the tests later check.
        Files.writeString(data.resolve("account.json"), "{\"remain_bytes\": 1000, \"remain_time\": 3600}");
        Files.writeString(data.resolve("config.json"), "{}");
        StatTracker.init(context);
        // A null prepare result stands for consent already given, so connect goes ahead without a
        // 'prepare' event.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        for (ServerSocket socket : remotes) {
            socket.close();
        }
    }

    /**
     * Keeps the socket open, so connections to its port succeed until tearDown or an explicit
     * close.
     */
    private int listeningPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        remotes.add(socket);
        return socket.getLocalPort();
    }

    /**
     * Takes a free port and closes it at once, leaving a port that most likely refuses
     * connections.
     */
    private int refusingPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private int hosts;

    /** Each server gets its own loopback address, as servers have their own hosts. */
    private String server(String country, String area, boolean vip, int score, int port) {
        // Every server gets one 'default' tcp config on the given port and priority 1.
        return "{\"host\":\"127.0.0." + ++hosts + "\",\"country\":\"" + country + "\",\"area\":\"" + area + "\",\"vip\":" + vip
                + ",\"score\":" + score + ",\"priority\":1,\"configs\":[{\"type\":\"default\",\"port\":" + port
                + ",\"proto\":\"tcp\"}]}";
    }

    /**
     * The listener is registered before init, so it records the events from init on.
     */
    private VpnManager start(String... servers) throws Exception {
        Files.writeString(data.resolve("servers.json"), "{\"servers\":[" + String.join(",", servers) + "]}");
        VpnManager manager = VpnManager.getInstance();
        manager.addListener(listener);
        manager.init(context);
        await(() -> events.toString(), () -> events.contains("ready"));
        return manager;
    }

    /**
     * Idles the main looper and sleeps 20 ms up to 500 times, about ten seconds; on timeout the
     * assertion prints the state as its message.
     */
    private static void await(Callable<String> state, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(state.call(), condition.call());
    }

    /**
     * Reads the client.conf profile that a connect writes into the cache directory.
     */
    private String profile() throws Exception {
        return FileUtils.readString(new File(context.getCacheDir(), "client.conf").getPath(), "UTF-8");
    }

    @Test
    public void firstStartFetchesAccountAndServersAndSecondStartReadsTheCache() throws Exception {
        // The first start fetches the account and servers; the remaining time matches the 3600
        // seconds in account.json, give or take five.
        VpnManager manager = start(server("us", "ny", false, 80, 1), server("jp", "tokyo", true, 90, 2));
        assertTrue(manager.hasServers());
        int uid = VpnData.user.uid;
        assertEquals(3600, manager.getRemainTime(), 5);
        assertTrue(new File(VpnUtils.getFilePath(context, "country.json")).exists());

        // Clearing the statics and rerunning setUp acts as a fresh launch; the second start writes
        // an empty server list, so the uid and both servers must come from the cache.
        VpnData.user = null;
        VpnData.servers = new ArrayList<>();
        events.clear();
        setUp();
        start();
        assertEquals(uid, VpnData.user.uid);
        assertEquals(2, VpnData.servers.size());
    }

    @Test
    public void connectAsksConsentThenConnectsToTheBestFreeNodeAndDisconnects() throws Exception {
        // Only the US node listens; the DE and JP nodes refuse.
        int port = listeningPort();
        VpnManager manager = start(server("de", "berlin", false, 50, refusingPort()),
                server("us", "ny", false, 80, port), server("jp", "tokyo", true, 90, refusingPort()));
        // With zero remaining time the account counts as free, which is why the VIP pick below
        // ends on a free node.
        VpnData.user.remainTime = 0;

        // A non-null prepare result means consent is still missing, so connect stops after the
        // 'prepare' event.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        manager.connect(null);
        assertEquals("prepare", events.get(events.size() - 1));
        ShadowVpnService.setPrepareResult(null);
        // a free user's VIP choice connects to the best free node
        manager.connect(manager.getVipNodes(false).get(0));
        await(() -> events.toString(), manager::isConnected);
        // US beats DE by score, 80 against 50, and the only 'prepare' comes from the first
        // connect.
        assertEquals(Arrays.asList("ready", "prepare", "connecting US", "connected US"), events);
        // US is the second server built, so its host is 127.0.0.2.
        assertTrue(profile().contains("remote 127.0.0.2 " + port + " tcp"));
        assertEquals("US", manager.getConnectedNode().getCountry());

        manager.disconnect();
        assertFalse(manager.isConnected());
        assertEquals("disconnected", events.get(events.size() - 1));
        // The status broadcasts recorded so far carry 8 and then 0 in their 'status' extra.
        List<Intent> statuses = shadowOf((Application) context).getBroadcastIntents();
        assertEquals(Arrays.asList(8, 0), Arrays.asList(statuses.get(0).getIntExtra("status", -1),
                statuses.get(1).getIntExtra("status", -1)));
    }

    @Test
    public void aRefusingNodeSwitchesToTheNextAndNoNodeLeftEndsDisconnected() throws Exception {
        // US is tried first for its higher score but refuses, so a failure and a switch to DE
        // follow.
        VpnManager manager = start(server("us", "ny", false, 80, refusingPort()),
                server("de", "berlin", false, 50, listeningPort()));
        VpnData.user.remainTime = 0;
        manager.connect(null);
        await(() -> events.toString(), manager::isConnected);
        assertEquals(Arrays.asList("ready", "connecting US", "failed", "switch DE", "connected DE"), events);

        manager.disconnect();
        // Closing the only listening socket, DE's, leaves every node refusing for the second
        // connect.
        remotes.get(0).close();
        events.clear();
        manager.connect(null);
        await(() -> events.toString(), () -> events.contains("disconnected"));
        // With no node left, the attempt ends in 'disconnected' instead of a further switch.
        assertEquals(Arrays.asList("connecting US", "failed", "switch DE", "failed", "disconnected"), events);
        // The error counter in default shared preferences stands at 3, one failure from the first
        // connect plus two from the second.
        assertEquals(3, android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("conn_vpn_error_count", 0), 0);
    }

    @Test
    public void refreshSetsTheAllowanceAndARefusedTokenLeavesTheAccountStale() throws Exception {
        start(server("us", "ny", false, 80, 1));
        UserAccount account = VpnData.user;
        // Zeroing the allowance first shows that the refresh, not the start, restores the 1000
        // bytes and 3600 seconds.
        account.setRemaining(0, 0);
        assertTrue(VpnUtils.refreshUserAccount(account, "http://127.0.0.1:8086/account/refresh"));
        assertEquals(1000, account.remainBytes);
        assertEquals(3600, VpnManager.getInstance().getRemainTime(), 5);

        // An account with the right uid but another token fails to refresh, is marked stale and
        // keeps zero remaining time.
        UserAccount stranger = VpnUtils.parseUserAccount(new JSONObject(
                "{\"uid\":" + account.uid + ",\"token\":\"forged\",\"activated_at\":\"now\"}"));
        assertFalse(VpnUtils.refreshUserAccount(stranger, "http://127.0.0.1:8086/account/refresh"));
        assertTrue(stranger.stale);
        assertEquals(0, stranger.remainTime);
    }

    @Test
    public void nodeListsHoldOneNodePerAreaAndAPlaceholderForAnAreaWithoutServers() throws Exception {
        // Two NY servers scored 80 and 70, a zero-score LA server and one VIP Tokyo server.
        VpnManager manager = start(server("us", "ny", false, 80, 1), server("us", "ny", false, 70, 2),
                server("us", "la", false, 0, 3), server("jp", "tokyo", true, 90, 4));
        // With true the list keeps NY once, with its best score of 80, and both entries after it
        // score 0.
        List<VpnNode> free = manager.getFreeNodes(true);
        assertEquals(3, free.size());
        assertEquals("ny", free.get(0).getArea());
        assertEquals(80, free.get(0).getScore());
        assertEquals(0, free.get(1).getScore());
        assertEquals(0, free.get(2).getScore());
        // With false only the single usable NY node remains.
        assertEquals(1, manager.getFreeNodes(false).size());
        List<VpnNode> vip = manager.getVipNodes(true);
        assertEquals("tokyo", vip.get(0).getArea());
        assertTrue(vip.get(vip.size() - 1).isVip());
        // buildNodeList keeps one usable node a country, of its own kind
        assertEquals(1, VpnData.freeNodes.size());
        assertEquals(1, VpnData.vipNodes.size());
    }
}
