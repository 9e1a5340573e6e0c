package co.mellevel.lib.model;

/**
 * The client profile that every connection starts from; VpnUtils.writeVpnConfig puts the chosen
 * server into its remote line.
 */
public class ConfigTemplate {

    /**
     * No newline follows the last line, so text added at the end needs its own leading newline.
     */
    public static String getTemplate() {
        return "client\n"
                + "dev tun\n"
                + "nobind\n"
                + "remote 127.0.0.1 1194 udp\n"
                + "auth-user-pass\n"
                + "auth SHA1\n"
                + "cipher AES-128-CBC\n"
                + "persist-key\n"
                + "persist-tun\n"
                + "verb 3";
    }
}
