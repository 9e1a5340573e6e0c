/*
 * Robolectric tests for the static helpers that pick a node, write the client profile, parse
 * accounts and save the server list. Nodes are built directly with setters, and servers from JSON
 * through VpnServer.fromJson, so each helper runs without the manager.
 */
package co.mellevel.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.VpnServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static VpnNode node(boolean vip, String country, String area) {
        VpnNode node = new VpnNode();
        node.setVip(vip);
        node.setCountry(country);
        node.setArea(area);
        return node;
    }

    private static VpnServer server(String json) throws Exception {
        return VpnServer.fromJson(new JSONObject(json));
    }

    @Test
    public void findBestNodeWidensFromAreaToCountryToAnyAndFallsBackFromVipToFree() {
        VpnNode usLa = node(false, "US", "la");
        VpnNode deBerlin = node(false, "DE", "berlin");
        VpnNode usNy = node(false, "US", "ny");
        VpnNode jpVip = node(true, "JP", "tokyo");
        List<VpnNode> nodes = Arrays.asList(usLa, deBerlin, usNy, jpVip);

        // Country and area match regardless of case, so 'us' and 'NY' find the NY node.
        assertSame(usNy, VpnUtils.findBestNode(false, "us", "NY", nodes, 0));
        // An unknown area widens to the country and takes its first node in list order, LA.
        assertSame(usLa, VpnUtils.findBestNode(false, "US", "boston", nodes, 0));
        // An unknown country widens to every free node, and with the last argument 1 the pick is
        // the second one, DE.
        assertSame(deBerlin, VpnUtils.findBestNode(false, "FR", "paris", nodes, 1));
        // With 1 the single LA match is passed over and the pick becomes the country's second
        // node, NY.
        assertSame(usNy, VpnUtils.findBestNode(false, "US", "la", nodes, 1));
        // A VIP request takes the VIP node even though it is in another country.
        assertSame(jpVip, VpnUtils.findBestNode(true, "US", "ny", nodes, 0));
        // With no VIP node in the list, a VIP request falls back to the first free node.
        assertSame(usLa, VpnUtils.findBestNode(true, null, null, Arrays.asList(usLa, deBerlin), 0));
        // A free request never takes a VIP node, so a list holding only one gives null.
        assertNull(VpnUtils.findBestNode(false, null, null, Arrays.asList(jpVip), 0));
    }

    @Test
    public void writeVpnConfigPrefersStoredValuesAndAddsObscureLines() throws Exception {
        // Two configs; index 1 picks the udp one and marks it, and only it, as selected.
        VpnServer plain = server("{\"host\":\"10.1.1.1\",\"configs\":[{\"port\":443,\"proto\":\"tcp\"},{\"port\":53,\"proto\":\"udp\"}]}");
        assertTrue(VpnUtils.writeVpnConfig(context, plain, 1));
        String profile = FileUtils.readString(new File(context.getCacheDir(), "client.conf").getPath(), "UTF-8");
        assertTrue(profile.contains("remote 10.1.1.1 53 udp\n"));
        assertFalse(profile.contains("obscure-key"));
        assertTrue(plain.getConfigs().get(1).selected);
        assertFalse(plain.getConfigs().get(0).selected);
        // Index 2 lies past the two configs and makes the write fail.
        assertFalse(VpnUtils.writeVpnConfig(context, plain, 2));

        // The stored ip and port replace the server's host and port in the remote line, and the ip
        // is saved back as last_ip.
        context.getSharedPreferences("vpn.prefs", 0).edit().putString("ip", "10.9.9.9").putInt("port", 8443).apply();
        VpnServer obscure = server("{\"host\":\"10.2.2.2\",\"configs\":[{\"type\":\"obscure\",\"port\":443,"
                + "\"proto\":\"tcp\",\"key\":\"secret\",\"control_channel_mtu\":1200}]}");
        assertTrue(VpnUtils.writeVpnConfig(context, obscure, 0));
        profile = FileUtils.readString(new File(context.getCacheDir(), "client.conf").getPath(), "UTF-8");
        assertTrue(profile.contains("remote 10.9.9.9 8443 tcp\n"));
        // The obscure type appends its MTU and key lines with CRLF endings, while the remote line
        // ends in a bare newline.
        assertTrue(profile.contains("control-channel-mtu 1200\r\nobscure-key secret\r\n"));
        assertEquals("10.9.9.9", context.getSharedPreferences("vpn.prefs", 0).getString("last_ip", null));
    }

    @Test
    public void parseUserAccountNeedsUidTokenAndActivationButNotUserId() throws Exception {
        // A numeric user_id is read as is; a non-numeric one yields 0 instead of an error, while a
        // missing token throws JSONException.
        assertEquals(7, VpnUtils.parseUserAccount(new JSONObject(
                "{\"uid\":1,\"token\":\"t\",\"activated_at\":\"a\",\"user_id\":7}")).userId);
        assertEquals(0, VpnUtils.parseUserAccount(new JSONObject(
                "{\"uid\":1,\"token\":\"t\",\"activated_at\":\"a\",\"user_id\":\"x\"}")).userId);
        try {
            VpnUtils.parseUserAccount(new JSONObject("{\"uid\":1,\"activated_at\":\"a\"}"));
            throw new AssertionError("no token accepted");
        } catch (org.json.JSONException expected) {
        }
    }

    @Test
    public void serverListSkipsCountriesWithoutAUsableServer() throws Exception {
        // France has only a zero-score server and gets no free node; Germany keeps its
        // higher-scored Munich server, host c.
        List<VpnServer> servers = new ArrayList<>(Arrays.asList(
                server("{\"host\":\"a\",\"country\":\"fr\",\"area\":\"paris\",\"score\":0}"),
                server("{\"host\":\"b\",\"country\":\"de\",\"area\":\"berlin\",\"score\":10}"),
                server("{\"host\":\"c\",\"country\":\"de\",\"area\":\"munich\",\"score\":30}")));
        VpnUtils.saveServerList(context, servers);
        assertEquals(1, VpnData.freeNodes.size());
        assertEquals("c", VpnData.freeNodes.get(0).getHost());
        // Loading returns all three saved servers, including the one left out of the node list.
        assertEquals(3, VpnUtils.loadServerList(context).size());
    }
}
