/*
 * Wraps an insertion-ordered map from address to band; getAllItems hands out the live map, which
 * getBindedDevices fills in rowid order.
 */
package com.lanratra.ibraceletplus.zebfit;

import java.util.LinkedHashMap;
import java.util.Map;

/** The bound bands, by address. */
public class BleDeviceItems {
    private final Map<String, BleDeviceItem> items = new LinkedHashMap<String, BleDeviceItem>();

    public Map<String, BleDeviceItem> getAllItems() {
        return items;
    }
}
