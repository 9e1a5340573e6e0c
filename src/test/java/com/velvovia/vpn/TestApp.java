package com.velvovia.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AppState;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.ApiServer;

/**
 * The app as it starts, after the API stand-in has started (once a JVM, on 8086) and with the
 * state that a test left in the SDK's statics cleared, as in a new process.
 */
public class TestApp extends AppContext {

    /** The free server of the default list (US) accepts its tunnel here. */
    public static ServerSocket remote;

    public static Path api() throws Exception {
        String dir = System.getProperty("api.data");
        if (dir == null) {
            Path data = Files.createTempDirectory("api");
            System.setProperty("api.data", data.toString());
            ApiServer.start(8086, data);
            return data;
        }
        return Paths.get(dir);
    }

    @Override
    public void onCreate() {
        try {
            Path data = api();
            remote = new ServerSocket(0);
            Files.write(data.resolve("config.json"), "{}".getBytes());
            Files.write(data.resolve("account.json"), "{\"remain_bytes\": 1000, \"remain_time\": 0}".getBytes());
            Files.write(data.resolve("servers.json"), ("{\"servers\":["
                    + "{\"host\":\"127.0.0.2\",\"country\":\"us\",\"area\":\"ny\",\"score\":80,\"configs\":[{\"port\":"
                    + remote.getLocalPort() + ",\"proto\":\"tcp\"}]},"
                    + "{\"host\":\"127.0.0.3\",\"country\":\"jp\",\"area\":\"tokyo\",\"vip\":true,\"score\":90}]}").getBytes());
            Field instance = VpnManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        VpnData.user = null;
        VpnData.servers = new ArrayList<>();
        AppState.currentNode = null;
        AppState.currentServer = null;
        super.onCreate();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Waits until the app has its account and server list. */
    public static void awaitServers() throws Exception {
        await(() -> VpnManager.getInstance().hasServers());
    }
}
