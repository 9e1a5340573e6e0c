/*
 * One server as the API lists it, built by fromJson from one object of the servers array with its
 * configs parsed by VpnConfig.fromJson. Missing fields become empty text, false or 0. compareTo
 * puts the highest priority first, then the highest score.
 */
package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server of the list the API sends. Servers order by priority, then score, highest first.
 */
public class VpnServer implements Comparable<VpnServer>, Serializable {

    public String host;
    public String countryCode;
    public String area;
    public boolean vip;
    private int score;
    private int priority;
    private List<VpnConfig> configs = new ArrayList<>();

    public int getScore() {
        return score;
    }

    public int getPriority() {
        return priority;
    }

    public List<VpnConfig> getConfigs() {
        return configs;
    }

    public static VpnServer fromJson(JSONObject object) {
        VpnServer server = new VpnServer();
        server.host = object.optString("host");
        server.countryCode = object.optString("country");
        server.area = object.optString("area");
        server.vip = object.optBoolean("vip");
        server.score = object.optInt("score");
        server.priority = object.optInt("priority");
        JSONArray configs = object.optJSONArray("configs");
        // A missing configs array leaves the list empty; the null test sits in the loop condition.
        for (int i = 0; configs != null && i < configs.length(); i++) {
            server.configs.add(VpnConfig.fromJson(configs.optJSONObject(i)));
        }
        return server;
    }

    @Override
    public int compareTo(VpnServer other) {
        if (priority != other.priority) {
            // Descending, as in VpnNode: priority 5 against 3 gives -2, so 5 sorts first, and
            // equal priorities compare score the same way.
            return other.priority - priority;
        }
        return other.score - score;
    }
}
