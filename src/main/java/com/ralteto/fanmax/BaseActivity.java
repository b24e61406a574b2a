/*
 * Provides the shared setup and navigation for every screen. onCreate creates the process-wide
 * connection object if it is missing, opens the databases, and registers home-key and screen
 * receivers that onDestroy removes again. The first page of a process also records the screen
 * density and either opens the alert page or starts the alarm timer. The page in front takes the
 * alarm listener, so an alarm opens the alert page for result from that page. The result then
 * comes back to onActivityResult, which can send the user to the connection page. Subclasses fill
 * the view, parameter and listener hooks.
 */
package com.ralteto.fanmax;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.ralteto.fanmax.database.BluetoothDB;
import com.ralteto.fanmax.database.SystemDB;
import com.ralteto.fanmax.receiver.AlarmReceiver;
import com.ralteto.fanmax.receiver.HomeKeyReceiver;
import com.ralteto.fanmax.receiver.ScreenStatusReceiver;
import com.ralteto.fanmax.variable.NotificationUtils;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.bluetooth.BluetoothLEClass;
import com.dalrito.bluetooth.MyBluetoothLE;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;

public abstract class BaseActivity extends FragmentActivity implements HomeKeyReceiver.OnHomeKeyListener, ScreenStatusReceiver.OnScreenStatusListener, AlarmReceiver.OnNotificationListener{

    /**
     * Request code for the alert page. onActivityResult matches on it to read the returned
     * disconnect flag.
     */
    private static final int NOTIFICATION_CODE = 55;
    private HomeKeyReceiver mHomeKeyReceiver = null;
    private ScreenStatusReceiver mScreenStatusReceiver = null;
    /**
     * Time of the last back press in milliseconds. Because it starts at 0, the first press always
     * shows the toast rather than exiting.
     */
    private long backPressedTime = 0;

    //====================================== Override element ==========================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The connection object is shared through a static field, so only the first page created
        // builds it and later pages reuse it.
        if (Variable.fanMaxComm == null) {
            Variable.fanMaxComm = FanMaxComm.getInstance(this, false, true);
        }

        SystemDB.instance(this);
        BluetoothDB.instance(this);

        // Each page gets its own receivers, and onDestroy unregisters them, so their lifetime
        // matches the page.
        mHomeKeyReceiver = new HomeKeyReceiver();
        mHomeKeyReceiver.setOnHomeKeyListener(this);
        mHomeKeyReceiver.registerHomeListener(this);

        mScreenStatusReceiver = new ScreenStatusReceiver();
        mScreenStatusReceiver.setOnScreenStatusListener(this);
        mScreenStatusReceiver.registerScreenStatusListener(this);

        // density stays 0 until the first activity of the process sets it. That makes this block
        // run once per process, not once per activity, so the alert or alarm is started only once.
        if (Variable.density == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Variable.density = dm.density;

            // This extra is read only on the first page of the process, so a later page started
            // with it does not open the alert.
            boolean isNotification = getIntent().getBooleanExtra("notification", false);
            CustomVariable.printLog("d", "isNotification", "isNotification-------" + isNotification);
            if (isNotification) {
                showAlertDialog();
            } else {
                NotificationUtils.startAlarmTime(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 設定NOTIFICATION: the page in front answers the alarm, and keeps it until another page
        // comes to the front or it is destroyed.
        AlarmReceiver.setOnNotificationListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate, one per receiver, and the alarm listener if
        // no other page has taken it, so no finished page is kept.
        AlarmReceiver.removeOnNotificationListener(this);
        mHomeKeyReceiver.unregisterHomeListener(this);
        mHomeKeyReceiver = null;
        mScreenStatusReceiver.unregisterScreenStatusListener(this);
        mScreenStatusReceiver = null;
    }

    @Override
    public void onBackPressed() {
        // Presses 2.5 s apart disconnect and exit. Presses 3.5 s apart only restart the timer and
        // show the toast again.
        if (System.currentTimeMillis() - backPressedTime < 3000) {
            if (Variable.fanMaxComm != null) {
                Variable.fanMaxComm.disconnect();
            }

            // Ends the whole process, not just this page, so static state such as density and the
            // connection object starts fresh on the next launch.
            System.exit(0);
        } else {
            backPressedTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
        }
    }

    public void onHomeKeyLongPressed() {

    }

    @Override
    public void onHomeKeyPressed() {
        // The home key disconnects and exits at once, without the two-press confirmation used for
        // back.
        if (Variable.fanMaxComm != null) {
            Variable.fanMaxComm.disconnect();
        }

        System.exit(0);
    }

    //====================================== public method =======================================
    public void startActivity(Intent intent, Context ctx, Class<?> cls) {
        intent.setClass(ctx, cls);
        // setFlags replaces any flags already on the intent. REORDER_TO_FRONT brings an existing
        // instance of cls forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void startActivity(Context ctx, Class<?> cls) {
        startActivity(new Intent(), ctx, cls);
    }

    public void startActivityForResult(Intent intent, Context ctx, Class<?> cls, int code) {
        intent.setClass(ctx, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, code);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void startActivityForResult(Context ctx, Class<?> cls, int code) {
        startActivityForResult(new Intent(), ctx, cls, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bluetooth enable result is passed to the static BLE listener. Result codes other
        // than OK and CANCELED are ignored.
        if (requestCode == MyBluetoothLE.REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                BluetoothLEClass.mOnIMBluetoothLEListener.onBtStateChanged(true);
            } else if (resultCode == RESULT_CANCELED) {
                BluetoothLEClass.mOnIMBluetoothLEListener.onBtStateChanged(false);
            }
        } else if (requestCode == NOTIFICATION_CODE) {
            // The alert page always returns an intent carrying isDisconnected, whichever way it
            // closes.
            CustomVariable.printLog("d", MainActivity.TAG, "onActivityResult --- >" + data.getBooleanExtra("isDisconnected", false));
            if (data.getBooleanExtra("isDisconnected", false)) {
                goConnectionPage(true);
            }
        }
    }

    @Override
    public void showAlertDialog() {
        // Opened for result so the disconnect flag comes back to this page's onActivityResult.
        startActivityForResult(this, AlertNotificationActivity.class, NOTIFICATION_CODE);
    }

    //====================================== private method =======================================
    private void goConnectionPage(boolean isAutoConnect) {
        // The connection page receives the flag under isAutoConnect. This page then finishes, so
        // back does not return to a page whose link is gone.
        Intent intent = new Intent();
        intent.putExtra("isAutoConnect", isAutoConnect);
        startActivity(intent, this, ConnectionActivity.class);
        finish();
    }

    //====================================== protected abstract method =======================================
    protected abstract void findViews();
    /**
     * These hooks are abstract, so each page supplies its own. The alert page calls them from
     * onCreate in the order findViews, initParams, setListeners, after setting its layout.
     */
    protected abstract void initParams();
    protected abstract void setListeners();
}
