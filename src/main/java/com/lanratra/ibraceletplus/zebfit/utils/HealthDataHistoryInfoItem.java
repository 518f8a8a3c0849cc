/*
 * Mutable record filled field by field from one health_data_history row; addDate keeps the stored
 * date text unparsed.
 */
package com.lanratra.ibraceletplus.zebfit.utils;

/** One stored health reading: its value, the shrinkvalue that blood pressure adds, and its date. */
public class HealthDataHistoryInfoItem {
    public float value;
    public float shrinkvalue;
    public String addDate;
}
