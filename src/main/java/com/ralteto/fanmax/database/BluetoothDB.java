/*
 * Keeps one row per Bluetooth device in the bluetooth table, keyed by MAC address, holding the
 * device's original and custom names and three flags. Callers get the shared instance through
 * instance, which stores it in Variable.bluetoothDB, then call the insert, update, read and delete
 * methods, each matching rows with a bound mac_address = ? argument. Writes go through the
 * database handle inherited from DatabaseClass. Flags are written as Java booleans and come back
 * as the integers 1 or 0, or as the strings "1" or "0" from the map readers.
 */
package com.ralteto.fanmax.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralteto.fanmax.variable.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothDB extends DatabaseClass {

    /**
     * Creates the instance only while Variable.bluetoothDB is null, so later calls keep the first
     * one and ignore the context they pass.
     */
    public static void instance(Context context){
        if(Variable.bluetoothDB == null){
            Variable.bluetoothDB = new BluetoothDB(context);
        }
    }
    /**
     * Private, so instances come only from instance.
     */
    private BluetoothDB(Context context){
        super(context);
    }

    
    /**
     * Upserts by MAC address: an existing row gets only its two names replaced through updateName,
     * and dimmable, seasonal and is_connect keep their values.
     */
    public void insertData(String macAddress, String originalName, String customName){
        if(checkExistence(macAddress)){
            updateName(macAddress, originalName, customName);
        
        }else{
            // A new row starts with dimmable false, seasonal true and is_connect false; the names
            // are stored as given, so a null name stays null on this path.
            ContentValues contentValues = new ContentValues();
            contentValues.put(BLUETOOTH_DB_COLUMNS[0], macAddress);
            contentValues.put(BLUETOOTH_DB_COLUMNS[1], originalName);
            contentValues.put(BLUETOOTH_DB_COLUMNS[2], customName);
            contentValues.put(BLUETOOTH_DB_COLUMNS[3], false);
            contentValues.put(BLUETOOTH_DB_COLUMNS[4], true);
            contentValues.put(BLUETOOTH_DB_COLUMNS[5], false);
            database.insert(BLUETOOTH_DB_NAME, null, contentValues);
            contentValues.clear();
        }
    }

    /**
     * Only sets is_connect to true; an unknown MAC address matches no row and nothing changes.
     */
    public void updateIsConnected(String macAddress){
        ContentValues contentValues = new ContentValues();
        contentValues.put(BLUETOOTH_DB_COLUMNS[5], true);
        database.update(BLUETOOTH_DB_NAME, contentValues, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)});
        contentValues.clear();
    }

    public String cursorOriginalName(String macAddress){
        String value;

        // mac_address is the primary key, so at most one row matches and moveToFirst reads it; an
        // unknown device yields "".
        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)}, null, null, "1");
        if(cursor.moveToFirst()){
            value = cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[1]));
        }else{
            value = "";
        }
        cursor.close();

        return value;
    }

    /**
     * Replaces both names in one update, turning null or "" into "", so updateName(mac, null,
     * "Porch") stores original_name "" and custom_name "Porch".
     */
    private void updateName(String macAddress, String originalName, String customName){
        ContentValues contentValues = new ContentValues();

        String origName = (
                        originalName==null ||
                        originalName.equals("")
                        ) ? "" : originalName;

        contentValues.put(BLUETOOTH_DB_COLUMNS[1], origName);

        String customNm = (
                        customName==null ||
                                customName.equals("")
                                ) ? "" : customName;

        contentValues.put(BLUETOOTH_DB_COLUMNS[2], customNm);
        database.update(BLUETOOTH_DB_NAME, contentValues, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)});
        contentValues.clear();
    }

    /**
     * Same lookup as cursorOriginalName but reads custom_name; a missing row also gives "", which
     * callers cannot tell apart from a stored empty name.
     */
    public String cursorCustomName(String macAddress){
        String value;

        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)}, null, null, "1");
        if(cursor.moveToFirst()){
            value = cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[2]));
        }else{
            value = "";
        }
        cursor.close();

        return value;
    }

    /**
     * The boolean is stored as 1 for true and 0 for false, the values cursorDimmable reads back.
     */
    public void updateDimmable(String macAddress, boolean dimmable){
        ContentValues contentValues = new ContentValues();
        contentValues.put(BLUETOOTH_DB_COLUMNS[3], dimmable);
        database.update(BLUETOOTH_DB_NAME, contentValues, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)});
        contentValues.clear();
    }

    /**
     * Returns the stored 0 or 1, or 1 when the device has no row, so an unknown device reads as
     * dimmable even though insertData creates new rows with 0.
     */
    public int cursorDimmable(String macAddress){
        int value;

        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)}, null, null, "1");
        if(cursor.moveToFirst()){
            value = cursor.getInt(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[3]));
        }else{
            value = 1;
        }
        cursor.close();

        return value;
    }

    public void updateSeasonal(String macAddress, boolean seasonal){
        ContentValues contentValues = new ContentValues();
        contentValues.put(BLUETOOTH_DB_COLUMNS[4], seasonal);
        database.update(BLUETOOTH_DB_NAME, contentValues, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)});
        contentValues.clear();
    }

    /**
     * Falls back to 1 for a missing row, the same value insertData writes for seasonal on new
     * devices.
     */
    public int cursorSeasonal(String macAddress){
        int value;

        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)}, null, null, "1");
        if(cursor.moveToFirst()){
            value = cursor.getInt(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[4]));
        }else{
            value = 1;
        }
        cursor.close();

        return value;
    }

    /**
     * Removes the device's row; an unknown address deletes nothing.
     */
    public void clearData(String macAddress){
        database.delete(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)});
    }

    /**
     * Returns an empty map when the address is unknown; otherwise the map carries mac_address,
     * both names and seasonal, but not dimmable or is_connect.
     */
    public HashMap<String, String> cursorData(String macAddress){
        // The eighth argument limits the result to one row.
        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)}, null, null, null, "1");
        HashMap<String, String> map = new HashMap<>();
        if(cursor.moveToFirst()){
            map.put("mac_address", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[0])));
            map.put("original_name", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[1])));
            map.put("custom_name", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[2])));
            map.put("seasonal", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[4])));
        }
        cursor.close();
        return map;
    }

    /**
     * Builds one fresh map per table row with all six columns read as strings, so flags appear as
     * "1" or "0"; an empty table gives an empty list.
     */
    public List<HashMap<String, String>> cursorAllData(){
        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, null, null, null, null, null, null);
        List<HashMap<String, String>> list = new ArrayList<>();
        for(int i = 0; i < cursor.getCount(); i++){
            cursor.moveToPosition(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("mac_address", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[0])));
            map.put("original_name", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[1])));
            map.put("custom_name", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[2])));
            map.put("dimmable", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[3])));
            map.put("seasonal", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[4])));
            map.put("is_connect", cursor.getString(cursor.getColumnIndex(BLUETOOTH_DB_COLUMNS[5])));
            list.add(map);
        }
        cursor.close();

        return list;
    }

    /**
     * True when the query yields a first row for the address; the cursor is closed before the
     * result is returned.
     */
    private boolean checkExistence(String macAddress){
        Cursor cursor = database.query(BLUETOOTH_DB_NAME, BLUETOOTH_DB_COLUMNS, BLUETOOTH_DB_COLUMNS[0] + " = ?", new String[]{String.valueOf(macAddress)}, null, null, "1");
        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }
}
