package co.mellevel.lib.openvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import co.mellevel.lib.openvpn.TcpForwardServer.ForwardStrategy;

/**
 * The stored routing of each app, by uid. An app without a stored choice goes through the VPN.
 */
public class ForwardStrategyManager {

    private static final ForwardStrategyManager instance = new ForwardStrategyManager();

    private SharedPreferences prefs;
    private PackageManager packageManager;

    /**
     * Must run before any other call; prefs and packageManager are null until then.
     */
    public static void init(Context context) {
        instance.prefs = context.getSharedPreferences("forward_strategy", Context.MODE_PRIVATE);
        instance.packageManager = context.getPackageManager();
    }

    public static ForwardStrategyManager getInstance() {
        return instance;
    }

    public void setStrategy(int uid, ForwardStrategy strategy) {
        // Keyed by uid as text, so apps that share a uid share one strategy.
        prefs.edit().putString(String.valueOf(uid), strategy.name()).apply();
    }

    /** The strategy of the package's uid; an unknown package goes through the VPN. */
    public ForwardStrategy findStrategy(String packageName) {
        try {
            int uid = packageManager.getApplicationInfo(packageName, 0).uid;
            // An app with no stored choice gets FORWARD.
            return ForwardStrategy.valueOf(prefs.getString(String.valueOf(uid), ForwardStrategy.FORWARD.name()));
        } catch (PackageManager.NameNotFoundException e) {
            return ForwardStrategy.FORWARD;
        }
    }
}
