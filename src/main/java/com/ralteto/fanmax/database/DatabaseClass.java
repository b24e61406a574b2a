/*
 * Opens the shared SQLite file FanmaxDB and defines the schema both subclasses use: a bluetooth
 * table keyed by MAC address and a system table holding a single seeded row with id 1. When the
 * file is first created, onCreate builds both tables and seeds that row with an empty last address
 * and the next notification date. The date is picked from the current month, day and hour as
 * "03-20" or "09-23".
 */
package com.ralteto.fanmax.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalrito.library.CustomVariable;

import java.util.Calendar;

public class DatabaseClass extends SQLiteOpenHelper {

    private static final String DB_NAME = "FanmaxDB";
    private static final int DB_VERSION = 1;

    protected static final String SYSTEM_DB_NAME = "system";
    protected static final String BLUETOOTH_DB_NAME = "bluetooth";

    protected static final String[] SYSTEM_DB_COLUMNS = new String[]{
                                                                    "system_id",
                                                                    "last_address",
                                                                    "notification_date"};
    /**
     * Subclasses reach columns by index, for example BLUETOOTH_DB_COLUMNS[3] is dimmable, so
     * reordering either array changes which column every query and update touches.
     */
    protected static final String[] BLUETOOTH_DB_COLUMNS = new String[]{
                                                                    "mac_address",
                                                                    "original_name",
                                                                    "custom_name",
                                                                    "dimmable",
                                                                    "seasonal",
                                                                    "is_connect"};


    /**
     * Writable handle shared with subclasses; assigned in onCreate during the first open and again
     * at the end of the constructor.
     */
    protected SQLiteDatabase database;


    public DatabaseClass(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        // On a device without the file, getWritableDatabase calls onCreate before returning, and
        // the create helpers use this field then, which is why onCreate assigns it first.
        database = getWritableDatabase();
    }



    /**
     * Runs only when the file is first created, so both tables are made together whichever
     * subclass opens the file first, and the system row is seeded only here.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        database = sqLiteDatabase;
        createSystemDB();
        createBluetoothDB();

        initSystemDB();
    }

    private void createSystemDB(){
        String sql = "CREATE TABLE IF NOT EXISTS " + SYSTEM_DB_NAME + " (" +
                                SYSTEM_DB_COLUMNS[0] + " INT PRIMARY KEY," +
                                SYSTEM_DB_COLUMNS[1] + " CHAR(50)," +
                                SYSTEM_DB_COLUMNS[2] + " CHAR(50)" +
                                " );";

        database.execSQL(sql);
    }

    private void createBluetoothDB(){
        String sql = "CREATE TABLE IF NOT EXISTS " + BLUETOOTH_DB_NAME + " (" +
                                BLUETOOTH_DB_COLUMNS[0] + " CHAR(50) PRIMARY KEY," +
                                BLUETOOTH_DB_COLUMNS[1] + " CHAR(50)," +
                                BLUETOOTH_DB_COLUMNS[2] + " CHAR(50)," +
                                BLUETOOTH_DB_COLUMNS[3] + " BOOLEAN," +
                                BLUETOOTH_DB_COLUMNS[4] + " BOOLEAN," +
                                BLUETOOTH_DB_COLUMNS[5] + " BOOLEAN" +
                                " );";

        database.execSQL(sql);
    }

    /**
     * Seeds the single row that SystemDB reads and writes through system_id = 1.
     */
    private void initSystemDB(){
        ContentValues contentValues = new ContentValues();
        contentValues.put(SYSTEM_DB_COLUMNS[0], 1);
        contentValues.put(SYSTEM_DB_COLUMNS[1], "");
        contentValues.put(SYSTEM_DB_COLUMNS[2], getNextNotificationDate());
        database.insert(SYSTEM_DB_NAME, null, contentValues);
    }

    private String getNextNotificationDate(){
        String nextDate;
        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        CustomVariable.printLog("d", "DatabaseClass", "getNextNotificationDate  date = " + month + "-" + day + " " + hour);

        // Before 03-20 08:00 or from 09-23 08:00 on, the next reminder is in March.
        boolean isEarly = (month <3 || (month == 3 && (day<20 || (day == 20 && hour<8))));
        // On 06-15 neither flag holds, so the result is "09-23"; on 09-23 at 07:00 isLate is still
        // false because hour is below 8, giving "09-23"; from 08:00 that day it gives "03-20".
        boolean isLate = (month >9 || (month == 9 && (day > 23 || (day == 23 && hour>=8))));


        if(isEarly || isLate){
            // Stored as month-day with no year.
            nextDate = "03-20";
        }else{
            nextDate = "09-23";
        }
        CustomVariable.printLog("d", "DatabaseClass", "nextNotificationDate = " + nextDate);
        return nextDate;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        Log.e("test", "onUpgrade");
    }
}
