package com.galvonor.zigbeevipseries.activity;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galvonor.zigbeevipseries.R;
import com.galvonor.zigbeevipseries.service.SharedPrefManager;

/**
 * Installer's settings, opened from Dialog_Password: the remote server address and the home
 * Wi-Fi name on which the app connects locally. The SSID is kept as WifiInfo.getSSID() gives it,
 * quotes included.
 */
public class EngineerActivity extends Activity {

    private EditText etRemoteUrl;
    private EditText etMainSsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineer);
        etRemoteUrl = (EditText) findViewById(R.id.etRemoteUrl);
        etMainSsid = (EditText) findViewById(R.id.etMainSsid);
        // getMainSSID loads the preferences that getRemoteUrl reads.
        String ssid = SharedPrefManager.getMainSSID(this);
        if (ssid.isEmpty()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
        }
        etMainSsid.setText(ssid);
        etRemoteUrl.setText(SharedPrefManager.getRemoteUrl());
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.setRemoteUrl(EngineerActivity.this, etRemoteUrl.getText().toString());
                SharedPrefManager.setMainSSID(EngineerActivity.this, etMainSsid.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
