package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.infvpn.pro.free.R;

/** Over the store page: a hint to give five stars. A tap closes it. */
public class RateHintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        // The centred text view is the whole screen, so a tap anywhere reaches it.
        hint.setGravity(Gravity.CENTER);
        hint.setText(R.string.rate_hint);
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(hint);
    }
}
