/*
 * Immutable name and address of one band; getBleDeviceInfo builds one with both fields null when
 * no band is bound, so callers must test the address for null before using it.
 */
package com.lanratra.ibraceletplus.zebfit;

/** A bound band as IBraceletplusSQLiteHelper stores it. */
public class BleDeviceItem {
    private final String bleDeviceName;
    private final String bleDeviceAddress;

    public BleDeviceItem(String bleDeviceName, String bleDeviceAddress) {
        this.bleDeviceName = bleDeviceName;
        this.bleDeviceAddress = bleDeviceAddress;
    }

    public String getBleDeviceName() {
        return bleDeviceName;
    }

    public String getBleDeviceAddress() {
        return bleDeviceAddress;
    }
}
