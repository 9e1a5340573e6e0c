/*
 * Static helpers for a VPN client library that read device, account and network identifiers, build
 * the JSON device profile posted when requesting a VPN account, and keep state in the app's files
 * directory and SharedPreferences. Server lists enter through saveServerList or loadServerList,
 * which run buildNodeList and buildNodeMap to fill the shared static fields of VpnData (free and
 * VIP node lists and area-keyed node maps); findServer later searches VpnData.servers.
 * writeVpnConfig turns one chosen VpnConfig of a server into the OpenVPN profile in the cache
 * directory, with remote values read from the "vpn.prefs" preferences. Many methods catch
 * Throwable, print the stack trace and return an empty, null or default value instead of throwing.
 */
package co.mellevel.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.BasicConfig;
import co.mellevel.lib.model.ConfigTemplate;
import co.mellevel.lib.model.DefaultConfig;
import co.mellevel.lib.model.ObscureConfig;
import co.mellevel.lib.model.UserAccount;
import co.mellevel.lib.model.VpnConfig;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * data helper
 */
public class VpnUtils {

    /**
     * Switch read by buildDeviceInfo: when true the "google_account" field comes from
     * getGoogleAccount, when false it is built from the IMEI string. It is public and mutable, so
     * callers set it before building device info.
     */
    public static boolean useGoogleAccount = true;

    /**
     * Collects the non-empty names of accounts of type "com.google" in the order AccountManager
     * returns them. Any failure is printed and the list built so far is returned, possibly empty
     * but never null.
     */
    public static List<String> getGoogleAccounts(Context context) {
        List<String> accounts = new ArrayList<>();
        try {
            AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] googleAccounts = manager.getAccountsByType("com.google");
            for (Account account : googleAccounts) {
                if (!TextUtils.isEmpty(account.name)) {
                    accounts.add(account.name);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return accounts;
    }

    /**
     * Prefers the account saved by saveGoogleAccount in "app.prefs", then the first "com.google"
     * account on the device, then "". Any exception resets the result to "".
     */
    public static String getGoogleAccount(Context context) {
        String account = "";
        try {
            SharedPreferences preferences = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
            // A stored empty string counts as absent just like a missing key, because
            // TextUtils.isEmpty treats both alike.
            account = preferences.getString("google_acount", null);
            if (TextUtils.isEmpty(account)) {
                AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] accounts = manager.getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0) {
                    account = accounts[0].name;
                } else {
                    account = "";
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            account = "";
        }
        return account;
    }

    /**
     * Writes under the same key getGoogleAccount reads first, so the saved value wins over the
     * device's first account from then on; apply commits to disk asynchronously.
     */
    public static void saveGoogleAccount(Context context, String account) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
            preferences.edit().putString("google_acount", account).apply();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Builds the device profile that requestVpnAccount posts. Nullable telephony strings are
     * replaced with "" before being stored. JSONException is thrown to the caller rather than
     * caught here.
     */
    public static JSONObject buildDeviceInfo(Context context) throws JSONException {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The annotation only silences lint; at run time the telephony getters still need the
        // phone-state permission, and the SecurityException they throw without it is not caught in
        // this method.
        @SuppressLint("MissingPermission") String imei = telManager.getDeviceId();
        String imsi = telManager.getSubscriberId();
        String phone = telManager.getLine1Number();
        String netOperator = telManager.getNetworkOperator();
        String netName = telManager.getNetworkOperatorName();
        String pkgName = context.getPackageName();

        JSONObject info = new JSONObject();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        info.put("app_uuid", androidId);
        info.put("imei", imei != null ? imei : "");
        info.put("imsi", imsi != null ? imsi : "");

        if (useGoogleAccount) {
            info.put("google_account", getGoogleAccount(context));
        } else {
            // String concatenation turns a null IMEI into the text "null", which then forms the
            // start of this value.
            info.put("google_account", imei + "device@mail.example ");
        }

        info.put("os_name", "Android");
        info.put("os_ver", Build.VERSION.RELEASE);
        info.put("os_lang", Locale.getDefault().toString());
        info.put("dev_model", Build.MODEL);
        info.put("dev_manufacturer", Build.MANUFACTURER);
        // Colons are stripped, so "aa:bb:cc:dd:ee:ff" is sent as "aabbccddeeff"; "" when no Wi-Fi
        // information is available.
        info.put("dev_mac_addr", getWifiMacAddress(context));
        info.put("phone_number", phone != null ? phone : "");
        info.put("network_code", netOperator != null ? netOperator : "");
        info.put("network_name", netName != null ? netName : "");
        info.put("app_package_name", pkgName);
        // 0 when the package lookup fails.
        info.put("app_ver_code", getAppVersionCode(context));
        // Distribution channel from manifest meta-data, falling back to "DEFAULT" when the key is
        // missing or empty.
        info.put("app_dist_channel", getMetaDataString(context, "UMENG_CHANNEL", "DEFAULT"));
        return info;
    }

    /**
     * True only when there is an active network and it reports connected; a null context or
     * missing ConnectivityManager gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Same checks as isNetworkConnected plus a Wi-Fi type test, so a device connected over mobile
     * data returns false.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Returns "" at each null step instead of null, so the JSON field in buildDeviceInfo always
     * gets a string.
     */
    private static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        @SuppressLint("MissingPermission") WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        String addr = wifiInfo.getMacAddress();
        if (addr == null) {
            return "";
        }
        // replaceAll takes a regex, but ":" has no special meaning in it, so every colon is simply
        // removed.
        return addr.replaceAll(":", "");
    }

    /**
     * Returns the raw telephony value without normalising; any exception, including one from a
     * null context, yields null.
     */
    public static String getNetworkCountryIso(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkCountryIso();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Normalises the code: anything not exactly two characters (null, "" when no network is
     * registered) becomes "??". Uppercasing with Locale.US turns "us" into "US" regardless of the
     * device's default locale.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String isoStr = telephonyManager.getNetworkCountryIso();
        if (isoStr == null || isoStr.length() != 2) {
            return "??";
        }
        return isoStr.toUpperCase(Locale.US);
    }

    /**
     * Returns the numeric MCC+MNC operator string, or "??" when it is null, empty or the lookup
     * throws.
     */
    public static String getNetworkOperator(Context context) {
        String netProvider = null;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            netProvider = telManager.getNetworkOperator();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        if (TextUtils.isEmpty(netProvider)) {
            netProvider = "??";
        }
        return netProvider;
    }

    /**
     * versionCode of the running package; stays 0 if the package info cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        int code = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return code;
    }

    /**
     * Returns "1.0" only when the lookup fails; the server cache file name in loadServerList and
     * saveServerList is built from this value.
     */
    public static String getAppVersionName(Context context) {
        String version = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Lazily filled code-to-name cache, built once on the first getCountryName call and kept for
     * the life of the process, so later changes of the default locale do not refresh the names.
     */
    private static Map<String, String> countryNames;

    public static String getCountryName(String countryCode) {
        if (countryNames == null) {
            countryNames = loadCountryNames();
        }
        // Lookup is case-sensitive and Locale country codes are uppercase, so "US" finds a name
        // while "us" is returned unchanged as its own name.
        String name = countryNames.get(countryCode);
        return name == null ? countryCode : name;
    }

    /**
     * Many locales share a country (for example en_US and es_US); later ones overwrite earlier
     * entries, but getDisplayCountry uses the default locale so the name is the same. Locales
     * without a country are skipped.
     */
    private static Map<String, String> loadCountryNames() {
        Map<String, String> names = new HashMap<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String code = locale.getCountry();
            if (code != null && code.length() != 0) {
                String name = locale.getDisplayCountry();
                names.put(code, name);
            }
        }
        return names;
    }

    /**
     * A null argument is ignored and any failure while closing is printed and swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * read all content from asset file.
     *
     * @param context  -
     * @param fileName -
     * @return file content or null
     */
    public static String readAssetFile(Context context, String fileName) {
        String result = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            // The reader wraps the asset stream, so closing it in the inner finally also closes
            // the stream; the outer closeQuietly then runs a second close.
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder sb = new StringBuilder();
            try {
                char[] buffer = new char[8192];
                int readLen;
                // read returns -1 at end of input, and the loop stops on any value that is not
                // above zero.
                while ((readLen = reader.read(buffer, 0, buffer.length)) > 0) {
                    sb.append(buffer, 0, readLen);
                }
            } finally {
                reader.close();
            }

            // On IOException result stays null, so callers can tell a failed read (null) from an
            // empty asset ("").
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * check if the given time is same day with time now
     *
     * @param time -the time value
     * @return is same day with now
     */
    public static boolean isSameDay(long time) {
        // Compares calendar dates in the default time zone, not elapsed time: 23:59 yesterday
        // against 00:01 today gives false although only two minutes apart.
        Calendar calendar = Calendar.getInstance();
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(new Date(time));
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);

        return year1 == year2 && month1 == month2 && day1 == day2;
    }

    /**
     * A null array gives an empty list; optString stores non-string items in their string form and
     * missing items as "".
     */
    private static List<String> toStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            list.add(jsonArray.optString(i));
        }
        return list;
    }

    /**
     * "server" entries become regular backup API servers and "vip" entries VIP ones; a missing
     * config leaves BackupApiServers unchanged, while a missing key sets an empty list.
     */
    public static void loadBackupServers() {
        JSONObject backupServers = StatTracker.loadJsonConfig("api_backup_servers.json");
        if (backupServers != null) {
            BackupApiServers.setServers(toStringList(backupServers.optJSONArray("server")), null);
            BackupApiServers.setVipServers(toStringList(backupServers.optJSONArray("vip")));
        }
    }

    /**
     * Restores the list written by saveServerList. A missing file returns an empty list without
     * touching VpnData; on success the four VpnData node collections are rebuilt, while
     * VpnData.servers is left as it was. Any failure logs a stat event and returns an empty list,
     * possibly after some VpnData fields were already replaced.
     */
    @SuppressWarnings("unchecked")
    public static List<VpnServer> loadServerList(Context context) {
        List<VpnServer> servers;
        try {
            // Prefixed by the version name, for example "2.1_server_valid.ser", so a cache written
            // under another version name is not found and an empty list results.
            String fileName = getAppVersionName(context) + "_" + "server_valid.ser";
            String serverFile = getFilePath(context, fileName);
            if (!new File(serverFile).exists()) {
                servers = new ArrayList<>();
                return servers;
            }

            // The unchecked cast of the deserialised object is why the method carries
            // @SuppressWarnings.
            servers = FileUtils.readObject(serverFile);
            JSONArray areas = loadServerAreas(context);
            VpnData.freeNodes = buildNodeList(servers, false);
            VpnData.vipNodes = buildNodeList(servers, true);
            VpnData.freeAreaNodes = buildNodeMap(areas, servers, false);
            VpnData.vipAreaNodes = buildNodeMap(areas, servers, true);
        } catch (Throwable tr) {
            tr.printStackTrace();
            StatTracker.logEvent(context, "stat_4_5_0_server_list", "error", "load_list");
            servers = new ArrayList<>();
        }

        return servers;
    }

    /**
     * Sorts the caller's list in place by VpnServer's natural order before anything else;
     * buildNodeList and buildNodeMap keep the first qualifying server per country or area, so this
     * order decides which server represents each. VpnData is updated before the file write, so a
     * write failure still leaves the new list in memory.
     */
    public static void saveServerList(Context context, List<VpnServer> servers) {
        try {
            Collections.sort(servers);
            VpnData.servers = servers;
            VpnData.freeNodes = buildNodeList(servers, false);
            VpnData.vipNodes = buildNodeList(servers, true);
            // Keys from server_areas.json only add areas that have no server in the current list;
            // buildNodeMap adds a key for every server anyway, so those extra keys end up with
            // empty node lists.
            JSONArray areas = loadServerAreas(context);
            VpnData.freeAreaNodes = buildNodeMap(areas, servers, false);
            VpnData.vipAreaNodes = buildNodeMap(areas, servers, true);

            String fileName = getAppVersionName(context) + "_" + "server_valid.ser";
            String serverFile = getFilePath(context, fileName);
            FileUtils.writeObject(serverFile, servers);
        } catch (Throwable tr) {
            tr.printStackTrace();
            StatTracker.logEvent(context, "stat_4_5_0_server_list", "error", "save_list");
        }
    }

    /**
     * Stores the distinct "countryCode:area" pairs as a JSON array; the HashSet collapses
     * duplicates and keeps no order. Failures are printed and ignored.
     */
    public static void saveServerAreas(Context context, List<VpnServer> servers) {
        Set<String> areas = new HashSet<>();
        for (VpnServer server : servers) {
            areas.add(server.countryCode + ":" + server.area);
        }

        try {
            JSONArray array = new JSONArray(areas);
            String areasFile = getFilePath(context, "server_areas.json");
            String content = array.toString();
            FileUtils.writeString(areasFile, content, "UTF-8");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * A missing or malformed file yields an empty array, so buildNodeMap then keys only on the
     * given servers.
     */
    private static JSONArray loadServerAreas(Context context) {
        JSONArray array;
        try {
            String areasFile = getFilePath(context, "server_areas.json");
            String content = FileUtils.readString(areasFile, "UTF-8");
            array = new JSONArray(content);
        } catch (Throwable tr) {
            tr.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Keeps one node per country: the first server in list order with a positive score and a
     * matching vip flag. For servers [US score 5, US score 9, JP score 0] the result holds only
     * the first US server. Country matching is exact-case through the HashSet.
     */
    private static List<VpnNode> buildNodeList(List<VpnServer> servers, boolean vipNodes) {
        List<VpnNode> nodes = new ArrayList<>();
        Set<String> countryFilter = new HashSet<>();
        for (VpnServer server : servers) {
            // The country is recorded only after a server qualifies, so a zero-score or wrong-tier
            // server does not block a later usable server of the same country.
            if (!countryFilter.contains(server.countryCode) && server.getScore() > 0 && server.vip == vipNodes) {
                nodes.add(toVpnNode(server));
                countryFilter.add(server.countryCode);
            }
        }
        return nodes;
    }

    /**
     * True when a node already has the server's country and area, ignoring case; this bridges the
     * uppercased country set by toVpnNode and the raw code on the server.
     */
    private static boolean containsNode(List<VpnNode> nodes, VpnServer server) {
        for (VpnNode node : nodes) {
            if (node.getCountry().equalsIgnoreCase(server.countryCode)
                    && node.getArea().equalsIgnoreCase(server.area)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each "countryCode:area" key to at most one node of the requested tier. Keys from the
     * areas file are pre-seeded with empty lists, and every server adds its key even when it does
     * not qualify, so areas with only free servers appear with empty lists in the VIP map and vice
     * versa.
     */
    private static Map<String, List<VpnNode>> buildNodeMap(JSONArray areas, List<VpnServer> servers, boolean vipNodes) {
        Map<String, List<VpnNode>> map = new HashMap<>();
        for (int i = 0; i < areas.length(); i++) {
            map.put(areas.optString(i), new ArrayList<VpnNode>());
        }
        for (VpnServer server : servers) {
            String key = server.countryCode + ":" + server.area;
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<VpnNode>());
            }

            if (server.getScore() > 0 && server.vip == vipNodes) {
                List<VpnNode> nodes = map.get(key);
                // Only the first qualifying server per area is kept, so list order picks the
                // representative.
                if (!containsNode(nodes, server)) {
                    nodes.add(toVpnNode(server));
                }
            }
        }

        return map;
    }

    /**
     * Placeholder for an area with no usable server: score and priority 0, no host, and the
     * country code doubling as the name.
     */
    private static VpnNode createNode(boolean vip, String code, String area) {
        VpnNode node = new VpnNode();
        node.setScore(0);
        node.setPriority(0);
        node.setVip(vip);
        node.setCountry(code);
        node.setName(code);
        node.setArea(area);
        return node;
    }

    /**
     * Flattens an area map into one sorted list. Empty or null areas are dropped, or with
     * groupFlag replaced by a placeholder from createNode. HashMap iteration order is unspecified,
     * so the final sort alone gives the order.
     */
    public static List<VpnNode> flattenNodes(Map<String, List<VpnNode>> map, boolean vip, boolean groupFlag) {
        List<VpnNode> nodes = new ArrayList<>();
        for (String key : map.keySet()) {
            List<VpnNode> list = map.get(key);
            if (list == null || list.size() == 0) {
                if (groupFlag) {
                    String[] strings = key.split(":");
                    // "us:west" gives country "us" and area "west"; "us:" splits to ["us"] because
                    // trailing empty strings are dropped, and "us:a:b" has three parts, so both
                    // get area "".
                    nodes.add(createNode(vip, strings[0], strings.length == 2 ? strings[1] : ""));
                }
            } else {
                nodes.addAll(list);
            }
        }
        Collections.sort(nodes);
        return nodes;
    }

    /**
     * Marks every country code that appears with true in country.json and keeps the same codes in
     * VpnData.countries; duplicates collapse. VpnData.countries is replaced before the file write,
     * so it is updated even if writing fails.
     */
    public static void saveCountryList(Context context, List<VpnServer> servers) {
        try {
            Set<String> set = new HashSet<>();
            JSONObject object = new JSONObject();
            for (VpnServer server : servers) {
                object.put(server.countryCode, true);
                set.add(server.countryCode);
            }
            VpnData.countries = set;
            String file = getFilePath(context, "country.json");
            FileUtils.writeString(file, object.toString(), "UTF-8");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Persists one test outcome as a single object: "host" holds the protocol argument, "failed"
     * the count and "flag" the codeName only when non-empty. A null context or empty protocol
     * returns without writing.
     */
    public static void saveServerTestResult(Context context, String protocol, int failed, String codeName) {
        if (context == null || TextUtils.isEmpty(protocol)) {
            return;
        }

        try {
            String file = getFilePath(context, "server_testing.json");
            JSONObject object = new JSONObject();
            object.put("host", protocol);
            object.put("failed", failed);
            if (!TextUtils.isEmpty(codeName)) {
                object.put("flag", codeName);
            }
            FileUtils.writeString(file, object.toString(), "UTF-8");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Null when the context is null or the file is missing or not valid JSON.
     */
    public static JSONObject loadServerTestResult(Context context) {
        JSONObject object = null;
        if (context != null) {
            try {
                String file = getFilePath(context, "server_testing.json");
                object = new JSONObject(FileUtils.readString(file, "UTF-8"));
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Deep copy by a serialisation round-trip; every object in the graph must be Serializable,
     * otherwise the failure is printed and null is returned. Callers cast the result.
     */
    public static Object deepCopy(Serializable serializable) {
        Object object = null;
        if (serializable != null) {
            ObjectInputStream ois = null;
            ObjectOutputStream oos = null;
            try {
                //将对象写入字节流
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(serializable);
                // flush pushes ObjectOutputStream's buffered block data into baos, without which
                // toByteArray could miss the end of the object.
                oos.flush();

                //将字节流读出为对象
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                ois = new ObjectInputStream(bais);
                object = ois.readObject();
            } catch (Throwable tr) {
                tr.printStackTrace();
            } finally {
                VpnUtils.closeQuietly(oos);
                VpnUtils.closeQuietly(ois);
            }
        }

        return object;
    }

    /**
     * Only builds the absolute path inside the app-private files directory; no file is created.
     */
    public static String getFilePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    /**
     * Posts the device profile, parses the account and stores user_name and user_passwd in
     * "vpn_prefs" as the values getVpnAccount and getVpnPassword return. VpnData.user is set only
     * after all steps succeed; any network or parsing failure, including a missing required field,
     * returns null and leaves VpnData.user unchanged.
     */
    public static UserAccount requestVpnAccount(Context context, String url) {
        try {
            JSONObject info = buildDeviceInfo(context);
            String result = ApiClient.getInstance().post(url, info);
            JSONObject object = new JSONObject(result);
            UserAccount account = parseUserAccount(object);
            if (object.has("user_name")) {
                setVpnPrefString(context, "vpn_account", object.getString("user_name"));
            }
            if (object.has("user_passwd")) {
                setVpnPrefString(context, "vpn_password", object.getString("user_passwd"));
            }
            VpnData.user = account;
            return account;
        } catch (Throwable tr) {
            // request or parsing failed
        }
        return null;
    }

    /** The signed-in user's remaining traffic, 0 without an account. */
    public static long getRemainBytes() {
        return VpnData.user == null ? 0 : VpnData.user.remainBytes;
    }

    /**
     * Returns the name stored by requestVpnAccount, or the fixed default string when none has been
     * stored.
     */
    public static String getVpnAccount(Context context) {
        return getVpnPrefString(context, "vpn_account", "YOUR_VPN_USERNAME");
    }

    public static String getVpnPassword(Context context) {
        return getVpnPrefString(context, "vpn_password", "YOUR_VPN_PASSWORD");
    }

    /**
     * uid, token and activated_at are required, and a missing or mistyped one throws
     * JSONException. user_id is optional: missing or non-integer gives 0, which refreshUserAccount
     * treats as absent because it only sends positive ids. Remaining bytes and time are not set
     * here; refreshUserAccount fills them.
     */
    public static UserAccount parseUserAccount(JSONObject object) throws JSONException {
        UserAccount account = new UserAccount();
        account.uid = object.getInt("uid");
        account.token = object.getString("token");
        account.activatedAt = object.getString("activated_at");
        try {
            account.userId = object.getInt("user_id");
        } catch (Exception e) {
            account.userId = 0;
        }
        return account;
    }

    /**
     * Sends uid, token and a positive user_id, then updates remaining bytes and time and clears
     * stale. Both values are read before setRemaining, so a response missing either one leaves the
     * account untouched; a null account or any failure returns false.
     */
    public static boolean refreshUserAccount(UserAccount account, String url) {
        if (account != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("uid", account.uid);
                object.put("token", account.token);
                if (account.userId > 0) {
                    object.put("user_id", account.userId);
                }

                JSONObject result = new JSONObject(ApiClient.getInstance().post(url, object));
                long remainBytes = result.getLong("remain_bytes");
                long remainTime = result.getLong("remain_time");
                account.setRemaining(remainBytes, remainTime);
                account.stale = false;
                return true;
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null when user.dat is missing or its contents cannot be parsed.
     */
    public static UserAccount loadUserAccount(Context context) {
        String file = getFilePath(context, "user.dat");
        UserAccount account = null;
        if (new File(file).exists()) {
            try {
                String json = FileUtils.readString(file, "UTF-8");
                JSONObject object = new JSONObject(json);
                account = UserAccount.fromJson(object);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        return account;
    }

    /**
     * A null account is ignored; the JSON text goes to user.dat, the file loadUserAccount reads.
     * Failures are only printed.
     */
    public static void saveUserAccount(Context context, UserAccount account) {
        if (account == null) {
            return;
        }

        String file = getFilePath(context, "user.dat");
        try {
            JSONObject object = UserAccount.toJson(account);
            FileUtils.writeString(file, object.toString(), "UTF-8");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * "vpn_prefs" is separate from "app.prefs" used for the Google account and "vpn.prefs" used by
     * writeVpnConfig.
     */
    public static SharedPreferences getVpnPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as 0.
     */
    public static long getVpnPrefLong(Context context, String key) {
        return getVpnPrefs(context).getLong(key, 0);
    }

    public static String getVpnPrefString(Context context, String key, String defVal) {
        return getVpnPrefs(context).getString(key, defVal);
    }

    /**
     * apply updates the in-memory value at once and writes to disk asynchronously.
     */
    public static void setVpnPrefString(Context context, String key, String val) {
        getVpnPrefs(context).edit().putString(key, val).apply();
    }

    public static void setVpnPrefLong(Context context, String key, long value) {
        getVpnPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Writes the OpenVPN profile client.conf in the cache directory for the config at index absId.
     * Returns false without writing when the server or its config list is null or absId is at or
     * beyond the list size. A null entry still gets the template plus the management lines,
     * without remote rewriting. IOException from the write is thrown to the caller.
     */
    public static boolean writeVpnConfig(Context context, VpnServer server, int absId) throws IOException {
        if (server == null || server.getConfigs() == null || absId >= server.getConfigs().size()) {
            return false;
        }

        VpnConfig config = server.getConfigs().get(absId);
        String vpnProfileFile = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        String baseConfig = ConfigTemplate.getTemplate();
        if (config != null) {
            SharedPreferences prefs = context.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE);
            // Values under "ip", "port", "proto" and "key" in "vpn.prefs" take precedence; the
            // server host and config fields are used only when those keys are absent.
            String lastIp = prefs.getString("ip", server.host);
            int lastPort = prefs.getInt("port", config.port);
            String lastProto = prefs.getString("proto", config.proto);
            String lastKey = prefs.getString("key", config.key);
            // Records the values actually used under the last_* keys; the ip, port, proto and key
            // entries themselves are not changed here.
            prefs.edit()
                    .putString("last_ip", lastIp)
                    .putInt("last_port", lastPort)
                    .putString("last_proto", lastProto)
                    .putString("last_key", lastKey)
                    .apply();

            if (OpenVpnService.isDebug()) {
                Log.w("openvpn", "Connecting to " + lastIp + " port:" + lastPort + "(" + lastProto + ")");
            }

            // The type checks run in this order, so a config matching several types takes the
            // first branch; only ObscureConfig appends extra lines, the other two only rewrite the
            // remote line.
            if (config instanceof ObscureConfig) {
                ObscureConfig item = (ObscureConfig) config;
                String str = String.format(Locale.US, "remote %s %d %s", lastIp, lastPort, lastProto);
                // The MTU and obscure-key lines are appended after the template text, each ended
                // with CRLF like the rest of the profile.
                baseConfig += String.format(Locale.US, "\r\ncontrol-channel-mtu %d\r\n", item.controlChannelMtu);
                baseConfig += String.format("obscure-key %s\r\n", lastKey);
                // The pattern matches from each occurrence of "remote" to the end of its line,
                // since dot stops at line terminators, and each match is replaced with the new
                // remote line.
                baseConfig = baseConfig.replaceAll("remote(.*)", str);
            } else if (config instanceof BasicConfig) {
                baseConfig = baseConfig.replaceAll("remote(.*)",
                        String.format(Locale.US, "remote %s %d %s", lastIp, lastPort, lastProto));
            } else if (config instanceof DefaultConfig) {
                baseConfig = baseConfig.replaceAll("remote(.*)",
                        String.format(Locale.US, "remote %s %d %s", lastIp, lastPort, lastProto));
            }

            //set current select config
            config.selected = true;

            //clear other config selection flag
            for (int i = 0; i < server.getConfigs().size(); i++) {
                VpnConfig cc = server.getConfigs().get(i);
                // Identity comparison, so only this exact object keeps selected = true even if
                // another entry is equal to it.
                if (cc != config) {
                    cc.selected = false;
                }
            }
        }
        // Management over a Unix socket whose path is built from the package name;
        // management-hold, management-query-passwords and management-client make OpenVPN wait for
        // and take credentials from the management connection instead of starting on its own.
        baseConfig += String.format(Locale.US, "\r\nmanagement /data/data/%s/cache/mgmtsocket unix\r\n",
                context.getPackageName());
        baseConfig += "management-client\r\n";
        baseConfig += "management-query-passwords\r\n";
        baseConfig += "management-hold\r\n";
        baseConfig += "machine-readable-output\r\n";

        FileUtils.writeString(vpnProfileFile, baseConfig, "UTF-8");
        return true;
    }

    /**
     * Namespaces the key with the package, so package "com.x" and key "token" give
     * "com.x.vpnsdk.token"; a null context gives ".vpnsdk.token".
     */
    public static String getVpnSdkKey(Context context, String key) {
        return (context == null ? "" : context.getPackageName()) + ".vpnsdk." + key;
    }

    /**
     * Name and country both hold the country code uppercased with Locale.US; a null server gives a
     * null node.
     */
    public static VpnNode toVpnNode(VpnServer server) {
        VpnNode node = null;
        if (server != null) {
            node = new VpnNode();
            node.setPriority(server.getPriority());
            node.setName(server.countryCode.toUpperCase(Locale.US));
            node.setHost(server.host);
            node.setScore(server.getScore());
            node.setVip(server.vip);

            node.setCountry(server.countryCode.toUpperCase(Locale.US)); //the country code
            node.setArea(server.area);
        }
        return node;
    }

    /**
     * Returns null rather than an empty list for null or empty input; unlike buildNodeList it
     * applies no score, tier or per-country filter.
     */
    public static List<VpnNode> toVpnNodes(List<VpnServer> servers) {
        List<VpnNode> nodes = null;
        if (servers != null && servers.size() != 0) {
            nodes = new ArrayList<>();
            for (VpnServer server : servers) {
                nodes.add(toVpnNode(server));
            }
            Collections.sort(nodes);
        }
        return nodes;
    }

    /**
     * First server in VpnData.servers whose host equals the node's host; a null node or no match
     * gives null.
     */
    public static VpnServer findServer(VpnNode node) {
        if (node != null) {
            for (VpnServer server : VpnData.servers) {
                if (server.host.equals(node.getHost())) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * An empty country matches any node; the area is checked only when a country is given and
     * already matches, and both comparisons ignore case.
     */
    private static boolean matchesNode(VpnNode node, String countryCode, String areaCode) {
        boolean matched = true;
        if (!TextUtils.isEmpty(countryCode)) {
            matched = node.getCountry().equalsIgnoreCase(countryCode);
            if (matched) {
                if (!TextUtils.isEmpty(areaCode)) {
                    matched = node.getArea().equalsIgnoreCase(areaCode);
                }
            }
        }
        return matched;
    }

    /**
     * Three passes from index onward: exact country and area, then country only, then any node of
     * the requested tier. Asking for JP/tokyo with no tokyo node but a JP osaka node returns
     * osaka; with no JP node the first node of that tier is returned. Nodes before index are never
     * considered, and an index at or past the size gives null.
     */
    private static VpnNode findNodeFrom(boolean vipNode, String countryCode, String areaCode, List<VpnNode> nodes, int index) {
        VpnNode node;
        for (int i = index; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (node.isVip() == vipNode && matchesNode(node, countryCode, areaCode)) {
                return node;
            }
        }

        for (int i = index; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (node.isVip() == vipNode && matchesNode(node, countryCode, null)) {
                return node;
            }
        }

        for (int i = index; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (node.isVip() == vipNode) {
                return node;
            }
        }

        return null;
    }

    /**
     * A failed VIP search falls back to free nodes with the same criteria; a free search never
     * falls back to VIP.
     */
    public static VpnNode findBestNode(boolean vipNode, String countryCode, String areaCode, List<VpnNode> nodes, int index) {
        VpnNode node = findNodeFrom(vipNode, countryCode, areaCode, nodes, index);
        if (node == null && vipNode) {
            node = findNodeFrom(false, countryCode, areaCode, nodes, index);
        }
        return node;
    }

    /**
     * Reads a string from the application's manifest meta-data. A missing bundle, whose
     * NullPointerException is caught, a missing key, a non-string value or an empty value all
     * leave defaultValue.
     */
    public static String getMetaDataString(Context context, String key, String defaultValue) {
        String keyStr = defaultValue;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            String metaValue = info.metaData.getString(key);
            if (metaValue != null && metaValue.length() > 0) {
                keyStr = metaValue;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return keyStr;
    }
}
