/*
 * About screen that shows the app version and handles three taps. The version row runs a forced
 * Umeng update check, whose listener opens the store listing or shows a toast that no update
 * exists. The privacy row opens PrivacyPolicyActivity, and repeated taps on the app icon open an
 * easter-egg dialog. The icon tap count lives in clickCount and is reset each time the screen
 * starts.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.infvpn.pro.free.R;
import co.mellevel.lib.utils.VpnUtils;
import com.velvovia.vpn.dialog.EasterEggDialog;
import com.velvovia.vpn.util.ToastHelper;
import com.velvovia.vpn.util.AppUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutActivity extends BaseActivity {

    private int clickCount = 0;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textViewVersion:
                    checkUpdate();
                    break;
                case R.id.textViewPrivacyPolicy:
                    openPrivacyPolicy();
                    break;
                case R.id.imageViewAppIcon:
                    clickCount += 1;
                    // The dialog appears on the sixth tap and again on every later tap until
                    // onStart resets the count.
                    if (clickCount > 5) {
                        EasterEggDialog.show(AboutActivity.this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private UmengUpdateListener updateListener = new UmengUpdateListener() {
        @Override
        public void onUpdateReturned(int status, UpdateResponse updateResponse) {
            switch (status) {
                // Only statuses 0 and 1 are handled; any other status returned by the agent is
                // ignored without feedback.
                case 0: // has update
                    AppUtils.openMarket(AboutActivity.this, getPackageName());
                    break;
                case 1: // has no update
                    ToastHelper.showLong(AboutActivity.this, R.string.settings_version_no_update);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counting restarts each time the screen becomes visible, so all six taps must fall in one
        // visit.
        clickCount = 0;
    }

    private void setupViews() {
        String version = "V " + VpnUtils.getAppVersionName(this);
        TextView textViewVersion = (TextView) findViewById(R.id.textViewCurrentVersion);
        textViewVersion.setText(version);
        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
        findViewById(R.id.imageViewAppIcon).setOnClickListener(clickListener);
    }

    private void checkUpdate() {
        // The listener is set before the forced check so that its result reaches onUpdateReturned.
        UmengUpdateAgent.setUpdateListener(updateListener);
        UmengUpdateAgent.forceUpdate(this);
        ToastHelper.showShort(this, R.string.settings_version_checking);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

}
