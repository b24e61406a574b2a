/*
 * Drives the connection page through the base class's activity helpers. Fans are scanned into the
 * list, and a tap either connects or, in edit mode, opens the rename page. renameTo hands the
 * rename result back by hand. Assertions read the list rows, the shared Variable state and both
 * databases, so a test checks both what is shown and what is saved. One test calls
 * Variable.dataSort directly.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralteto.fanmax.adapter.ConnectionAdapter;
import com.ralteto.fanmax.standin.FanStandIn;
import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The connection page: finding fans, connecting and naming one, editing the saved fans. */
public class ConnectionTest extends FanMaxTestBase {

    @Test
    public void lists_fans_strongest_first_with_their_saved_names_pass_after_pass() {
        fansInRange();
        // Only the weaker second fan has a saved name, so the row order can come only from signal
        // strength.
        rememberFan(fans.get(1), "Kitchen", false);
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        // Two 5 s passes: afterwards the list must still hold two rows and scanning must still be
        // on.
        idle(5000);
        idle(5000);

        assertEquals(2, ((android.widget.ListView) page.findViewById(R.id.listView)).getAdapter().getCount());
        // Row 0 is the stronger fan under its advertised name, and row 1 is the weaker one under
        // its saved name.
        assertEquals("FanMax-01", rowText(page, 0, R.id.name_textview));
        assertEquals("Kitchen", rowText(page, 1, R.id.name_textview));
        assertEquals(app.getString(R.string.disconnected), rowText(page, 0, R.id.status_textview));
        assertTrue(Variable.fanMaxComm.isScanning());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void a_pass_that_finds_no_fan_shows_the_no_fan_dialog() {
        // Bluetooth is on but no fan is placed in range, so the first 5 s pass finds nothing.
        FanStandIn.radioOn(app);
        grantPermissions();
        open(ConnectionActivity.class, new Intent());
        idle(5000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void a_new_fan_is_named_saved_and_the_main_page_opens() throws Exception {
        fansInRange();
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        // Row 1 is the weaker fan, FanMax-02. Tapping it connects at once and then opens the
        // rename page with that name.
        tapRow(page, 1);
        assertTrue(Variable.fanMaxComm.isConnected());

        Intent request = nextStarted();
        assertEquals("FanMax-02", request.getStringExtra("name"));
        renameTo(page, request, "Study");

        String mac = fans.get(1).address;
        // The database starts empty in this test. So the first saved row is the fan just named,
        // marked connected, and its address is also stored as the system's current fan.
        HashMap<String, String> saved = Variable.bluetoothDB.cursorAllData().get(0);
        assertEquals(mac, saved.get("mac_address"));
        assertEquals("Study", saved.get("custom_name"));
        assertEquals("1", saved.get("is_connect"));
        assertEquals(mac, Variable.systemDB.cursorMacAddress());
        assertTrue(follow() instanceof MainActivity);
    }

    @Test
    public void opened_with_auto_connect_it_connects_to_the_remembered_fan() throws Exception {
        fansInRange();
        rememberFan(fans.get(1), "Kitchen", true);
        // The remembered fan is the weaker one, so connecting to it shows that auto-connect picks
        // the saved connected fan rather than the strongest.
        open(ConnectionActivity.class, new Intent().putExtra("isAutoConnect", true));
        idle(5000);

        assertTrue(Variable.fanMaxComm.isConnected());
        assertEquals(fans.get(1).address, Variable.macAddress);
        assertTrue(follow() instanceof MainActivity);
    }

    @Test
    public void tapping_another_fan_while_connected_reconnects_to_it_two_seconds_later() throws Exception {
        openMainPage();
        rememberFan(fans.get(1), "Kitchen", false);
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        // The fan connected by openMainPage is in row 0, and the fan saved as Kitchen is in row 2.
        assertEquals(app.getString(R.string.connected), rowText(page, 0, R.id.status_textview));
        assertEquals("Kitchen", rowText(page, 2, R.id.name_textview));

        // Tapping another fan first drops the current link and starts no page. The new link and
        // the main page come only after 2000 ms of looper time.
        tapRow(page, 2);
        assertFalse(Variable.fanMaxComm.isConnected());
        assertEquals(null, nextStarted());
        idle(2000);
        assertTrue(Variable.fanMaxComm.isConnected());
        assertEquals(fans.get(1).address, Variable.macAddress);
        assertTrue(follow() instanceof MainActivity);
    }

    @Test
    public void edit_mode_renames_a_fan_that_is_not_connected() throws Exception {
        fansInRange();
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        page.findViewById(R.id.edit_textview).performClick();
        // In edit mode a tap opens the rename page without connecting, and the request tells it
        // the fan is not connected.
        tapRow(page, 1);

        Intent request = nextStarted();
        assertFalse(request.getBooleanExtra("is_connected", true));
        renameTo(page, request, "Porch");

        assertFalse(Variable.fanMaxComm.isConnected());
        assertEquals("Porch", Variable.bluetoothDB.cursorCustomName(fans.get(1).address));
        assertEquals("Porch", rowText(page, 1, R.id.name_textview));
    }

    @Test
    public void deleting_the_connected_fan_forgets_it_and_disconnects() throws Exception {
        openMainPage();
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        page.findViewById(R.id.edit_textview).performClick();
        View connected = row(page, 0);
        // The delete image is clicked first, then the delete text it leads to.
        connected.findViewById(R.id.delete_imageview).performClick();
        connected.findViewById(R.id.delete_textview).performClick();

        assertFalse(Variable.fanMaxComm.isConnected());
        // Deleting the connected fan ends the link, clears the stored current address and leaves
        // no saved fan.
        assertEquals("", Variable.systemDB.cursorMacAddress());
        List<HashMap<String, String>> saved = Variable.bluetoothDB.cursorAllData();
        assertTrue(saved.isEmpty());
    }

    @Test
    public void many_fans_with_equal_signals_are_sorted_strongest_first() {
        List<HashMap<String, String>> found = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            HashMap<String, String> fan = new HashMap<>();
            // (i * 7) % 3 cycles through 0, 1 and 2, so the 32 signals are only -50, -51 and -52
            // and most neighbours tie. For example, i = 1 gives -51, i = 2 gives -52 and i = 3
            // gives -50.
            fan.put("rssi", "" + (-50 - i * 7 % 3));
            found.add(fan);
        }
        Variable.dataSort(found, "rssi");
        for (int i = 1; i < found.size(); i++) {
            assertTrue(Integer.parseInt(found.get(i - 1).get("rssi")) >= Integer.parseInt(found.get(i).get("rssi")));
        }
    }

    @Test
    public void renaming_another_fan_while_connected_keeps_the_connected_one() throws Exception {
        openMainPage();
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        page.findViewById(R.id.edit_textview).performClick();
        tapRow(page, 2);
        renameTo(page, nextStarted(), "Porch");

        assertEquals("Porch", Variable.bluetoothDB.cursorCustomName(fans.get(1).address));
        // Renaming another fan must not move the current address, either in memory or in the
        // system database.
        assertEquals(fans.get(0).address, Variable.macAddress);
        assertEquals(fans.get(0).address, Variable.systemDB.cursorMacAddress());
    }

    @Test
    public void edit_mode_rows_show_their_delete_button_and_new_rows_hide_the_delete_text() {
        fansInRange();
        ConnectionActivity page = open(ConnectionActivity.class, new Intent());
        ListView list = page.findViewById(R.id.listView);
        page.findViewById(R.id.edit_textview).performClick();
        // The list's scroll listener is called by hand with the touch-scroll state, as a user
        // starting to scroll would reach it.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

        View first = row(page, 0).findViewById(R.id.delete_linearlayout);
        View second = row(page, 1).findViewById(R.id.delete_linearlayout);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) first.getLayoutParams()).getMarginStart());
        // Each row must own its layout params, so changing one row's margins cannot shift another
        // row.
        assertNotSame(first.getLayoutParams(), second.getLayoutParams());

        row(page, 0).findViewById(R.id.delete_imageview).performClick();
        ConnectionAdapter adapter = (ConnectionAdapter) list.getAdapter();
        // The adapter is emptied and refilled directly, so row 0 is rebuilt for a new entry after
        // a delete control was opened on the old row 0.
        adapter.clearAllData();
        adapter.addBluetooth(fans.get(1).address, fans.get(1).name, null, fans.get(1).rssi);
        View text = row(page, 0).findViewById(R.id.delete_textview);
        // The new row's delete text starts pushed up by 50 dp, converted to pixels with the app's
        // own density helper.
        assertEquals(-Variable.dpToPixel(50), ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).topMargin);
    }

    /** The rename page opened by request is given name, and its result goes back to page. */
    private static void renameTo(Activity page, Intent request, String name) {
        RenameActivity rename = open(RenameActivity.class, request);
        ((EditText) rename.findViewById(R.id.rename_edittext)).setText(name);
        rename.findViewById(R.id.done_textview).performClick();
        assertTrue(rename.isFinishing());
        // The rename page's result code and data go to the connection page for the same request,
        // as the system delivers them when the rename page closes.
        shadowOf(page).receiveResult(request, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
    }
}
