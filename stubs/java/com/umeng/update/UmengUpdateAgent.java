/*
 * Stand-in for the update SDK's agent (the real SDK and its server are not available). The newest
 * version is a local setting: "version_code" of umeng_update.json in the app's files folder. It
 * answers 0 (update) when that is above the installed versionCode, else 1 (no update), on the
 * main thread.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class UmengUpdateAgent {

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void forceUpdate(Context context) {
        int newest = 0;
        int installed = 0;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            File file = new File(context.getFilesDir(), "umeng_update.json");
            if (file.exists()) {
                newest = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optInt("version_code");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int status = newest > installed ? 0 : 1;
        final UpdateResponse response = new UpdateResponse(newest);
        final UmengUpdateListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onUpdateReturned(status, response);
                }
            }
        });
    }
}
