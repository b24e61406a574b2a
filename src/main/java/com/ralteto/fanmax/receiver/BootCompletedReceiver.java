/*
 * Re-arms the seasonal alarm after boot, because AlarmManager alarms are cleared when the device
 * restarts; scheduling itself is left to NotificationUtils.startAlarmTime.
 */
package com.ralteto.fanmax.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralteto.fanmax.variable.NotificationUtils;
import com.dalrito.library.CustomVariable;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CustomVariable.printLog("d", "BootCompletedReceiver", "開機成功-------1");
        // The first log line runs for any delivered intent; only the boot-completed action
        // re-arms.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        	CustomVariable.printLog("d", "BootCompletedReceiver", "開機成功-------2");
        	NotificationUtils.startAlarmTime(context);
            
        }
	}

}
