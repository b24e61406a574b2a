/*
 * Reads and writes the two settings held in the system table's single row, the last MAC address
 * and the notification date, selecting that row by system_id = 1 each time. The instance is
 * created once through instance and kept in Variable.systemDB; the row itself is seeded by
 * DatabaseClass.onCreate.
 */
package com.ralteto.fanmax.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralteto.fanmax.variable.Variable;

public class SystemDB extends DatabaseClass {

    /**
     * Creates the instance only while Variable.systemDB is null.
     */
    public static void instance(Context context){
        if(Variable.systemDB == null){
            Variable.systemDB = new SystemDB(context);
        }
    }
    private SystemDB(Context context){
        super(context);
    }



    /**
     * A null address is ignored, but "" is written and clears the stored address.
     */
    public void updateMacAddress(String macAddress){
        if(macAddress == null)
            return;
        ContentValues contentValues = new ContentValues();
        contentValues.put(SYSTEM_DB_COLUMNS[1], macAddress);
        // If no row with id 1 exists, the update matches nothing and the value is dropped.
        database.update(SYSTEM_DB_NAME, contentValues, SYSTEM_DB_COLUMNS[0] + " = " + 1, null);
        contentValues.clear();
    }

    /**
     * Returns "" when the row is absent, the same value the seeded row starts with.
     */
    public String cursorMacAddress(){
        String value;

        Cursor cursor = database.query(SYSTEM_DB_NAME, SYSTEM_DB_COLUMNS, SYSTEM_DB_COLUMNS[0] + " = " + 1, null, null, null, "1");
        if(cursor.moveToFirst()){
            value = cursor.getString(cursor.getColumnIndex(SYSTEM_DB_COLUMNS[1]));
        }else{
            value = "";
        }
        cursor.close();

        return value;
    }

    /**
     * Null leaves the stored date unchanged.
     */
    public void updateNotificationDate(String notificationDate){
        if(notificationDate == null)
            return;
        ContentValues contentValues = new ContentValues();
        contentValues.put(SYSTEM_DB_COLUMNS[2], notificationDate);
        database.update(SYSTEM_DB_NAME, contentValues, SYSTEM_DB_COLUMNS[0] + " = " + 1, null);
        contentValues.clear();
    }

    /**
     * Returns the stored month-day string, or "" when the row is absent.
     */
    public String cursorNotificationDate(){
        String value;

        Cursor cursor = database.query(SYSTEM_DB_NAME, SYSTEM_DB_COLUMNS, SYSTEM_DB_COLUMNS[0] + " = " + 1, null, null, null, "1");
        if(cursor.moveToFirst()){
            value = cursor.getString(cursor.getColumnIndex(SYSTEM_DB_COLUMNS[2]));
        }else{
            value = "";
        }
        cursor.close();
        return value;
    }

}
