/*
 * Boots the real application class under Robolectric, looks up the launcher activity through the
 * package manager and runs it through setup. It then waits for the VpnManager singleton to report
 * servers, walks the visible view tree and prints each non-empty text as a plain-text picture of
 * the first screen.
 */
package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;

import com.velvovia.vpn.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start, under Robolectric as the host: starts the manifest's launcher activity and prints
 * what its screen shows. Run it after the API stand-in (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Asking the package manager ties the run to whichever activity the manifest marks as
        // launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Idles the main looper up to 100 times with 50 ms pauses, about five seconds; if servers
        // never arrive, the screen is printed anyway without failing.
        for (int i = 0; i < 100 && !VpnManager.getInstance().hasServers(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
