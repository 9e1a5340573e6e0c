package com.velvovia.vpn.f;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.b.AppInitializer;

/**
 * Loads a promoted app's icon into the disk cache, then tells the grid (ICON_LOADED).
 */
public class PromoIconLoader extends Thread {

    private final AppInitializer item;

    public PromoIconLoader(AppInitializer item) {
        this.item = item;
    }

    @Override
    public void run() {
        // loadImageSync blocks, which is why this is a thread; the broadcast goes out only when an
        // image loaded, never on failure.
        if (ImageLoader.getInstance().loadImageSync(item.iconUrl) != null) {
            AppContext.getContext().sendBroadcast(new Intent("com.velvovia.vpn.data.VpnAppPromo.ICON_LOADED"));
        }
    }
}
