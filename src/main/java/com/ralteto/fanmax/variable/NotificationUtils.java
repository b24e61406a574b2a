/*
 * Schedules and shows the twice-yearly seasonal reminder. startAlarmTime cancels any pending alarm
 * and maps the stored notification date to a zero-based month, a day and an hour. setAlarmDate
 * then wraps a broadcast for AlarmReceiver in a PendingIntent and sets a wake-up alarm for that
 * moment. AlarmReceiver flips the stored date and calls startAlarmTime again, which keeps the
 * cycle going. Scheduling and cancelling both use request code 100 and the same action, so they
 * refer to the same pending alarm.
 */
package com.ralteto.fanmax.variable;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.ralteto.fanmax.R;
import com.ralteto.fanmax.database.SystemDB;
import com.ralteto.fanmax.receiver.AlarmReceiver;
import com.dalrito.library.CustomVariable;

import java.util.Calendar;

public class NotificationUtils {
	public static void startAlarmTime(Context context){
		// Cancelling first leaves at most one pending seasonal alarm.
		stopAlarmTime(context);
		CustomVariable.printLog("e", "NotificationAlarm", "startAlarmTime----------" );
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		int[] date = null;
		SystemDB.instance(context);
		String notificationDate = Variable.systemDB.cursorNotificationDate();
		// Any stored value other than these two leaves date null, and setAlarmDate then logs and
		// schedules nothing.
		if(notificationDate.equals("03-20")){
			// Each array is {zero-based month, day, hour}, so {2, 20, 8} is March 20 at 08:00 and
			// {8, 23, 8} is September 23 at 08:00.
			date = new int[]{2, 20, 8};	
		}else if(notificationDate.equals("09-23")){
			date = new int[]{8, 23, 8};	
		}
		
		setAlarmDate(context, alarmManager, date);
	}

	private static void setAlarmDate(Context context, AlarmManager alarmManager, int[] date){
		if(date == null){
			CustomVariable.printLog("e", "NotificationAlarm", "setAlarmDate  date == null----------");
			return;
		}
		// Converts to a 1-based month; with the "0" prefix below, 3 becomes "03-20", the exact
		// string AlarmReceiver compares against.
		int month = date[0] + 1;
		int day = date[1];
		int hour = date[2];
		Intent intent = new Intent(AlarmReceiver.FANMAX_ALARM);
	
		intent.putExtra("date", "0"+month+"-"+day);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with this request code, so the
        // new date extra is the one delivered.
        PendingIntent sender = PendingIntent.getBroadcast(context,
        		100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int nowMonth = calendar.get(Calendar.MONTH) + 1;
		// Only the month is compared; in October (10), a March target (3) moves to next year,
		// while in March itself the current year is kept.
		if(nowMonth > month){
			year++;
		}
		CustomVariable.printLog("e", "NotificationAlarm", "setAlarmDate : "+year+"/"+month+"/"+day+" " + hour);
		// SECOND and MILLISECOND are not set, so they keep the values of the current time.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH,  month - 1);
		calendar.set(Calendar.DAY_OF_MONTH,  day);
		calendar.set(Calendar.HOUR_OF_DAY,  hour);
		calendar.set(Calendar.MINUTE,  0);  

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	
	}
	
	public static void stopAlarmTime(Context context){
		CustomVariable.printLog("e", "NotificationAlarm", "stopAlarmTime----------" );
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
        // A PendingIntent matches by request code and intent action, not extras, so this new
        // intent identifies the alarm set in setAlarmDate.
        PendingIntent sender = PendingIntent.getBroadcast(context,
        		100, new Intent(AlarmReceiver.FANMAX_ALARM), PendingIntent.FLAG_CANCEL_CURRENT);
        
        alarmManager.cancel(sender);

	}
	
	@SuppressWarnings("deprecation")
	public static void startNotification(Context context, Class<?> cls){
		CustomVariable.printLog("e", "NotificationAlarm", "startNotification----------" );
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// all notification intent
		Intent notificationIntent = new Intent(context, cls);
		// Marks the launch so the opened activity can tell that it was started from this
		// notification.
		notificationIntent.putExtra("notification", true);
		PendingIntent pending = PendingIntent.getActivity(context, 0,
			notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		// the status bar icon
		mBuilder.setSmallIcon(R.drawable.fanmax_icon)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.fanmax_icon))
				.setWhen(System.currentTimeMillis())
				.setContentTitle("Fan Smart Sync")
				.setContentText("Seasonal Reminder!")
				.setTicker("Fan Smart Sync new message")
				.setContentInfo("ok").setContentIntent(pending)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL);

		// A fixed id means each new reminder replaces the previous one instead of stacking.
		mNotificationManager.notify(7097110, mBuilder.build());
	}
}
