/*
 * Checks the main page once openMainPage has connected it to the first fan. Tab buttons and swipes
 * move the pager and the title, and status polls from the fan redraw the controls. Losing the
 * link, Bluetooth or the screen sends the app back to the connection page. Home and a second quick
 * back press make the app call System.exit, which assertExits traps with a temporary security
 * manager so the test process keeps running.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The main page: tabs, status polling, a lost link, and leaving it (home, back, screen off, Bluetooth off). */
public class MainPageTest extends FanMaxTestBase {

    @Test
    public void tab_buttons_and_swipes_change_the_page_and_the_title() throws Exception {
        MainActivity main = openMainPage();
        ViewPager pager = main.findViewById(R.id.viewPager);
        TextView title = main.findViewById(R.id.title_textview);

        main.findViewById(R.id.light_timer_textview).performClick();
        // The light-timer tab is page 2. Its tab drawable switches on and the fan-light tab's
        // drawable switches off.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(app.getString(R.string.light_timer_up), title.getText().toString());
        assertEquals(R.drawable.main_toolbar_a_btn_1, background(main.findViewById(R.id.light_timer_textview)));
        assertEquals(R.drawable.main_toolbar_a_btn_0, background(main.findViewById(R.id.fan_light_textview)));

        // A swipe is set straight on the pager, and the title must follow page 3 too.
        pager.setCurrentItem(3);
        assertEquals(app.getString(R.string.settings_up), title.getText().toString());
        main.findViewById(R.id.fan_light_textview).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(app.getString(R.string.fan_light_up), title.getText().toString());
    }

    @Test
    public void the_fan_status_is_polled_and_shown() throws Exception {
        MainActivity main = openMainPage();
        fans.get(0).speed = 2;
        // The fan's next status reports speed 2 and a light value that the page must show as on.
        fans.get(0).lowerLight = 0x80 | 40;
        awaitPoll(fans.get(0));
        assertEquals(R.drawable.main_btn_a_num2_1, background(main.findViewById(R.id.fan_segments2_view)));
        assertEquals(R.drawable.all_btn_a_bg_1, background(main.findViewById(R.id.light_textview)));

        fans.get(0).speed = 0;
        awaitPoll(fans.get(0));
        assertEquals(R.drawable.all_btn_a_bg_0, background(main.findViewById(R.id.fan_textview)));
        // With the fan off, the speed segments are disabled.
        assertFalse(main.findViewById(R.id.fan_segments1_view).isEnabled());
    }

    @Test
    public void a_lost_link_returns_to_the_connection_page() throws Exception {
        openMainPage();
        // The link is lost from the fan's side, with no tap on the page.
        fans.get(0).dropLink();

        assertFalse(Variable.fanMaxComm.isConnected());
        assertEquals("disconnected!", ShadowToast.getTextOfLatestToast());
        Intent next = nextStarted();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        // With false as the default, the extra must be present and true, so the connection page is
        // asked to connect again.
        assertTrue(next.getBooleanExtra("isAutoConnect", false));
    }

    @Test
    public void bluetooth_turned_off_disconnects_and_returns_to_the_connection_page() throws Exception {
        openMainPage();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // idle(0) runs the broadcast delivery posted to the main looper.
        idle(0);

        assertFalse(Variable.fanMaxComm.isConnected());
        assertEquals(ConnectionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void screen_off_disconnects_and_opens_the_connection_page_without_auto_connect() throws Exception {
        openMainPage();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);

        assertFalse(Variable.fanMaxComm.isConnected());
        Intent next = nextStarted();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        // With true as the default, this passes only if the extra is present and false.
        assertFalse(next.getBooleanExtra("isAutoConnect", true));
    }

    @Test
    public void home_key_disconnects_and_exits() throws Exception {
        openMainPage();
        assertExits(() -> {
            // The reason extra homekey marks the close-system-dialogs broadcast as a home press.
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            idle(0);
        });
        assertFalse(Variable.fanMaxComm.isConnected());
    }

    @Test
    public void back_exits_only_when_pressed_twice_within_three_seconds() throws Exception {
        MainActivity main = openMainPage();
        main.onBackPressed();
        assertEquals(app.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        Thread.sleep(3100); // the app reads the wall clock
        // This press comes more than three seconds after the first, so it counts as a first press
        // again and the link stays.
        main.onBackPressed();
        assertTrue(Variable.fanMaxComm.isConnected());

        // Pressed right after the last press, within three seconds, so the app exits.
        assertExits(main::onBackPressed);
        assertFalse(Variable.fanMaxComm.isConnected());
    }


    /** Runs action with System.exit stopped from outside; fails unless the app asked to exit. */
    private static void assertExits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes except exit, which throws ExitTrapped instead of stopping
        // the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            // If action returns, fail throws an AssertionError. The catch rethrows it because it
            // has no ExitTrapped cause.
            fail("the app did not exit");
        } catch (Throwable thrown) {
            Throwable cause = thrown;
            // The trapped exit may arrive wrapped in other exceptions, so the cause chain is
            // walked.
            while (cause != null && !(cause instanceof ExitTrapped)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw thrown;
            }
        } finally {
            // The earlier security manager is put back whether the exit was trapped or an
            // assertion failed.
            System.setSecurityManager(before);
        }
    }

    /**
     * A distinct subtype lets assertExits tell a trapped exit from any other security failure.
     */
    private static class ExitTrapped extends SecurityException {
    }
}
