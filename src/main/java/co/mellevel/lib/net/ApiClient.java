/*
 * One shared client that sends each API call as a JSON POST through HttpClient and returns the
 * answer's body; any HTTP failure reaches the caller as an IOException.
 */
package co.mellevel.lib.net;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Calls of the VPN provider's API.
 */
public class ApiClient {

    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    public String post(String url, JSONObject object) throws IOException {
        return HttpClient.getInstance().postJson(url, object);
    }
}
