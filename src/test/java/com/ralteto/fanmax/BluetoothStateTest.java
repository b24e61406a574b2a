/*
 * Checks how pages react to Bluetooth being off or switched off. The connection page, opened with
 * the adapter off, asks to enable it and then either lists the fans or warns by toast. An off
 * broadcast closes an open rename page with a cancelled result.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.ralteto.fanmax.standin.FanStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Bluetooth: the enable request and adapter changes reach the pages through onBtStateChanged. */
public class BluetoothStateTest extends FanMaxTestBase {

    private ConnectionActivity openWithBluetoothOff() {
        fansInRange();
        // The adapter is off before the page is created, so starting the page must raise the
        // enable request that enableRequest reads.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        return open(ConnectionActivity.class, new Intent());
    }

    private static ShadowActivity.IntentForResult enableRequest(Activity page) {
        // Takes the oldest activity-for-result the page started and checks that it is the system
        // enable request with request code 100.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(100, request.requestCode);
        return request;
    }

    @Test
    public void allowing_the_enable_request_starts_the_scan() {
        ConnectionActivity page = openWithBluetoothOff();
        ShadowActivity.IntentForResult request = enableRequest(page);

        // The adapter is turned on before the result is delivered, as it would be when the user
        // allows the request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(2, ((ListView) page.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void refusing_the_enable_request_tells_the_user() {
        ConnectionActivity page = openWithBluetoothOff();
        // Refusing is a cancelled result for the same request, and the page answers it with a
        // toast.
        shadowOf(page).receiveResult(enableRequest(page).intent, Activity.RESULT_CANCELED, null);
        assertEquals("bluetooth is not enable!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void the_adapter_turning_off_closes_the_rename_page() {
        FanStandIn.radioOn(app);
        grantPermissions();
        RenameActivity rename = open(RenameActivity.class, new Intent().putExtra("name", "FanMax-01"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // idle(0) runs the broadcast delivery queued on the main looper.
        idle(0);

        assertTrue(rename.isFinishing());
        // Closing hands a cancelled result back to the page that opened the rename page.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rename).getResultCode());
    }
}
