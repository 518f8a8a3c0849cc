/*
 * Keeps one GATT connection to the band and turns the commands that arrive through onStartCommand
 * into GATT operations. State moves to 1 on connect, to 2 when the callback reports a connection,
 * and back to 0 on disconnect or destroy; each change is saved as running data and broadcast.
 * After a connection the callback discovers services and reads the firmware revision, whose answer
 * triggers the hardware-revision read, and the pair goes out as one version broadcast.
 * getCharacteristic returns null unless the state is 2, so reads and the bootloader write are
 * silently skipped while disconnected.
 */
package com.lanratra.ibraceletplus.zebfit;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;

import com.lanratra.ibraceletplus.zebfit.utils.SysUtils;

import java.util.UUID;

/**
 * The link to the band. Commands come as startService intents with the extra "cmd":
 * "connect" (with "address"), "readDeviceInfo" and "startUpgradeFirmware".
 */
public class BluetoothLeService extends Service {
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /** Nordic's experimental buttonless DFU: service and characteristic share this UUID. */
    private static final UUID BUTTONLESS_DFU = UUID.fromString("8e400001-f315-4f60-9fb8-838830daea50");

    /**
     * Opens its own helper rather than the activities' static one, so it does not depend on any
     * screen having run onCreate.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Mirrors the value last passed to setBleState; getCharacteristic checks it for 2.
     */
    private int bleState = 0;
    /**
     * Firmware revision as hex from the first read, kept until the hardware read completes so that
     * both go out in one broadcast.
     */
    private String fwVer;

    @Override
    public void onCreate() {
        super.onCreate();
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "zebfit.db", null, 2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below lets the system restart the service with a null intent, which is
        // tolerated here; an unknown or missing cmd does nothing.
        String cmd = intent == null ? null : intent.getStringExtra("cmd");
        if ("connect".equals(cmd)) {
            connect(intent.getStringExtra("address"));
        } else if ("readDeviceInfo".equals(cmd)) {
            readDeviceInfo();
        } else if ("startUpgradeFirmware".equals(cmd)) {
            startUpgradeFirmware();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mBluetoothGatt != null) {
            // Nulling the field after closing makes later commands see no connection.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        setBleState(0);
        super.onDestroy();
    }

    private void connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return;
        }
        if (mBluetoothGatt != null) {
            // The previous client is closed before the field is replaced, so a repeated connect to
            // the same address leaves one client, not two.
            mBluetoothGatt.close();
        }
        // State 1 is stored before connectGatt starts, so it cannot overwrite a 2 or 0 that the
        // callback sets afterwards.
        setBleState(1);
        // autoConnect false asks for a direct attempt; mGattCallback receives the outcome.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    /** Stores the state as running data "cur_ble_state" (0 disconnected, 1 connecting, 2 connected) and broadcasts it. */
    private void setBleState(int state) {
        bleState = state;
        // Writing to running data lets screens read the state at any time without having caught
        // the broadcast.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(state));
        Intent intent = new Intent("zebfit.BLESTATECHANGED_BROADCAST");
        intent.putExtra("state", state);
        sendBroadcast(intent);
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        // Null when there is no client, the state is not 2, or discovery has not found the
        // service.
        BluetoothGattService gattService = (mBluetoothGatt == null || bleState != 2) ? null : mBluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /** Reads the firmware revision; its answer reads the hardware revision, and that answer is broadcast. */
    private void readDeviceInfo() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(DEVICE_INFORMATION_SERVICE, FIRMWARE_REVISION);
        if (characteristic != null) {
            // The answer arrives in onCharacteristicRead, which continues the chain.
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    private void startUpgradeFirmware() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(BUTTONLESS_DFU, BUTTONLESS_DFU);
        // A band that is not connected or lacks the DFU characteristic gets an error broadcast
        // instead of the write.
        if (characteristic == null) {
            Intent intent = new Intent("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
            intent.putExtra("errStr", getString(R.string.upgrade_enter_bootloader_error));
            sendBroadcast(intent);
            return;
        }
        characteristic.setValue(new byte[]{0x01});
        // The start broadcast follows as soon as the write is queued; no write callback is
        // awaited.
        mBluetoothGatt.writeCharacteristic(characteristic);
        Intent intent = new Intent("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        intent.putExtra("message", getString(R.string.upgrade_enter_bootloader));
        sendBroadcast(intent);
    }

    private void notifyDeviceVersion(String hwVer) {
        Intent intent = new Intent("zebfit.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        intent.putExtra("fwVer", fwVer);
        intent.putExtra("hwVer", hwVer);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting, are ignored; discovery is started at once because
            // getService finds nothing until it completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setBleState(2);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT client stays open on disconnect; the next connect or onDestroy closes
                // it.
                setBleState(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Every successful discovery starts the version chain, so each connection reports
                // its versions without a command.
                readDeviceInfo();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read ends the chain here, so no version broadcast is sent for that
            // connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (FIRMWARE_REVISION.equals(characteristic.getUuid())) {
                // upper-case hex without spaces; the screens decode it with SysUtils.hexStr2Str
                fwVer = SysUtils.printHexString(characteristic.getValue()).replace(" ", "");
                // GATT allows one outstanding operation, so the second read is issued only from
                // the first read's callback; if it cannot start, the firmware version is still
                // broadcast with a null hardware version.
                BluetoothGattCharacteristic hardware = getCharacteristic(DEVICE_INFORMATION_SERVICE, HARDWARE_REVISION);
                if (hardware == null || !gatt.readCharacteristic(hardware)) {
                    notifyDeviceVersion(null);
                }
            } else if (HARDWARE_REVISION.equals(characteristic.getUuid())) {
                // Decodes the whole value as text from offset 0, so the hardware version is sent
                // as text while the firmware version stays hex.
                notifyDeviceVersion(characteristic.getStringValue(0));
            }
        }
    };
}
