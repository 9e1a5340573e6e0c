/*
 * Prepares the application for each Robolectric test. It starts the local API server once per JVM
 * and writes its config, account and server-list JSON files. It then resets the SDK singletons and
 * shared static state before running the real startup. Tests use the static helpers afterwards:
 * await polls a condition while draining the main looper, and remoteConfig rewrites config.json
 * and reloads it through StatTracker. loadInterstitial and awaitServers build on those two, and
 * installLaunchable registers a launchable package with the shadow package manager. The api.data
 * system property carries the data directory across tests, so later starts reuse the running
 * server.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VpnData;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.NativeAdPool;
import com.velvovia.vpn.ad.platform.VpnAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AppState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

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

    /**
     * Sets a static field to null by reflection, so private fields work too. getDeclaredField only
     * finds fields declared on owner itself, not inherited ones, and a null receiver in Field.set
     * requires the field to be static.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Path api() throws Exception {
        String dir = System.getProperty("api.data");
        // The system property outlives each test's application instance, so its absence marks the
        // first call in this JVM. Only then is a temp directory made and the server started on
        // port 8086 to serve it.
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
            // Port 0 lets the OS pick a free port. That port is written into the US server's tcp
            // config below, so the tunnel connects to this socket.
            remote = new ServerSocket(0);
            Files.write(data.resolve("config.json"), "{}".getBytes());
            // The account starts with 1000 remaining bytes and no remaining time; later tests read
            // the 1000 B figure back on the promo screen.
            Files.write(data.resolve("account.json"), "{\"remain_bytes\": 1000, \"remain_time\": 0}".getBytes());
            Files.write(data.resolve("servers.json"), ("{\"servers\":["
                    + "{\"host\":\"127.0.0.2\",\"country\":\"us\",\"area\":\"ny\",\"score\":80,\"configs\":[{\"port\":"
                    + remote.getLocalPort() + ",\"proto\":\"tcp\"}]},"
                    + "{\"host\":\"127.0.0.3\",\"country\":\"jp\",\"area\":\"tokyo\",\"vip\":true,\"score\":90}]}").getBytes());
            // Nulling these statics makes the next getInstance or pool read build fresh state, as
            // in a new process. A wrong field name throws NoSuchFieldException, which fails
            // startup through the IllegalStateException below.
            clear(VpnManager.class, "instance");
            clear(NativeAdPool.class, "ad");
            clear(VpnAdManager.class, "instance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        VpnData.user = null;
        VpnData.servers = new ArrayList<>();
        AppState.currentNode = null;
        AppState.currentServer = null;
        // The user gave VPN consent before; tests of the consent ask for it again.
        ShadowVpnService.setPrepareResult(null);
        // The loader is destroyed before super.onCreate so the app's startup can initialise it
        // again. Its disk cache is emptied afterwards so images saved by an earlier test are not
        // shown.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
        ImageLoader.getInstance().clearDiskCache();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so posted callbacks run. The final assertTrue checks once more, so a condition
        // that is still false fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Installs an app with a launcher activity, uid 10123. */
    public static void installLaunchable(String packageName, String label) {
        // Every installed app gets the same uid, so two calls give two packages sharing 10123.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.uid = 10123;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = "Main";
        resolve.activityInfo.applicationInfo = app;
        resolve.nonLocalizedLabel = label;
        // The resolve info is registered both for the generic launcher intent and for the one
        // narrowed to this package, so a query either way finds the app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(launcher).setPackage(packageName), resolve);
    }

    public static void remoteConfig(String json) throws Exception {
        // Goes through api() so the server is running before loadRemoteConfig fetches the
        // rewritten file.
        Files.write(api().resolve("config.json"), json.getBytes());
        StatTracker.loadRemoteConfig("http://127.0.0.1:8086/config");
    }

    /** A promo whose package file is downloaded: the loaded interstitial. */
    public static void loadInterstitial() throws Exception {
        // apk_url points at the server's speedtest path, which gives a file to download as the
        // promo package.
        remoteConfig("{\"vpn_ad.json\":{\"package_name\":\"com.example.promo\",\"app_name\":\"Promo App\","
                + "\"content\":\"Fast and free\",\"button_text\":\"Get it\",\"apk_url\":\"http://127.0.0.1:8086/speedtest\"}}");
        AdManager.refreshAds();
        // refreshAds starts loading, and await blocks until hasLoadedAd reports true.
        await(AdManager::hasLoadedAd);
    }

    /** Waits until the app has its account and server list. */
    public static void awaitServers() throws Exception {
        await(() -> VpnManager.getInstance().hasServers());
    }
}
