package co.mellevel.lib.stat;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.utils.VpnUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Usage events, written to the log, and the remote config, whose values fall back to the
 * defaults bundled in the assets.
 */
public class StatTracker {

    private static Context context;
    /**
     * Starts empty, so before a load getConfig returns null and getConfigJson the bundled
     * defaults.
     */
    private static JSONObject remoteConfig = new JSONObject();

    public static void init(Context appContext) {
        // loadJsonConfig reads the assets through this context.
        context = appContext.getApplicationContext();
    }

    /** Fetches the remote config; on failure the previous one stays. */
    public static void loadRemoteConfig(String url) {
        try {
            // Posts an empty object; the whole config is replaced at once, not merged.
            remoteConfig = new JSONObject(ApiClient.getInstance().post(url, new JSONObject()));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /** The remote value as text, or null when the remote config has none. */
    public static String getConfig(String key) {
        // A present key whose value is not text comes back in its text form.
        return remoteConfig.has(key) ? remoteConfig.optString(key) : null;
    }

    /** The remote object of that name, else the bundled default; never null. */
    public static JSONObject getConfigJson(String name) {
        JSONObject object = remoteConfig.optJSONObject(name);
        return object != null ? object : getDefaultConfigJson(name);
    }

    /** The bundled default, or an empty object when the asset is missing or not JSON. */
    public static JSONObject getDefaultConfigJson(String name) {
        JSONObject object = loadJsonConfig(name);
        return object != null ? object : new JSONObject();
    }

    /** Reads a JSON asset; null when it is missing or not JSON. */
    public static JSONObject loadJsonConfig(String name) {
        try {
            // Throwable is caught, so no read or parse error leaves this method.
            return new JSONObject(VpnUtils.readAssetFile(context, name));
        } catch (Throwable tr) {
            return null;
        }
    }

    /**
     * The context arguments of logEvent are not used; every event goes only to the log under the
     * tag "stat".
     */
    public static void logEvent(Context context, String event) {
        log(event, null, 0);
    }

    public static void logEvent(Context context, String event, String value) {
        log(event, value, 0);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        // A single pair is logged as key=value.
        log(event, key + "=" + value, 0);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        log(event, params, 0);
    }

    public static void logEvent(Context context, String event, Map<String, String> params, long value) {
        log(event, params, value);
    }

    private static void log(String event, Object params, long value) {
        // Missing params appear as "null" in the line.
        Log.i("stat", event + " " + params + " " + value);
    }
}
