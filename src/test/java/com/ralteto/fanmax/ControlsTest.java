/*
 * Exercises the main page's fan, light, dimmer and timer controls against a FanStandIn fan that
 * records every frame it hears and answers status polls. Each action clicks a view and lets the
 * looper send the queued frame. It then waits in real time for the next poll, so the page shows
 * the fan's new status. Asserts check the last control frame, the fan's own fields and the page's
 * drawables and fields. Two fields carry the page and the fan between helpers, and
 * openConnectedMainPage must run first to set them.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralteto.fanmax.custom_wheel.NumberPicker;
import com.ralteto.fanmax.fragment.FanTimerFragment;
import com.ralteto.fanmax.fragment.LightTimerFragment;
import com.ralteto.fanmax.standin.FanStandIn;
import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;

import java.util.List;

/** Fan, light and both timers: each control sends its frame to the fan, and its next status shows. */
public class ControlsTest extends FanMaxTestBase {

    /**
     * Set by openConnectedMainPage, and null until it runs.
     */
    private MainActivity main;
    private FanStandIn fan;

    private void openConnectedMainPage(boolean dimmable) throws Exception {
        main = openMainPage();
        fan = fans.get(0);
        // Saves for the fan's address whether its light is dimmable. The dimmable test then
        // expects a working dimmer.
        Variable.bluetoothDB.updateDimmable(fan.address, dimmable);
        awaitPoll(fan); // a status poll after the light type is set
    }

    private void tap(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        idle(250); // frames go out one at a time, 0.2 s apart: a status request may be queued first
        awaitPoll(fan); // the fan's acknowledgement restarts polling
    }


    private String lastFrame() {
        List<String> heard = fan.heard;
        // Walks back from the newest frame, skipping status polls and any frame without the 40A1
        // prefix. Returns null when no control frame was heard.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).startsWith("40A1")) {
                return heard.get(i);
            }
        }
        return null;
    }

    @Test
    public void fan_on_speeds_and_off() throws Exception {
        openConnectedMainPage(false);
        tap(R.id.fan_textview);
        assertEquals("40A100000001FFFFFFFFFF00DD", lastFrame());
        // One tap on the fan button starts it at speed 1 and lights the first segment.
        assertEquals(1, fan.speed);
        assertEquals(R.drawable.main_btn_a_num1_1, background(main.findViewById(R.id.fan_segments1_view)));

        tap(R.id.fan_segments3_view);
        assertEquals("40A100000003FFFFFFFFFF00DF", lastFrame());
        assertEquals(R.drawable.main_btn_a_num3_1, background(main.findViewById(R.id.fan_segments3_view)));
        // The speed chosen from a segment replaces the earlier one on screen.
        assertEquals(R.drawable.main_btn_a_num1_0, background(main.findViewById(R.id.fan_segments1_view)));

        tap(R.id.fan_textview);
        assertEquals("40A100000000FFFFFFFFFF00DC", lastFrame());
        assertEquals(0, fan.speed);
        assertEquals(R.drawable.all_btn_a_bg_0, background(main.findViewById(R.id.fan_textview)));
        // Turning the fan off sets speed 0, but the page keeps 3 as its last chosen speed.
        assertEquals(3, main.fanSegments);
    }

    @Test
    public void light_on_dimmer_and_off() throws Exception {
        openConnectedMainPage(true);
        SeekBar dimmer = main.findViewById(R.id.seekbar);
        // The dimmer stays disabled until the light is on.
        assertFalse(dimmer.isEnabled());

        tap(R.id.light_textview);
        assertEquals("40A1000000FF6480FFFFFF00C1", lastFrame());
        assertEquals(R.drawable.all_btn_a_bg_1, background(main.findViewById(R.id.light_textview)));
        assertTrue(dimmer.isEnabled());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(dimmer).getOnSeekBarChangeListener();
        // The drag is fed to the listener by hand: start, progress 60, stop. The frame is checked
        // after idle(250) lets it go out.
        drag.onStartTrackingTouch(dimmer);
        dimmer.setProgress(60);
        drag.onStopTrackingTouch(dimmer);
        idle(250);
        assertEquals("40A1000000FF64BCFFFFFF00FD", lastFrame());
        awaitPoll(fan);
        assertEquals(60, main.lightSegments);
        assertEquals(60, dimmer.getProgress());

        tap(R.id.light_textview);
        // 0x3C is 60, the dimmer level set earlier, so the fan keeps that level after the light is
        // switched off.
        assertEquals(0x3C, fan.lowerLight);
        assertEquals(R.drawable.all_btn_a_bg_0, background(main.findViewById(R.id.light_textview)));
    }

    @Test
    public void sleep_timer_starts_with_the_wheels_minutes_and_stops() throws Exception {
        openConnectedMainPage(false);
        View page = fragment(main, FanTimerFragment.class).getView();
        // 2 hours and 30 minutes on the wheels: 2 × 60 + 30 = 150 minutes sent to the fan.
        turn(page, R.id.hoursPicker, 2);
        turn(page, R.id.minsPicker, 30);

        TextView button = page.findViewById(R.id.timer_on_off_textview);
        button.performClick();
        idle(250);
        assertEquals(150, fan.sleepMinutes);
        awaitPoll(fan);
        assertEquals(150, main.sleepTiming);
        assertEquals(app.getString(R.string.stop), button.getText().toString());
        // While the timer runs, the button reads stop and the hours wheel is locked.
        assertFalse(((NumberPicker) page.findViewById(R.id.hoursPicker)).isEnabled());

        button.performClick();
        idle(250);
        assertEquals(0, fan.sleepMinutes);
        awaitPoll(fan);
        assertEquals(app.getString(R.string.start), button.getText().toString());
    }

    @Test
    public void light_timer_starts_keeping_the_sleep_timer_and_stops() throws Exception {
        openConnectedMainPage(false);
        // The fan already has a 300-minute sleep timer, so the test can see the light timer leave
        // it unchanged.
        fan.sleepMinutes = 300;
        main.findViewById(R.id.light_timer_textview).performClick();
        // Waits for one poll after the tab switch before turning the wheels.
        awaitPoll(fan);
        View page = fragment(main, LightTimerFragment.class).getView();
        turn(page, R.id.hoursPicker, 1);
        // 1 hour and 45 minutes: 60 + 45 = 105 minutes.
        turn(page, R.id.minsPicker, 45);

        TextView button = page.findViewById(R.id.timer_on_off_textview);
        button.performClick();
        idle(250);
        assertEquals(105, fan.lightMinutes);
        assertEquals(300, fan.sleepMinutes);
        awaitPoll(fan);
        assertEquals(105, main.lightTiming);
        assertEquals(app.getString(R.string.stop), button.getText().toString());

        button.performClick();
        idle(250);
        assertEquals(0, fan.lightMinutes);
        assertEquals(300, fan.sleepMinutes);
    }

    /** A user turns a wheel to value. */
    private static void turn(View page, int id, int value) {
        NumberPicker wheel = page.findViewById(id);
        int old = wheel.getValue();
        wheel.setValue(value);
        // The change listener is called by hand with the old and new values, as a user's turn
        // would reach it after setValue.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }
}
