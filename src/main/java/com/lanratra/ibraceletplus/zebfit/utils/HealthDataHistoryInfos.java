/*
 * Holds rows in the order the query returned them, newest date first; getAllItem exposes the live
 * list, so callers can add to or reorder it.
 */
package com.lanratra.ibraceletplus.zebfit.utils;

import java.util.ArrayList;
import java.util.List;

/** The health history rows that IBraceletplusSQLiteHelper.getHealthDataHistoryInfos reads. */
public class HealthDataHistoryInfos {
    private final List<HealthDataHistoryInfoItem> items = new ArrayList<HealthDataHistoryInfoItem>();

    public List<HealthDataHistoryInfoItem> getAllItem() {
        return items;
    }
}
