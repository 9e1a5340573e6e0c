/*
 * A thread that, once started, sends one report of a failed attempt: account uid and token, node
 * host and country, time taken, error count and network operator. The user is read from VpnData
 * when the thread runs, and a missing user or node gives 0 or empty text. Any exception is printed
 * and the report is dropped, with no retry.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.BackupApiServers;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import org.json.JSONObject;

/**
 * Reports a failed connection attempt to the API (/report), in the background.
 */
public class ConnectFailedReporter extends Thread {

    private final Context context;
    private final long costMs;
    private final VpnNode node;
    private final int errorCount;

    public ConnectFailedReporter(Context context, long costMs, VpnNode node, int errorCount) {
        // The application context is kept, so the thread holds no activity.
        this.context = context.getApplicationContext();
        this.costMs = costMs;
        this.node = node;
        this.errorCount = errorCount;
    }

    @Override
    public void run() {
        try {
            JSONObject report = new JSONObject()
                    .put("uid", VpnData.user == null ? 0 : VpnData.user.uid)
                    .put("token", VpnData.user == null ? "" : VpnData.user.token)
                    .put("host", node == null ? "" : node.getHost())
                    .put("country", node == null ? "" : node.getCountry())
                    .put("cost_ms", costMs)
                    .put("errors", errorCount)
                    .put("network", VpnUtils.getNetworkOperator(context));
            // The API address is chosen when the report is sent, so a VIP user uses the VIP list
            // at that moment.
            ApiClient.getInstance().post(BackupApiServers.getServer() + "/report", report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
