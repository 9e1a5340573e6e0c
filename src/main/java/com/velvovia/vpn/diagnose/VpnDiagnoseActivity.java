package com.velvovia.vpn.diagnose;

import android.os.Bundle;

import co.mellevel.lib.VpnManager;

import com.infvpn.pro.free.R;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.fragment.ScanningFragment;
import com.velvovia.vpn.fragment.SpeedTestFragment;

/**
 * Diagnosis: the speed test above the scan of the sites. Test records that could not be sent
 * before are sent again.
 */
public class VpnDiagnoseActivity extends BaseActivity {

    private ScanningFragment scanningFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        scanningFragment = new ScanningFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutSpeedTest, new SpeedTestFragment())
                .replace(R.id.layoutScanning, scanningFragment)
                .commit();
        // This runs on every creation, rotation included, so pending records get another try each
        // time the screen opens.
        SpeedTestFragment.uploadPendingRecords(this);
    }

    /** Without the VPN, the browser is not secured and the sites count as blocked until probed. */
    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so a VPN that went down while away resets the list on
        // return.
        if (!VpnManager.getInstance().isConnected()) {
            scanningFragment.resetStates();
        }
    }
}
