/*
 * Launcher screen that, after its base onCreate has opened the database, registers for version
 * broadcasts and asks BluetoothLeService to connect to the last bound band. The version chain the
 * service runs after connecting ends in a broadcast that this screen saves in a static field,
 * which other screens can read through getdeviceVersion even after this one is gone. Each button
 * opens one screen; both history buttons open the same activity, with type 1 or 2.
 */
package com.lanratra.ibraceletplus.zebfit.theme.premier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.lanratra.ibraceletplus.zebfit.BleFragmentActivity;
import com.lanratra.ibraceletplus.zebfit.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.zebfit.OtaActivity;
import com.lanratra.ibraceletplus.zebfit.OtaFirstAidActivity;
import com.lanratra.ibraceletplus.zebfit.R;

/**
 * The launcher: connects to the bound band and opens each screen.
 */
public class PremierMainActivity extends BleFragmentActivity implements View.OnClickListener {

    /** The firmware version, as hex, that the band reported last. */
    private static String deviceVersion = "";

    /**
     * Returns the empty string until a firmware version has arrived.
     */
    public static String getdeviceVersion() {
        return deviceVersion;
    }

    private final BroadcastReceiver mDeviceVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without fwVer leaves the last version in place.
            if (intent.getStringExtra("fwVer") != null) {
                deviceVersion = intent.getStringExtra("fwVer");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premier_main);
        findViewById(R.id.main_firmware_update).setOnClickListener(this);
        findViewById(R.id.main_firmware_first_aid).setOnClickListener(this);
        findViewById(R.id.main_heart_rate_history).setOnClickListener(this);
        findViewById(R.id.main_blood_pressure_history).setOnClickListener(this);
        findViewById(R.id.main_notification_apps).setOnClickListener(this);

        // Registered before reconnecting so the version broadcast from the new connection cannot
        // arrive unheard; only senders holding BROADCAST_PERMISSION reach it.
        registerReceiver(mDeviceVersionReceiver, new IntentFilter("zebfit.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION"), BROADCAST_PERMISSION, null);

        String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
        // getBleDeviceInfo gives a null address when no band is bound, so a fresh install sends no
        // connect command.
        if (address != null) {
            reconnectBleDevice(address);
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy then stops BluetoothLeService because bStopService stays true here, so
        // leaving the launcher drops the band's connection.
        unregisterReceiver(mDeviceVersionReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_firmware_update:
                startActivity(new Intent(this, OtaActivity.class));
                break;
            case R.id.main_firmware_first_aid:
                startActivity(new Intent(this, OtaFirstAidActivity.class));
                break;
            case R.id.main_heart_rate_history:
                // Heart-rate and blood-pressure history share one screen, told apart only by the
                // type extra.
                startActivity(new Intent(this, DupHealthDataActivity.class).putExtra("type", 1));
                break;
            case R.id.main_blood_pressure_history:
                startActivity(new Intent(this, DupHealthDataActivity.class).putExtra("type", 2));
                break;
            case R.id.main_notification_apps:
                startActivity(new Intent(this, AppShowNotificationActivity.class));
                break;
        }
    }
}
