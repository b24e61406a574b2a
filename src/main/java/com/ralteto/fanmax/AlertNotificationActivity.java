/*
 * Shows the alert page that the alarm or notification flow opens for result, and reports back
 * whether the device link dropped while it was open. The page registers itself as the shared
 * connection listener in onStart, and connectionStatus raises isDisconnected on a timeout or
 * disconnect. Pressing back or the dismiss text calls goExit, which returns that flag to the
 * opening page.
 */
package com.ralteto.fanmax;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;

import java.util.Map;

public class AlertNotificationActivity extends BaseActivity implements FanMaxComm.OnCommandListener {

    public static final String TAG = "FanMax-" + AlertNotificationActivity.class.getSimpleName();

    /**
     * Starts false and is only ever set to true, in connectionStatus. A link loss seen at any
     * point while the page is open is therefore still reported on exit.
     */
    private boolean isDisconnected = false;

    //====================================== Override ==========================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_notification);

        findViews();
        initParams();
        setListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered like the other screens, so a lost link sets isDisconnected.
        Variable.fanMaxComm.setOnCommandListener(this);
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void initParams() {

    }

    @Override
    public void onBackPressed() {
        // Replaces the base class's double-press exit, so back closes only this page and returns
        // the same result as the dismiss text.
        goExit();
    }

    //====================================== Listener ==========================================

    //set Listener
    @Override
    protected void setListeners() {
        findViewById(R.id.alert_dismiss_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goExit();
            }
        });
    }

    @Override
    public void onBtStateChanged(boolean isEnabled) {

    }

    @Override
    public void scanResult(String MacAddr, String devname, int rssi) {
        CustomVariable.printLog("d", TAG, "scanResult  mac = " + MacAddr + ", name = " + devname);
    }

    @Override
    public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
        CustomVariable.printLog("d", TAG, "connectionStatus status = " + connectStatus);
        // Any other status leaves the flag as it is. For example, Disconnect followed by a later
        // successful connect still reports true.
        switch (connectStatus) {
            case CommTimeout:
            case ConnectTimeout:
            case Disconnect:
                isDisconnected = true;
                break;
        }
    }

    @Override
    public void onDataResult(int status, String errorMessage, Map<String, String> resultMap) {

    }

    @Override
    public void onPollingResult(String message, Map<String, String> resultMap) {

    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onScreenOff() {

    }

    //====================================== private method ==========================================

    private void goExit() {
        Intent intent = new Intent();
        // The result code is always RESULT_CANCELED. The caller reads only this extra, and true
        // sends it to the connection page with auto-connect on.
        intent.putExtra("isDisconnected", isDisconnected);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
