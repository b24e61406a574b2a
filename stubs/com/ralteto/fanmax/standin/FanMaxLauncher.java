package com.ralteto.fanmax.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.fanmax.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * THE START, a stand-in for the phone: plays the launcher's and the system's part under
 * Robolectric. Bluetooth is on, the fan stand-in is in range, the launcher intent opens the app,
 * the permission prompt is answered Allow, and each activity the app starts next is opened in
 * turn while time passes. Prints each screen the app reaches. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class FanMaxLauncher {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        FanStandIn.placeInRange(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity screen = open(launch);
        print(screen, "version " + ((TextView) screen.findViewById(R.id.version_textview)).getText());

        // The splash scans 2 s, then leaves after its 4 s deadline; the system asks for permissions.
        idle(2000);
        Thread.sleep(4500);
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            System.out.println("[system] permission prompt: Allow");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // a system request, such as the permission prompt answered above
            }
            screen = open(next);
            idle(5000);
            print(screen, describe(screen));
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String describe(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        if (list == null) {
            return "";
        }
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder("fans:");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.append("\n    ").append(((TextView) row.findViewById(R.id.name_textview)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.status_textview)).getText());
        }
        return rows.toString();
    }

    private static void print(Activity screen, String shows) {
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ": " + shows);
    }
}
