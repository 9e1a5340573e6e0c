package com.velvovia.vpn.app;

import android.os.Bundle;

import com.velvovia.vpn.fragment.FreeVipFragment;

/** Free VIP: install a suggested app to get VIP days. */
public class VipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; adding another here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FreeVipFragment()).commit();
        }
    }
}
