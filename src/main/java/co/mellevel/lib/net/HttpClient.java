/*
 * One shared client for blocking HTTP POSTs of JSON, to be called off the main thread. postJson
 * writes the body, checks the status and reads the whole answer as UTF-8 text.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.VpnUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpClient {

    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /** Posts the object as JSON and returns the body of the answer; a status other than 200 throws. */
    public String postJson(String url, JSONObject object) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 seconds and each read may wait 15 seconds before an exception.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Opening the output stream starts the request; it is closed before the status is read.
        OutputStream out = connection.getOutputStream();
        try {
            out.write(object.toString().getBytes("UTF-8"));
        } finally {
            VpnUtils.closeQuietly(out);
        }
        // Any other status, including other 2xx codes, throws; the message names the code and the
        // URL.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        // readString reads the body to its end and closes the stream.
        return FileUtils.readString(connection.getInputStream(), "UTF-8");
    }
}
