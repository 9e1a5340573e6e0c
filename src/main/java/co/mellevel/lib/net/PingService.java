package co.mellevel.lib.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;

import java.net.InetAddress;

/**
 * Started by the keep-alive alarm while connected: reaches the connected server once so the
 * connection stays in use, then stops.
 */
public class PingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Read before the worker starts; a null node skips the ping but the service still stops.
        final VpnNode node = VpnManager.getInstance().getConnectedNode();
        new Thread() {
            @Override
            public void run() {
                try {
                    if (node != null) {
                        // The result is ignored; only the attempt matters, with a 3000 ms timeout.
                        InetAddress.getByName(node.getHost()).isReachable(3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stopping by startId leaves the service running while a later start is still
                // pending.
                stopSelf(startId);
            }
        }.start();
        // Not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
