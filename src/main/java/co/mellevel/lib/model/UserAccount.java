package co.mellevel.lib.model;

import co.mellevel.lib.utils.VpnUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN account the API gave this device. The remaining time is VIP time, in seconds; it runs
 * down from the moment the server last reported it. An account is stale until the server has
 * confirmed it with a refresh.
 */
public class UserAccount {

    public int uid;
    public String token;
    public String activatedAt;
    public int userId;
    /**
     * Every new account starts stale; toJson does not store this flag.
     */
    public boolean stale = true;
    public long remainBytes;
    public long remainTime;
    public long refreshedAt;

    public void setRemaining(long remainBytes, long remainTime) {
        this.remainBytes = remainBytes;
        this.remainTime = remainTime;
        // The countdown restarts from now, so pass only values the server has just reported.
        this.refreshedAt = System.currentTimeMillis();
    }

    public long getRemainTime() {
        // Seconds left after the time since the refresh, never below 0: 3600 reported ten minutes
        // ago gives 3000.
        return Math.max(0, remainTime - (System.currentTimeMillis() - refreshedAt) / 1000);
    }

    public static JSONObject toJson(UserAccount account) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", account.uid);
        object.put("token", account.token);
        object.put("activated_at", account.activatedAt);
        object.put("user_id", account.userId);
        object.put("remain_bytes", account.remainBytes);
        object.put("remain_time", account.remainTime);
        object.put("refreshed_at", account.refreshedAt);
        return object;
    }

    public static UserAccount fromJson(JSONObject object) throws JSONException {
        // Missing remaining values read as 0; a refreshedAt of 0 makes the remaining time read as
        // 0 at once.
        UserAccount account = VpnUtils.parseUserAccount(object);
        account.remainBytes = object.optLong("remain_bytes");
        account.remainTime = object.optLong("remain_time");
        account.refreshedAt = object.optLong("refreshed_at");
        return account;
    }
}
