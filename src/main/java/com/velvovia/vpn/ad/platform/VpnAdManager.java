/*
 * Keeps one shared manager that reads the promo config on each prepare, downloads its package on a
 * background thread when the file is missing, and opens the system installer for it. AdCache calls
 * prepare before checking the file, so a promo is offered only on a later call once the download
 * has finished. An activity passed to getInstance becomes the shared context; release drops the
 * config and falls back to the application context.
 */
package com.velvovia.vpn.ad.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VpnUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The app's own full-screen promo: its config, the download of its package and its install.
 */
public class VpnAdManager {

    private static VpnAdManager instance;
    private Context context;
    private AdConfig adConfig;
    /**
     * Set while a download thread runs, so repeated prepare calls do not start a second download
     * of the same file.
     */
    private boolean downloading;

    /** The promo activity given last is the one that install() starts the installer from, for its result. */
    public static synchronized VpnAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new VpnAdManager();
        }
        // A non-activity context is stored only when none is set, so the application context does
        // not replace an activity given earlier.
        if (instance.context == null || context instanceof Activity) {
            instance.context = context;
        }
        return instance;
    }

    /** Reads the config and downloads the package when it is not there yet. */
    public void prepare() {
        File folder = new File(context.getFilesDir(), "vpn_ad");
        adConfig = AdConfig.fromJson(StatTracker.getConfigJson("vpn_ad.json"), folder);
        // With an empty apk_url there is nothing to fetch; the config is still kept, but without
        // its file AdCache offers no ad.
        if (adConfig != null && !adConfig.getAdInfo().file.exists() && !adConfig.apkUrl.isEmpty() && !downloading) {
            downloading = true;
            folder.mkdirs();
            final String url = adConfig.apkUrl;
            final File file = adConfig.getAdInfo().file;
            new Thread() {
                @Override
                public void run() {
                    download(url, file);
                    downloading = false;
                }
            }.start();
        }
    }

    private static void download(String url, File file) {
        // Bytes go to a .part file that is renamed only after the whole stream is copied, so an
        // unfinished download does not appear under the name that exists() checks.
        File part = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new URL(url).openStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.close();
            part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            VpnUtils.closeQuietly(in);
            VpnUtils.closeQuietly(out);
        }
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /** Starts the installer for the downloaded package, with request code 1. */
    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(adConfig.getAdInfo().file), "application/vnd.android.package-archive");
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void release() {
        adConfig = null;
        context = context.getApplicationContext();
    }
}
