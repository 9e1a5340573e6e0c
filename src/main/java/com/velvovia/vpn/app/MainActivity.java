/*
 * Sets up the drawer, puts the connect, promo and menu fragments into their slots, and relays
 * calls to the connect fragment. The menu fragment is given the drawer layout; startConnecting
 * lets other code connect as the button does, and status changes refresh the options menu and may
 * open the app saved in AppState.pendingPackage.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.fragment.ConnectFragment;
import com.velvovia.vpn.fragment.MenuFragment;
import com.velvovia.vpn.fragment.PromoAppFragment;
import com.velvovia.vpn.util.AppUtils;

/**
 * The start: the connect button and the promoted apps, with the menu in a drawer.
 */
public class MainActivity extends BaseActivity {

    private ConnectFragment connectFragment;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // syncState after setDisplayHomeAsUpEnabled makes the action bar's home icon match the
        // drawer's open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        connectFragment = new ConnectFragment();
        MenuFragment menuFragment = new MenuFragment();
        menuFragment.setDrawerLayout(drawerLayout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutConnectFragment, connectFragment)
                .replace(R.id.layoutPromoFragment, new PromoAppFragment())
                .replace(R.id.layoutMenuFragment, menuFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button and returns true for it; any other item falls through
        // to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Connects as a tap on the connect button does. */
    public void startConnecting() {
        // connectFragment is assigned in onCreate, so this needs onCreate to have run.
        connectFragment.connect();
    }

    /** Once connected, the promoted app that waited for the connection opens. */
    public void onVpnStatusChanged(boolean connected) {
        invalidateOptionsMenu();
        if (connected && AppState.pendingPackage != null) {
            AppUtils.launchApp(this, AppState.pendingPackage);
            // Cleared after launching so a later connection does not open the same app again.
            AppState.pendingPackage = null;
        }
    }
}
