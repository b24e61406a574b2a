/*
 * Checks the seasonal reminder. A stored month-day date becomes an RTC_WAKEUP alarm at 08:00. When
 * an alarm fires, the stored date moves between 03-20 and 09-23 and the next alarm is scheduled.
 * The reminder appears as a notification or a started AlertNotificationActivity, except when it is
 * off for the remembered fan. Several tests fire the alarm by sending AlarmReceiver.FANMAX_ALARM
 * themselves. The last two pause the main page behind the reminder, dismiss it and deliver its
 * result by hand, to see where the app goes depending on whether the link held.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrito.protocol.FanMaxComm;
import com.ralteto.fanmax.database.SystemDB;
import com.ralteto.fanmax.receiver.AlarmReceiver;
import com.ralteto.fanmax.standin.FanStandIn;
import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The seasonal reminder. */
public class ReminderTest extends FanMaxTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void storeDate(String date) {
        // SystemDB.instance is called before Variable.systemDB is used, as rememberFan also does.
        SystemDB.instance(app);
        Variable.systemDB.updateNotificationDate(date);
    }

    private ShadowAlarmManager.ScheduledAlarm assertAlarmAt(int month, int day) {
        // Only the next scheduled alarm is read, and its year is not checked: only month, day and
        // 08:00.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Calendar months count from zero, so "09-23" must give Calendar.SEPTEMBER, which is 8.
        assertEquals(month, at.get(Calendar.MONTH));
        assertEquals(day, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        return alarm;
    }

    @Test
    public void boot_sets_the_alarm_for_the_stored_date() {
        storeDate("09-23");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertAlarmAt(Calendar.SEPTEMBER, 23);
    }

    @Test
    public void the_alarm_alternates_the_date_and_its_notification_opens_the_reminder() throws Exception {
        storeDate("03-20");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        ShadowAlarmManager.ScheduledAlarm alarm = assertAlarmAt(Calendar.MARCH, 20);

        // Sending the alarm's own pending intent fires it as AlarmManager would at the trigger
        // time.
        alarm.operation.send();
        idle(0);
        // Firing on 03-20 stores 09-23, schedules the September alarm and posts a notification.
        assertEquals("09-23", Variable.systemDB.cursorNotificationDate());
        assertAlarmAt(Calendar.SEPTEMBER, 23);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // Permissions are granted before the splash page opens with the intent the notification
        // would fire.
        grantPermissions();
        open(LogoActivity.class, tapped);
        assertEquals(AlertNotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reminder_off_for_the_remembered_fan_shows_nothing_but_keeps_the_alarm() throws Exception {
        fans = FanStandIn.placeInRange(app);
        rememberFan(fans.get(0), "Bedroom", true);
        // The fan is made the system's current fan, and its seasonal reminder is switched off.
        Variable.systemDB.updateMacAddress(fans.get(0).address);
        Variable.bluetoothDB.updateSeasonal(fans.get(0).address, false);
        storeDate("09-23");

        app.sendBroadcast(new Intent(AlarmReceiver.FANMAX_ALARM).putExtra("date", "09-23"));
        idle(0);
        // The date still alternates and the March alarm is still set, yet no notification is
        // posted.
        assertEquals("03-20", Variable.systemDB.cursorNotificationDate());
        assertAlarmAt(Calendar.MARCH, 20);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void while_the_app_runs_the_page_in_front_shows_the_reminder_after_the_splash_is_gone() throws Exception {
        fansInRange();
        rememberFan(fans.get(0), "Bedroom", true);
        ActivityController<LogoActivity> splash = Robolectric.buildActivity(LogoActivity.class, new Intent()).setup();
        // 2000 ms of looper time let the splash page start the main page.
        idle(2000);
        MainActivity main = (MainActivity) follow();
        // The splash is destroyed after the main page opened, and the listener read back by
        // reflection must still be the main page.
        splash.pause().stop().destroy();
        Field listener = AlarmReceiver.class.getDeclaredField("mOnNotificationListener");
        listener.setAccessible(true);
        assertSame(main, listener.get(null));

        app.sendBroadcast(new Intent(AlarmReceiver.FANMAX_ALARM).putExtra("date", "03-20"));
        idle(0);
        // With the app running, the alarm starts the reminder page.
        assertEquals(AlertNotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The main page is the app's first page, connected to the fan; the alarm goes off. */
    private ActivityController<MainActivity> mainPageWithReminderOpen() throws Exception {
        fans = FanStandIn.placeInRange(app);
        grantPermissions();
        rememberFan(fans.get(0), "Bedroom", true);
        Variable.macAddress = fans.get(0).address;
        // The Bluetooth layer is built and connected here by hand, so the main page opens as the
        // first page without the connection page.
        Variable.fanMaxComm = FanMaxComm.getInstance(app, false, true);
        Variable.fanMaxComm.connect(fans.get(0).address);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();

        app.sendBroadcast(new Intent(AlarmReceiver.FANMAX_ALARM).putExtra("date", "03-20"));
        idle(0);
        // Pausing and stopping leaves the main page as it would be with the reminder page in
        // front.
        main.pause().stop();
        return main;
    }

    private void dismiss(ActivityController<MainActivity> main, Intent request, Activity alert) {
        alert.findViewById(R.id.alert_dismiss_textview).performClick();
        assertTrue(alert.isFinishing());
        // Restart, then result, then resume: the order in which Android returns a finished
        // activity's result to the page beneath it.
        main.restart();
        shadowOf(main.get()).receiveResult(request, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
        main.resume();
    }

    @Test
    public void reminder_dismissed_after_the_link_was_lost_goes_to_the_connection_page() throws Exception {
        ActivityController<MainActivity> main = mainPageWithReminderOpen();
        Intent request = nextStarted();
        Activity alert = open(AlertNotificationActivity.class, request);

        fans.get(0).dropLink();
        // While the reminder page covers the main page, the lost link starts no page.
        assertNull(nextStarted());
        dismiss(main, request, alert);
        Intent next = nextStarted();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isAutoConnect", false));
        // After the dismissal, the main page opens the connection page with auto-connect and
        // finishes itself.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void reminder_dismissed_while_the_link_holds_returns_to_the_main_page_and_its_status() throws Exception {
        ActivityController<MainActivity> main = mainPageWithReminderOpen();
        Intent request = nextStarted();
        Activity alert = open(AlertNotificationActivity.class, request);

        fans.get(0).speed = 2;
        dismiss(main, request, alert);
        // The link held, so polling resumes and the page takes speed 2 from the fan.
        awaitPoll(fans.get(0));
        // No other page was started, so the main page stays in front.
        assertNull(nextStarted());
        assertEquals(2, main.get().fanSegments);
        assertTrue(main.get().fanOnOffStatus);
    }
}
