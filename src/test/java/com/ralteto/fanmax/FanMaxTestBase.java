package com.ralteto.fanmax;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalrito.bluetooth.BluetoothLEClass;
import com.dalrito.bluetooth.MyBluetoothLE;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;
import com.ralteto.fanmax.receiver.AlarmReceiver;
import com.ralteto.fanmax.variable.Variable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Each test starts the app afresh: the app keeps its Bluetooth layer and databases in static
 * fields, which outlive one Robolectric test, so they are cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FanMaxTestBase {
    protected Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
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

    @After
    public void stopPolling() {
        if (Variable.fanMaxComm != null) {
            Variable.fanMaxComm.cancelPolling();
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity the app started last, with the intent it was started with. */
    protected Activity follow() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return open(cls, next);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets java.util.Timer threads run for millis of real time, then runs what they posted. */
    protected static void waitReal(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
