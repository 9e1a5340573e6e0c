package co.mellevel.lib;

import android.content.Intent;

/**
 * Callbacks of VpnManager, all delivered on the main thread.
 */
public interface VpnListener {

    /** The server list is known, so a connection can be made. */
    void onReady();

    /** The system asks the user for VPN consent first; the intent starts that request. */
    void onPrepare(Intent intent);

    /**
     * Sent after the start of one attempt is posted, before its onConnected or onDisconnected.
     */
    void onConnecting(VpnNode current);

    void onConnected(VpnNode current);

    /**
     * Totals of the open tunnel, sent then received, about once a second while connected.
     */
    void onStatsUpdated(long txBytes, long rxBytes);

    void onDisconnected(VpnNode current);

    /**
     * VpnManager sends code 1 for no servers, 2 for no node and 3 for no profile.
     */
    void onError(int error, String message);

    /** Returns true to go on with the next node. */
    boolean onConnectFailed(int error, String message);

    /** Returns true to try the given node. */
    boolean onSwitchNode(VpnNode last);
}
