/*
 * Shows the FAQ as an expandable list filling the screen, with the adapter given the key "faq" to
 * fill it.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.adapter.FaqAdapter;

public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.faq);
        ExpandableListView listView = new ExpandableListView(this);
        listView.setAdapter(new FaqAdapter(this, "faq"));
        setContentView(listView);
    }
}
