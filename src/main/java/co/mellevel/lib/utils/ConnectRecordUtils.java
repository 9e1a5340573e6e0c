/*
 * Appends a connection record with host, status, server id and current time to a JSON array file,
 * keeping the newest fifty and dropping the oldest.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The record of the last connections (connect_record.json), newest last, fifty at most.
 */
public class ConnectRecordUtils {

    private static final int MAX_RECORDS = 50;

    /**
     * synchronized, so two threads cannot both read the same file and overwrite each other's
     * record.
     */
    public static synchronized void record(Context context, String host, int status, String serverId) {
        String file = VpnUtils.getFilePath(context, "connect_record.json");
        try {
            // A missing file starts an empty array.
            JSONArray records = new File(file).exists() ? new JSONArray(FileUtils.readString(file, "UTF-8")) : new JSONArray();
            records.put(new JSONObject()
                    .put("host", host)
                    .put("status", status)
                    .put("server", serverId == null ? "" : serverId)
                    .put("time", System.currentTimeMillis()));
            // Oldest records are removed from the front: after the 51st append, index 0 goes and
            // 50 remain.
            while (records.length() > MAX_RECORDS) {
                records.remove(0);
            }
            FileUtils.writeString(file, records.toString(), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a file that is not a JSON array, drops this record and leaves
            // the file unchanged.
            e.printStackTrace();
        }
    }
}
