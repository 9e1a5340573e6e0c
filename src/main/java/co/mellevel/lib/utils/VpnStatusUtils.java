package co.mellevel.lib.utils;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast sent on each change of the VPN state; its "status" extra is 0 when off and 8 when
 * connected.
 */
public class VpnStatusUtils {

    public static final int STATUS_OFF = 0;
    public static final int STATUS_CONNECTED = 8;

    /**
     * Receivers must filter on this exact action to get the status broadcasts.
     */
    public static String getStatusAction() {
        return "co.mellevel.lib.VPN_STATUS";
    }

    public static void sendStatus(Context context, int status) {
        Intent intent = new Intent(getStatusAction());
        // Any int passes through; only 0 and 8 are named by the constants above.
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
}
