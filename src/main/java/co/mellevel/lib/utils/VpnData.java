package co.mellevel.lib.utils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.UserAccount;
import co.mellevel.lib.model.VpnServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the SDK knows now: the signed-in user, the server list and the nodes built from it.
 */
public class VpnData {

    /**
     * Null while no user is signed in; VipUtils reads this field directly.
     */
    public static UserAccount user;
    public static List<VpnServer> servers = new ArrayList<>();
    public static List<VpnNode> freeNodes = new ArrayList<>();
    public static List<VpnNode> vipNodes = new ArrayList<>();
    /**
     * Free and VIP nodes are kept in separate maps, each grouped by a string key.
     */
    public static Map<String, List<VpnNode>> freeAreaNodes = new HashMap<>();
    public static Map<String, List<VpnNode>> vipAreaNodes = new HashMap<>();
    /**
     * A set, so each country is held once however many servers it has.
     */
    public static Set<String> countries = new HashSet<>();
}
