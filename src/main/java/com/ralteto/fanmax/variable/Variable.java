/*
 * Holds process-wide static state and small helpers: database and protocol handles, screen
 * density, the current device's address and names, plus formatting and list sorting. density stays
 * 0 until something assigns it, and AlarmReceiver reads that 0 to choose a notification over a
 * dialog. The string fields start empty rather than null.
 */
package com.ralteto.fanmax.variable;

import com.ralteto.fanmax.database.BluetoothDB;
import com.ralteto.fanmax.database.SystemDB;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Variable extends CustomVariable{
	
	public static BluetoothDB bluetoothDB;
	public static SystemDB systemDB;
	
	public static FanMaxComm fanMaxComm;
	
	public static float density = 0f;
	public static String macAddress = "";
	public static String originalName = "";
	public static String customName = "";
	
	public static int dpToPixel(final int dp){
		// Multiplies and truncates: 10 dp at density 1.5 gives 15; while density is 0 every result
		// is 0.
		return (int)(dp * density);
	}
	
	public static int pixelToDp(final int pixel){
		// 15 px at density 1.5 gives 10; with density 0, float division gives Infinity, which the
		// int cast turns into Integer.MAX_VALUE for a positive pixel and 0 for pixel 0.
		return (int)(pixel / density);
	}
	

    /**
     * Pads with leading zeros and skips grouping, for example (5, 2) gives "05" and 12345 stays
     * "12345". Digits are plain 0-9 whatever the default locale.
     */
    public static String getStringPlace(final int value, final int inDigits){
   	 NumberFormat nf = NumberFormat.getInstance(Locale.US);
   	 nf.setGroupingUsed(false);
   	 nf.setMinimumIntegerDigits(inDigits);

   	 return nf.format(value);
    }
    
    public static String getDateTime(){
    	 Calendar cal = Calendar.getInstance();
		 int year = cal.get(Calendar.YEAR);
		 int month = cal.get(Calendar.MONTH) + 1;
		 int day = cal.get(Calendar.DAY_OF_MONTH);
		 int hour = cal.get(Calendar.HOUR_OF_DAY);
		 int minute = cal.get(Calendar.MINUTE);
		 int second = cal.get(Calendar.SECOND);
		 
		 // Gives local time as year-month-day hour:minute:second on a 24-hour clock, with every
		 // field but the year padded to two digits, e.g. month 3 becomes "03".
		 return year+"-"+getStringPlace(month, 2)+"-"+getStringPlace(day, 2)+" "
				 +getStringPlace(hour, 2)+":"+getStringPlace(minute, 2)+":"+getStringPlace(second, 2);
    }
    
    /**
     * Sorts the list in place, largest integer value under key first; equal values keep their
     * order. A missing or non-numeric value is logged and sorts last.
     */
    public static void dataSort(List<HashMap<String, String>> list, final String key) {

    	Collections.sort(list,new Comparator<HashMap<String, String>>() {
    		@Override
    		public int compare(HashMap<String, String> object1,HashMap<String, String> object2)
    		{
    			// Starting at MIN_VALUE means a value that fails to parse, including a null from a
    			// missing key, compares as the smallest.
    			int value1 = Integer.MIN_VALUE, value2 = Integer.MIN_VALUE;
    			try {
    				value1 = Integer.parseInt(object1.get(key));
    			} catch (Exception e) {
    				printLog("d", "Variable", "dataSort 錯誤 = " + e.toString());
    			}
    			try {
    				value2 = Integer.parseInt(object2.get(key));
    			} catch (Exception e) {
    				printLog("d", "Variable", "dataSort 錯誤 = " + e.toString());
    			}
    		    // Arguments are swapped for descending order, and Integer.compare is used because
    		    // value2 - value1 would overflow when one side is MIN_VALUE.
    		    return Integer.compare(value2, value1);
    		}
    	});
    }
    
}
