/*
 * One entry of a server's configs array, turned into one of three kinds by fromJson according to
 * its type string. The shared fields are filled the same way for every kind, and only the obscure
 * kind reads an extra value.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One way to reach a server: port, protocol and key. The "type" of its JSON picks the kind.
 */
public abstract class VpnConfig implements Serializable {

    public int port;
    public String proto;
    public String key;
    public boolean selected;

    public static VpnConfig fromJson(JSONObject object) {
        VpnConfig config;
        // A missing type reads as "default", and any unknown type also ends in DefaultConfig.
        String type = object.optString("type", "default");
        if ("obscure".equals(type)) {
            ObscureConfig obscure = new ObscureConfig();
            obscure.controlChannelMtu = object.optInt("control_channel_mtu", 0);
            config = obscure;
        } else if ("basic".equals(type)) {
            config = new BasicConfig();
        } else {
            config = new DefaultConfig();
        }
        // Missing fields take port 1194, proto "udp" and an empty key.
        config.port = object.optInt("port", 1194);
        config.proto = object.optString("proto", "udp");
        config.key = object.optString("key", "");
        return config;
    }
}
