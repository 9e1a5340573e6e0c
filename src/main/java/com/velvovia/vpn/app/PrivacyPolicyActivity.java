/*
 * Shows the privacy policy text in a padded, scrollable view that fills the screen.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.infvpn.pro.free.R;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_policy);
        TextView textView = new TextView(this);
        // Padding is in pixels, not dp, so the margin looks smaller on denser screens.
        textView.setPadding(32, 32, 32, 32);
        textView.setText(R.string.privacy_policy_text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
