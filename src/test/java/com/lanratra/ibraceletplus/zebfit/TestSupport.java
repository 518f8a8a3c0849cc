/*
 * Shared Robolectric helpers: the test application, a helper on the app's SQLite database, a wait
 * that drains the main looper, and a simulated band. Band ties them together. Code under test
 * starts BluetoothLeService, and the test calls handNextCommand to deliver that intent to one
 * created service instance. On a connect command the band publishes its GATT services on the
 * newest connection and reports it connected. Each call consumes the next started service intent,
 * so calls must follow the order in which the app starts commands.
 */
package com.lanratra.ibraceletplus.zebfit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class TestSupport {
    /**
     * Address of the simulated band; it is also the address reported in notifyConnection and the
     * device other tests store on record.
     */
    public static final String BAND = "AA:BB:CC:DD:EE:01";
    /**
     * The same UUID serves for both the service and its single writable characteristic.
     */
    public static final UUID BUTTONLESS_DFU = UUID.fromString("8e400001-f315-4f60-9fb8-838830daea50");

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static IBraceletplusSQLiteHelper helper() {
        // Each call makes a new helper for the database named zebfit.db at version 2; tests use it
        // to seed data or to read back what the activities store.
        return new IBraceletplusSQLiteHelper(app(), "zebfit.db", null, 2);
    }

    /** Runs the main looper until the condition holds, for work that background threads hand to it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds with a 25 ms sleep allow roughly ten seconds. The looper is idled before each
        // check so that results posted to it are visible.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /**
     * Stands in for the band through Robolectric's Bluetooth shadows: it answers the Device
     * Information reads with its versions and, when asked to, offers the buttonless DFU
     * characteristic. Android's part is played by handing the started intents to one service.
     */
    public static class Band {
        /**
         * Created once per Band, so every command goes to this same instance and any state it
         * keeps carries over from connect to later commands.
         */
        public final ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class).create();
        public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND);
        /**
         * Null until a connect command has been delivered.
         */
        public BluetoothGatt gatt;
        private final String firmware;
        private final boolean buttonless;
        /**
         * Pre-incremented, so the first delivered command gets start id 1, the next 2, and so on.
         */
        private int startId = 0;

        public Band(String firmware, boolean buttonless) {
            this.firmware = firmware;
            this.buttonless = buttonless;
            shadowOf(device).setName("ZEBFIT");
        }

        /** Hands the next started BluetoothLeService intent to the service; a "connect" makes the band answer. */
        public Intent handNextCommand() {
            Intent intent = shadowOf(app()).getNextStartedService();
            // Skips intents started for other services, which the app may start alongside this
            // one.
            while (intent != null && !BluetoothLeService.class.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(app()).getNextStartedService();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if ("connect".equals(intent.getStringExtra("cmd"))) {
                // The last Gatt in the device's list is the one opened by the connect just
                // delivered.
                gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
                // Standard Device Information service carrying the firmware revision (2a26) and
                // hardware revision (2a27) strings; the hardware revision is fixed at H1.
                BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
                info.addCharacteristic(readable("00002a26-0000-1000-8000-00805f9b34fb", firmware));
                info.addCharacteristic(readable("00002a27-0000-1000-8000-00805f9b34fb", "H1"));
                shadowOf(gatt).addDiscoverableService(info);
                // The DFU service is offered only for a band built with buttonless set.
                if (buttonless) {
                    BluetoothGattService dfu = new BluetoothGattService(BUTTONLESS_DFU, 0);
                    dfu.addCharacteristic(new BluetoothGattCharacteristic(BUTTONLESS_DFU, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
                    shadowOf(gatt).addDiscoverableService(dfu);
                }
                // Services are added before the connection is reported, so a discovery started
                // from the connection callback finds them.
                shadowOf(gatt).notifyConnection(BAND);
            }
            return intent;
        }

        private static BluetoothGattCharacteristic readable(String uuid, String value) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Stored as ASCII bytes, so the app reads the version string back byte for byte.
            characteristic.setValue(value.getBytes(StandardCharsets.US_ASCII));
            return characteristic;
        }
    }
}
