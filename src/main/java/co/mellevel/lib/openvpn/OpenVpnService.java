package co.mellevel.lib.openvpn;

/**
 * Settings of the tunnel service; the debug flag turns on its connection logging.
 */
public class OpenVpnService {

    private static boolean debug;

    public static boolean isDebug() {
        return debug;
    }
}
