package com.ralteto.fanmax;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.bluetooth.BluetoothLEClass;
import com.dalrito.bluetooth.MyBluetoothLE;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;
import com.ralteto.fanmax.database.BluetoothDB;
import com.ralteto.fanmax.database.SystemDB;
import com.ralteto.fanmax.receiver.AlarmReceiver;
import com.ralteto.fanmax.standin.FanStandIn;
import com.ralteto.fanmax.variable.Variable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each test starts the app afresh: the app keeps its Bluetooth layer and databases in static
 * fields, which outlive one Robolectric test, so they are cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FanMaxTestBase {
    protected Application app;
    /** The two fans of the stand-in, strongest first, once fansInRange has run. */
    protected List<FanStandIn> fans;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field comm = FanMaxComm.class.getDeclaredField("fanMaxComm");
        comm.setAccessible(true);
        if (comm.get(null) != null) {
            ((FanMaxComm) comm.get(null)).cancelPolling(); // a previous test's polling timer
        }
        clearStatic(FanMaxComm.class, "fanMaxComm");
        clearStatic(IOTComm.class, "iotComm");
        clearStatic(MyBluetoothLE.class, "myBluetoothLE");
        BluetoothLEClass.mOnIMBluetoothLEListener = null;
        AlarmReceiver.setOnNotificationListener(null);
        Variable.fanMaxComm = null;
        Variable.bluetoothDB = null;
        Variable.systemDB = null;
        Variable.density = 0f;
        Variable.macAddress = "";
        Variable.originalName = "";
        Variable.customName = "";
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Bluetooth on, the stand-in's fans in range, and the permissions granted. */
    protected void fansInRange() {
        fans = FanStandIn.placeInRange(app);
        grantPermissions();
    }

    /** A fan saved as a user leaves it: named, and marked connected when it was connected to. */
    protected void rememberFan(FanStandIn fan, String customName, boolean wasConnected) {
        SystemDB.instance(app);
        BluetoothDB.instance(app);
        Variable.bluetoothDB.insertData(fan.address, fan.name, customName);
        if (wasConnected) {
            Variable.bluetoothDB.updateIsConnected(fan.address);
        }
    }

    /** The fans in range, the first saved as "Bedroom", connected from the connection page. */
    protected MainActivity openMainPage() throws Exception {
        fansInRange();
        rememberFan(fans.get(0), "Bedroom", true);
        tapRow(open(ConnectionActivity.class, new Intent()), 0);
        return (MainActivity) follow();
    }

    protected static View row(Activity page, int position) {
        ListView list = page.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowText(Activity page, int position, int id) {
        return ((TextView) row(page, position).findViewById(id)).getText().toString();
    }

    protected static void tapRow(Activity page, int position) {
        row(page, position).findViewById(R.id.name_textview).performClick();
    }

    /** The drawable resource a view's background was made from. */
    protected static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected static <T extends Fragment> T fragment(MainActivity main, Class<T> cls) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " is not shown");
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity the app started last, with the intent it was started with. */
    protected Activity follow() throws Exception {
        Intent next = nextStarted();
        assertNotNull("no activity was started", next);
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return open(cls, next);
    }

    /** The next activity of the app's that was started, passing over system requests. */
    protected Intent nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets java.util.Timer threads run for millis of real time, then runs what they posted. */
    protected static void waitReal(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time, while the app's timers run, until done holds; fails after 15 s. */
    protected static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            waitReal(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Waits until the app has asked fan for its status once more and shown the answer. */
    protected static void awaitPoll(FanStandIn fan) throws InterruptedException {
        int asked = polls(fan);
        waitUntil("no status poll", () -> polls(fan) > asked);
    }

    private static int polls(FanStandIn fan) {
        int count = 0;
        for (String frame : fan.heard) {
            if (frame.startsWith("40A0")) {
                count++;
            }
        }
        return count;
    }
}
