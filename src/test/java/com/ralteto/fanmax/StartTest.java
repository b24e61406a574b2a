/*
 * Tests LogoActivity, the splash page. When a fan is remembered as connected, two seconds of
 * looper time are enough to connect to it, store its MAC and name, and open MainActivity. When the
 * remembered fan is flagged false, nothing starts at two seconds; ConnectionActivity is started
 * later with isAutoConnect set to true. A denied or empty permission answer finishes the splash
 * without starting another page.
 */
package com.ralteto.fanmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.ralteto.fanmax.standin.FanStandIn;
import com.ralteto.fanmax.variable.Variable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The splash page. */
public class StartTest extends FanMaxTestBase {

    @Test
    public void remembered_fan_is_connected_and_the_main_page_opens() throws Exception {
        fansInRange();
        // The second fan is remembered, not the first, so the stored MAC proves the splash chose
        // the remembered fan.
        FanStandIn weak = fans.get(1);
        rememberFan(weak, "Kitchen", true);
        LogoActivity splash = open(LogoActivity.class, new Intent());
        assertEquals("v1.1", ((TextView) splash.findViewById(R.id.version_textview)).getText().toString());

        idle(2000);
        assertTrue(Variable.fanMaxComm.isConnected());
        assertEquals(weak.address, Variable.systemDB.cursorMacAddress());
        assertEquals("Kitchen", Variable.customName);
        assertTrue(follow() instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void without_a_remembered_fan_the_connection_page_opens_at_the_deadline() throws Exception {
        fansInRange();
        rememberFan(fans.get(0), "Never connected", false);
        LogoActivity splash = open(LogoActivity.class, new Intent());
        idle(2000);
        // A null result means no page has been started two seconds in.
        assertEquals(null, nextStarted());

        // The next page is read only once the splash is finishing, which happens at its later
        // deadline.
        waitUntil("no page after the deadline", splash::isFinishing);
        Intent next = nextStarted();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isAutoConnect", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refused_or_interrupted_permission_closes_the_splash() throws Exception {
        fans = FanStandIn.placeInRange(app);
        rememberFan(fans.get(0), "Bedroom", true);
        // The first answer denies both permissions; the second is an empty array, which Android
        // delivers when the request is interrupted.
        int[][] answers = {{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            LogoActivity splash = open(LogoActivity.class, new Intent());
            idle(2000);

            // The answer reuses the request code and permissions the splash itself asked for.
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            assertTrue(splash.isFinishing());
            assertEquals(null, nextStarted());
        }
    }
}
