/*
 * Gives every band screen the shared database helper, a Bluetooth LE scan with a time-out, and
 * commands for BluetoothLeService sent as startService intents carrying a "cmd" extra. Scan
 * results and the time-out leave as broadcasts, so screens learn of bands through receivers rather
 * than return values. The scan state and its time-out runnable belong to each activity instance,
 * while the database helper is a static field that every subclass's onCreate replaces.
 */
package com.lanratra.ibraceletplus.zebfit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base of the screens that talk to the band: opens the database, scans for bands and sends
 * commands to BluetoothLeService.
 */
public class BleFragmentActivity extends Activity {
    /**
     * Static and reassigned by every subclass onCreate, so all screens share whichever helper
     * opened last; it is null until the first screen has been created.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    /** Held by this app alone (signature), so the screens' receivers take no other app's broadcasts. */
    public static final String BROADCAST_PERMISSION = "com.lanratra.ibraceletplus.zebfit.permission.BROADCAST";

    /** While true, onDestroy stops BluetoothLeService. */
    protected boolean bStopService = true;

    /**
     * In milliseconds: a scan not stopped within 10 s is ended by scanTimeout.
     */
    private static final long SCAN_PERIOD = 10000;
    private final Handler scanHandler = new Handler();
    private boolean bScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen opens zebfit.db at version 2; raising that number makes onUpgrade drop and
        // recreate all tables.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "zebfit.db", null, 2);
    }

    @Override
    protected void onDestroy() {
        if (bStopService) {
            // Runs whenever a screen closes unless a subclass clears bStopService; the service's
            // own onDestroy then closes the band's GATT client.
            stopService(new Intent(this, BluetoothLeService.class));
        }
        super.onDestroy();
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Each callback becomes its own broadcast and nothing filters repeats, so receivers
            // see every report the adapter delivers.
            Intent intent = new Intent("zebfit.SCANDEVICEDATA_BROADCAST");
            intent.putExtra("device_name", device.getName());
            intent.putExtra("device_address", device.getAddress());
            sendBroadcast(intent);
        }
    };

    /**
     * Runs on the main looper SCAN_PERIOD after a start; the scan is stopped before the broadcast,
     * so a receiver that restarts it is not rejected by the guard in scanLeDevice.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            sendBroadcast(new Intent("zebfit.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"));
        }
    };

    /** Starts or stops a LE scan; a scan still running after SCAN_PERIOD stops and reports a time-out. */
    public void scanLeDevice(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The guard makes repeated calls harmless: starting while scanning or stopping while idle
        // does nothing, so no second time-out is posted and the callback is never registered
        // twice.
        if (adapter == null || enable == bScanning) {
            return;
        }
        bScanning = enable;
        if (enable) {
            scanHandler.postDelayed(scanTimeout, SCAN_PERIOD);
            adapter.startLeScan(mLeScanCallback);
        } else {
            // Removing the pending time-out first keeps a scan stopped by hand from later
            // reporting a time-out.
            scanHandler.removeCallbacks(scanTimeout);
            adapter.stopLeScan(mLeScanCallback);
        }
    }

    public void readDeviceInfo() {
        // Nothing comes back directly; the versions arrive later as a broadcast, and the service
        // skips the read unless the band is connected.
        startService(new Intent(this, BluetoothLeService.class).putExtra("cmd", "readDeviceInfo"));
    }

    public void reconnectBleDevice(String address) {
        // Starts the service if it is not running; the service closes any earlier connection
        // before opening this one.
        startService(new Intent(this, BluetoothLeService.class).putExtra("cmd", "connect").putExtra("address", address));
    }
}
