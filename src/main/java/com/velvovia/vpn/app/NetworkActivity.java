/*
 * Shows free or VIP servers in one list, starting with VIP when the user has VIP time, and a menu
 * item flips between the two. A tap stores the chosen server's country, area and VIP flag in
 * preferences and sets AppState.currentNode, then closes; a row with an empty country clears the
 * choice instead.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VipUtils;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.adapter.ServerListAdapter;
import com.velvovia.vpn.data.AppState;

/**
 * The server list, free or VIP (the menu switches); the chosen row is the server of the next
 * connection.
 */
public class NetworkActivity extends BaseActivity {

    private ListView listView;
    private boolean vipMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.servers);
        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose((VpnNode) parent.getItemAtPosition(position));
            }
        });
        setContentView(listView);
        showNodes(VipUtils.isVip());
    }

    private void showNodes(boolean vip) {
        // Set before invalidateOptionsMenu so the rebuilt menu offers the other list, e.g. VIP
        // mode shows a Free item.
        vipMode = vip;
        listView.setAdapter(new ServerListAdapter(this, vip));
        invalidateOptionsMenu();
    }

    /** A VIP row takes VIP time: without it the free-VIP page opens and nothing is stored. */
    private void choose(VpnNode node) {
        if (node.isVip() && !VipUtils.isVip()) {
            startActivity(new Intent(this, VipActivity.class));
            return;
        }
        SharedPreferences.Editor editor = AppContext.getPrefs().edit();
        // An empty country removes only checked_country and nulls currentNode; checked_area and
        // checked_vip keep their old values.
        if (TextUtils.isEmpty(node.getCountry())) {
            editor.remove("checked_country");
            AppState.currentNode = null;
        } else {
            editor.putString("checked_country", node.getCountry())
                    .putString("checked_area", node.getArea())
                    .putBoolean("checked_vip", node.isVip());
            AppState.currentNode = node;
        }
        // apply saves asynchronously, but AppState.currentNode already holds the choice in memory.
        editor.apply();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(vipMode ? R.string.free : R.string.vip).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item flips the list, since the menu holds just the one item.
        showNodes(!vipMode);
        return true;
    }
}
