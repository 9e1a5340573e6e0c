package com.velvovia.vpn.data;

import co.mellevel.lib.VpnNode;

/**
 * What the app keeps in memory between its screens.
 */
public class AppState {

    /** The server chosen for the next connection (AuthorityActivity) and shown as connected. */
    public static VpnNode currentServer;
    /** The node of the current or last connection, or the one chosen in the server list. */
    public static VpnNode currentNode;
    /** The package of a promoted app to open once connected. */
    public static String pendingPackage;
    /**
     * These fields are static like the ones above, so they are null or false again whenever the
     * process restarts.
     */
    public static String pendingConnectInfo;
    public static boolean showVipAfterConnect;
}
