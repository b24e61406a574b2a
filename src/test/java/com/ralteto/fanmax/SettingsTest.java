/*
 * Tests the settings fragment shown from the main page, for the first fan's MAC. The two
 * light-type icons write 0 or 1 to the dimmable column and swap each other's drawables, and after
 * the next poll the main page's seekbar frame hides or shows. The seasonal switch stores 0 or 1.
 * The edit row starts ConnectionActivity and finishes the main page.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.ralteto.fanmax.custom_switch.SwitchButton;
import com.ralteto.fanmax.fragment.SettingsFragment;
import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;

/** The settings page. */
public class SettingsTest extends FanMaxTestBase {

    /**
     * Reads, through Robolectric's drawable shadow, the resource id the image was created from, so
     * checks compare against R.drawable ids.
     */
    private static int image(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void light_type_is_stored_and_on_off_hides_the_dimmer() throws Exception {
        MainActivity main = openMainPage();
        String mac = fans.get(0).address;
        // The fan starts as dimmable so that tapping on/off is a real change to 0.
        Variable.bluetoothDB.updateDimmable(mac, true);
        main.findViewById(R.id.settings_textview).performClick();
        View page = fragment(main, SettingsFragment.class).getView();

        page.findViewById(R.id.on_off_imageview).performClick();
        assertEquals(0, Variable.bluetoothDB.cursorDimmable(mac));
        assertEquals(R.drawable.setting_btn_a_cfl_1, image(page, R.id.on_off_imageview));
        assertEquals(R.drawable.setting_btn_a_incandescent_0, image(page, R.id.dimmer_imageview));
        // The seekbar frame is checked only after a poll of the fan, so its visibility follows the
        // stored light type.
        awaitPoll(fans.get(0));
        assertEquals(View.GONE, main.findViewById(R.id.seekbar_framelayout).getVisibility());

        page.findViewById(R.id.dimmer_imageview).performClick();
        assertEquals(1, Variable.bluetoothDB.cursorDimmable(mac));
        assertEquals(R.drawable.setting_btn_a_incandescent_1, image(page, R.id.dimmer_imageview));
        awaitPoll(fans.get(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.seekbar_framelayout).getVisibility());
    }

    @Test
    public void seasonal_switch_is_stored_and_edit_opens_the_connection_page() throws Exception {
        MainActivity main = openMainPage();
        String mac = fans.get(0).address;
        main.findViewById(R.id.settings_textview).performClick();
        View page = fragment(main, SettingsFragment.class).getView();
        SwitchButton seasonal = page.findViewById(R.id.switch_button);
        // The switch starts checked, so the first click stores 0 and the second stores 1.
        assertTrue(seasonal.isChecked());

        seasonal.performClick();
        assertEquals(0, Variable.bluetoothDB.cursorSeasonal(mac));
        seasonal.performClick();
        assertEquals(1, Variable.bluetoothDB.cursorSeasonal(mac));

        page.findViewById(R.id.edit_relativelayout).performClick();
        Intent next = nextStarted();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
