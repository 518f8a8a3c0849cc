/*
 * Keeps three tables in one SQLite database: running_data as key-value pairs, ble_device rows
 * keyed by address, and health_data_history rows with an autoincrement id. All access goes through
 * static methods that take the helper, open a readable or writable database per call and close
 * every cursor in a finally block. Writes use conflict-replace, so a second write to the same key
 * or address overwrites the first.
 */
package com.lanratra.ibraceletplus.zebfit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanratra.ibraceletplus.zebfit.utils.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.zebfit.utils.HealthDataHistoryInfos;

/**
 * The app's database: running data (key, value), the bound bands and the health history that
 * the band's sync stores.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {

    public IBraceletplusSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE running_data (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE ble_device (address TEXT PRIMARY KEY, name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE health_data_history (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
                + "userid TEXT, address TEXT, value REAL, shrinkvalue REAL, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table and recreates it, so bound bands, running data and
        // history are all lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS running_data");
        db.execSQL("DROP TABLE IF EXISTS ble_device");
        db.execSQL("DROP TABLE IF EXISTS health_data_history");
        onCreate(db);
    }

    public static String getRunningData(IBraceletplusSQLiteHelper helper, String key, String defaultValue) {
        // The key is bound as a parameter rather than pasted into the SQL.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT value FROM running_data WHERE key = ?", new String[]{key});
        try {
            // A missing key yields defaultValue; a row whose value is null returns null, not the
            // default.
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static void addRunningData(IBraceletplusSQLiteHelper helper, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replace on the primary key makes this an upsert: writing cur_ble_state as 1 and then 2
        // leaves one row holding 2.
        helper.getWritableDatabase().insertWithOnConflict("running_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The band bound last; its name and address are null when none is bound. */
    public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper) {
        // REPLACE deletes the old row and inserts a new one, so re-binding an address normally
        // gives it the highest rowid and makes it the band returned here.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT name, address FROM ble_device ORDER BY rowid DESC LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? new BleDeviceItem(cursor.getString(0), cursor.getString(1)) : new BleDeviceItem(null, null);
        } finally {
            cursor.close();
        }
    }

    public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper helper) {
        BleDeviceItems items = new BleDeviceItems();
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT name, address FROM ble_device ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                // Keyed by address in rowid order; the primary key rules out two rows with one
                // address.
                items.getAllItems().put(cursor.getString(1), new BleDeviceItem(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public static void insertDeviceInfoData(IBraceletplusSQLiteHelper helper, String name, String address, String type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("type", type);
        // Re-binding a known address replaces its name and type.
        helper.getWritableDatabase().insertWithOnConflict("ble_device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The rows of one type for one user and band (address without colons), newest first. */
    public static HealthDataHistoryInfos getHealthDataHistoryInfos(IBraceletplusSQLiteHelper helper, int type, String userId, String address) {
        HealthDataHistoryInfos infos = new HealthDataHistoryInfos();
        // date is TEXT, so DESC sorts it as a string, which is chronological only when every date
        // uses one fixed-width format; equal dates fall back to the newer id first.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT value, shrinkvalue, date FROM health_data_history WHERE type = ? AND userid = ? AND address = ? ORDER BY date DESC, id DESC",
                new String[]{String.valueOf(type), userId, address});
        try {
            while (cursor.moveToNext()) {
                HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem();
                item.value = cursor.getFloat(0);
                item.shrinkvalue = cursor.getFloat(1);
                item.addDate = cursor.getString(2);
                infos.getAllItem().add(item);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }
}
