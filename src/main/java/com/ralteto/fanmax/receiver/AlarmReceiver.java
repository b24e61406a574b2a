/*
 * Handles the seasonal alarm broadcast. When the action matches, it flips the stored notification
 * date to the other of its two values, then checks the seasonal flag that bluetoothDB returns for
 * the stored MAC address. If that flag is 1, it posts a system notification while Variable.density
 * is still 0, or otherwise asks the registered listener to show a dialog. It always re-arms the
 * alarm afterwards, and NotificationUtils reads the date just stored. One static listener is
 * shared by every receiver instance in the process.
 */
package com.ralteto.fanmax.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralteto.fanmax.LogoActivity;
import com.ralteto.fanmax.database.BluetoothDB;
import com.ralteto.fanmax.database.SystemDB;
import com.ralteto.fanmax.variable.NotificationUtils;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;

public class AlarmReceiver extends BroadcastReceiver{
	/**
	 * Static, so a listener set by any caller is the one every alarm broadcast reaches; null means
	 * no dialog is shown.
	 */
	private static OnNotificationListener mOnNotificationListener;
	public static final String FANMAX_ALARM = "com.ralteto.fanmax";
	
	public interface OnNotificationListener {
		abstract void showAlertDialog();
    }

	public static void setOnNotificationListener(OnNotificationListener listener){
		mOnNotificationListener = listener;
	}

	/**
	 * Removes listener only if it is still the one set.
	 */
	public static void removeOnNotificationListener(OnNotificationListener listener){
		if(mOnNotificationListener == listener){
			mOnNotificationListener = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		CustomVariable.printLog("d", "AlarmReceiver", "onReceive-------");
			
			String action = intent.getAction();			
			if (FANMAX_ALARM.equals(action)) {
				SystemDB.instance(context);
				BluetoothDB.instance(context);
				String date = intent.getStringExtra("date");
				CustomVariable.printLog("d", "AlarmReceiver", "date = "+date);
				// An alarm carrying "03-20" stores "09-23", and any other value, including a
				// missing extra, stores "03-20", so the next alarm targets the other date.
				if("03-20".equals(date)){			
					Variable.systemDB.updateNotificationDate("09-23");
				}else{
					Variable.systemDB.updateNotificationDate("03-20");
				}
				
			    
				if(Variable.bluetoothDB.cursorSeasonal(Variable.systemDB.cursorMacAddress()) == 1){
					if(Variable.density == 0f){
						CustomVariable.printLog("d", "AlarmReceiver", "開啟App-------");
						NotificationUtils.startNotification(context, LogoActivity.class);
					}else{
						CustomVariable.printLog("d", "AlarmReceiver", "彈出視窗-------");
						if(mOnNotificationListener != null){
							mOnNotificationListener.showAlertDialog();
						}
					}	
				}
				
				// Runs after the date update and outside the seasonal check, so the next alarm is
				// scheduled even when no reminder was shown.
				NotificationUtils.startAlarmTime(context);	
			
			
			}
	
	}
	
	
}
