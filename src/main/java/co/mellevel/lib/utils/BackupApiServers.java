package co.mellevel.lib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The API base addresses, from the config asset api_backup_servers.json. VIP users use the VIP
 * list while it has an address.
 */
public class BackupApiServers {

    private static List<String> servers = new ArrayList<>();
    private static List<String> vipServers = new ArrayList<>();
    private static String preferred;

    /** A null preferred server means the first of the list. */
    public static void setServers(List<String> list, String preferredServer) {
        // The list is kept, not copied, so later changes to it show here.
        servers = list;
        preferred = preferredServer;
    }

    public static void setVipServers(List<String> list) {
        vipServers = list;
    }

    /** Returns null when no address is known. */
    public static String getServer() {
        // A VIP user takes the first VIP address and skips the preferred one.
        if (VipUtils.isVip() && !vipServers.isEmpty()) {
            return vipServers.get(0);
        }
        // A preferred address is used even when it is not in the list.
        if (preferred != null) {
            return preferred;
        }
        return servers.isEmpty() ? null : servers.get(0);
    }
}
