package co.mellevel.lib.openvpn;

import android.util.Log;

/**
 * Settings of the tunnel service. Its connection logging is on while the "openvpn" log tag is at
 * debug level (setprop log.tag.openvpn DEBUG).
 */
public class OpenVpnService {

    public static boolean isDebug() {
        // Also true when the tag is set to VERBOSE, which is below DEBUG.
        return Log.isLoggable("openvpn", Log.DEBUG);
    }
}
