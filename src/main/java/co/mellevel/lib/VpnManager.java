/*
 * Keeps one shared manager that loads the account and server list, then picks a node, opens a
 * tunnel to it and watches it, telling every registered listener at each step. Loading and tunnel
 * opening run one at a time on a single background thread, and their results are posted back to
 * the main thread, where the shared state (loading, connecting, nodes, tunnel, connectedNode)
 * changes and listeners are called. A caller runs init first, waits for onReady, and only then can
 * connect pick a node; a failed open may move on to the next node of the same kind, and disconnect
 * ends the tunnel and the once-a-second stats updates.
 */
package co.mellevel.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import co.mellevel.lib.model.UserAccount;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.openvpn.TunnelProcess;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.BackupApiServers;
import co.mellevel.lib.utils.VipUtils;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnStatusUtils;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry: loads the account and the server list, and makes and ends connections. Work
 * runs on one background thread; listeners are called on the main thread.
 */
public class VpnManager {

    /**
     * Created lazily by getInstance, so the whole process shares one manager and its state.
     */
    private static VpnManager instance;

    /**
     * Copy-on-write, so a listener may add or remove itself inside a callback while one of the
     * loops below is iterating.
     */
    private final List<VpnListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Every listener callback and the repeating statsTask run through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a server load and a tunnel open never overlap and run in the order
     * they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    /**
     * True from the moment a load is queued until its result is posted back; stops a second load
     * from queueing meanwhile.
     */
    private boolean loading;
    /**
     * True from start until onTunnelUp or onTunnelFailed; connect ignores calls while it is set.
     */
    private boolean connecting;
    /**
     * The candidates of the latest connect in server-list order; onTunnelFailed searches on from
     * the failed node's index in this list.
     */
    private List<VpnNode> nodes = new ArrayList<>();
    private VpnNode connectedNode;
    private TunnelProcess tunnel;

    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    /** Reads the account and servers from the cache, and fetches what is missing from the API. */
    public void init(Context context) {
        // The application context is kept, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        loadServers();
    }

    /** A listener added while there are no servers and no load runs starts the load again. */
    public void addListener(VpnListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // A null context means init has not run yet, and a load cannot run without it.
        if (context != null && !hasServers()) {
            loadServers();
        }
    }

    public void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    public boolean hasServers() {
        return !VpnData.servers.isEmpty();
    }

    public boolean isConnected() {
        return connectedNode != null;
    }

    public VpnNode getConnectedNode() {
        return connectedNode;
    }

    public List<VpnNode> getFreeNodes(boolean groupFlag) {
        return VpnUtils.flattenNodes(VpnData.freeAreaNodes, false, groupFlag);
    }

    public List<VpnNode> getVipNodes(boolean groupFlag) {
        return VpnUtils.flattenNodes(VpnData.vipAreaNodes, true, groupFlag);
    }

    /** VIP seconds left, 0 without an account. */
    public long getRemainTime() {
        return VpnData.user == null ? 0 : VpnData.user.getRemainTime();
    }

    /**
     * The steps run in a fixed order on the worker: backup servers, API address, account (cached
     * or requested), account refresh, remote config, then the server list.
     */
    private void loadServers() {
        // A load already queued or running will notify the listeners, so a second one is not
        // queued.
        if (loading) {
            return;
        }
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                VpnUtils.loadBackupServers();
                String api = BackupApiServers.getServer();
                UserAccount account = VpnUtils.loadUserAccount(context);
                if (account == null) {
                    account = VpnUtils.requestVpnAccount(context, api + "/account");
                    VpnUtils.saveUserAccount(context, account);
                } else {
                    VpnData.user = account;
                }
                // The account is saved again only when the refresh reports true.
                if (VpnUtils.refreshUserAccount(account, api + "/account/refresh")) {
                    VpnUtils.saveUserAccount(context, account);
                }
                StatTracker.loadRemoteConfig(api + "/config");

                // The cached list wins; the API is asked only when the cache is empty and an
                // account exists, and a fetched list is stored three ways for later launches.
                List<VpnServer> servers = VpnUtils.loadServerList(context);
                if (servers.isEmpty() && account != null) {
                    servers = fetchServers(api, account);
                    if (!servers.isEmpty()) {
                        VpnUtils.saveServerAreas(context, servers);
                        VpnUtils.saveServerList(context, servers);
                        VpnUtils.saveCountryList(context, servers);
                    }
                }
                // servers is reassigned above, so a final copy is needed for the inner Runnable.
                final List<VpnServer> result = servers;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the callbacks, so a listener may start
                        // a new load from onError.
                        loading = false;
                        VpnData.servers = result;
                        for (VpnListener listener : listeners) {
                            if (hasServers()) {
                                listener.onReady();
                            } else {
                                listener.onError(1, "no servers");
                            }
                        }
                    }
                });
            }
        });
    }

    /** An empty list when the API cannot be reached or refuses the account. */
    private List<VpnServer> fetchServers(String api, UserAccount account) {
        // A failure partway through returns the servers parsed before it, or none.
        List<VpnServer> servers = new ArrayList<>();
        try {
            JSONObject request = new JSONObject();
            request.put("uid", account.uid);
            request.put("token", account.token);
            JSONArray array = new JSONObject(ApiClient.getInstance().post(api + "/servers", request))
                    .getJSONArray("servers");
            for (int i = 0; i < array.length(); i++) {
                servers.add(VpnServer.fromJson(array.getJSONObject(i)));
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return servers;
    }

    /**
     * Connects to the best usable node like the given one, or to the best of the user's kind when
     * it is null. Without servers the list is loaded first, and onReady tells when to ask again.
     */
    public void connect(VpnNode node) {
        // A second call while a tunnel is up or an attempt is running does nothing.
        if (isConnected() || connecting) {
            return;
        }
        if (!hasServers()) {
            loadServers();
            return;
        }
        // Rebuilt on each call from the current list; servers with a score of 0 or less never
        // become candidates.
        nodes = new ArrayList<>();
        for (VpnServer server : VpnData.servers) {
            if (server.getScore() > 0) {
                nodes.add(VpnUtils.toVpnNode(server));
            }
        }
        // For a chosen node the VIP argument is true only when both the node and the user are VIP;
        // the search starts at index 0.
        VpnNode best = node == null
                ? VpnUtils.findBestNode(VipUtils.isVip(), null, null, nodes, 0)
                : VpnUtils.findBestNode(node.isVip() && VipUtils.isVip(), node.getCountry(), node.getArea(), nodes, 0);
        if (best == null) {
            postError(2, "no node");
            return;
        }
        // writeProfile has already posted its own error.
        if (!writeProfile(best)) {
            return;
        }
        // A non-null intent means the user has not yet given VPN consent; nothing goes on after
        // onPrepare, so the caller must call connect again once consent is given.
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            for (VpnListener listener : listeners) {
                listener.onPrepare(intent);
            }
            return;
        }
        // Posted, so onConnecting arrives after connect returns, while the open is queued on the
        // worker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener listener : listeners) {
                    listener.onConnecting(best);
                }
            }
        });
        start(best);
    }

    /** Listeners hear errors on the main thread after the caller's own work, like the other callbacks. */
    private void postError(final int error, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener listener : listeners) {
                    listener.onError(error, message);
                }
            }
        });
    }

    /**
     * False when writeVpnConfig returns false or throws; the listeners then get error 3 with
     * either "no profile" or the exception's message.
     */
    private boolean writeProfile(VpnNode node) {
        String message = "no profile";
        try {
            if (VpnUtils.writeVpnConfig(context, VpnUtils.findServer(node), 0)) {
                return true;
            }
        } catch (IOException e) {
            message = e.getMessage();
        }
        postError(3, message);
        return false;
    }

    /** A switched node is announced by onSwitchNode only, so one attempt is one onConnecting. */
    private void start(final VpnNode node) {
        // Set before the open is queued, so a connect arriving in between is ignored.
        connecting = true;
        final File profile = new File(context.getCacheDir(), "client.conf");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final TunnelProcess process = TunnelProcess.open(profile, 10000);
                    // Both outcomes are posted back, so tunnel, connectedNode and connecting
                    // change only on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTunnelUp(node, process);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTunnelFailed(node, e);
                        }
                    });
                }
            }
        });
    }

    private void onTunnelUp(VpnNode node, TunnelProcess process) {
        connecting = false;
        tunnel = process;
        connectedNode = node;
        VpnStatusUtils.sendStatus(context, VpnStatusUtils.STATUS_CONNECTED);
        for (VpnListener listener : listeners) {
            listener.onConnected(node);
        }
        // The first stats update comes one second after onConnected.
        handler.postDelayed(statsTask, 1000);
    }

    /** While the tunnel is up, its byte counts reach the listeners once a second. */
    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            if (tunnel != null) {
                for (VpnListener listener : listeners) {
                    listener.onStatsUpdated(tunnel.txBytes, tunnel.rxBytes);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Counts the error, then tries the next node of the same kind while the listeners agree. */
    private void onTunnelFailed(VpnNode node, IOException error) {
        connecting = false;
        // Two running counts in the default preferences are each raised by one per failed open;
        // nothing here resets them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putInt("conn_vpn_error_count", prefs.getInt("conn_vpn_error_count", 0) + 1)
                .putInt("conn_vpn_error_today", prefs.getInt("conn_vpn_error_today", 0) + 1)
                .apply();

        // |= does not short-circuit, so every listener is asked, and one true answer is enough to
        // go on.
        boolean goOn = false;
        for (VpnListener listener : listeners) {
            goOn |= listener.onConnectFailed(4, error.getMessage());
        }
        // The search starts just after the failed node: a failure at index 2 searches from 3, and
        // a node missing from the list gives -1 + 1 = 0.
        VpnNode next = goOn ? VpnUtils.findBestNode(node.isVip(), node.getCountry(), node.getArea(),
                nodes, nodes.indexOf(node) + 1) : null;
        boolean switched = false;
        for (VpnListener listener : listeners) {
            // With no next node the && short-circuits, so no listener hears onSwitchNode;
            // otherwise every listener is asked.
            switched |= next != null && listener.onSwitchNode(next);
        }
        // A profile that fails to write posts error 3 and also ends in the disconnect branch.
        if (switched && writeProfile(next)) {
            start(next);
        } else {
            VpnStatusUtils.sendStatus(context, VpnStatusUtils.STATUS_OFF);
            for (VpnListener listener : listeners) {
                listener.onDisconnected(node);
            }
        }
    }

    public void disconnect() {
        if (tunnel != null) {
            tunnel.close();
            tunnel = null;
        }
        handler.removeCallbacks(statsTask);
        // Kept before clearing, so listeners learn which node ended; it is null when nothing was
        // connected.
        VpnNode last = connectedNode;
        connectedNode = null;
        VpnStatusUtils.sendStatus(context, VpnStatusUtils.STATUS_OFF);
        for (VpnListener listener : listeners) {
            listener.onDisconnected(last);
        }
    }
}
