/*
 * Shows the splash screen with the app version, then opens either the main screen or the
 * connection screen. If the shared FanMaxComm link is already connected, onStart heads straight
 * for the main page. Otherwise it registers itself as the command listener, starts a BLE scan and
 * arms a one-shot 4000 ms timer as a fallback. Scan results whose names start with "Fan" are
 * collected, and when the scan finishes autoConnect tries a remembered device. Every path ends in
 * checkAndRequestPermissions, which navigates once Bluetooth and fine-location permissions are
 * granted, using nowGoPage to pick the destination.
 */
package com.ralteto.fanmax;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends BaseActivity implements FanMaxComm.OnCommandListener {
    public static final String TAG = "FanMax-" + LogoActivity.class.getSimpleName();
    private Timer timer = null;
    /**
     * Starts true, is cleared only in onStart's scanning branch and is set again in onStop. The
     * timer task and connectionStatus return early while it is true, so callbacks that arrive
     * after the screen stops do nothing.
     */
    private boolean isExit = true;
    /**
     * Set when autoConnect calls connect, and cleared on Disconnect or a timeout. If the timer
     * fires while this is still set and the link is not up, the pending attempt is torn down with
     * disconnect before the connection page opens.
     */
    private boolean isConnecting = false;
    private boolean isFirstAutoConnect = true;
    /**
     * Each entry holds "mac" and "rssi" as strings. scanResult appends to it and autoConnect reads
     * it; the list is created once in initParams.
     */
    private List<HashMap<String, String>> scanResultArray;
    /**
     * Rows read once from bluetoothDB in initParams. autoConnect matches their "mac_address" and
     * "is_connect" values against scan results.
     */
    private List<HashMap<String, String>> bluetoothDBArray;

    private enum goPage {
        Connection, Main
    }

    /**
     * Set just before each checkAndRequestPermissions call. It is read again in
     * onRequestPermissionsResult because navigation waits there when the permission dialog is
     * shown.
     */
    private goPage nowGoPage = goPage.Connection;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's own
     * permission request.
     */
    private final int MY_PERMISSIONS_REQUEST = 2;
    private String[] permissions = {Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        findViews();
        initParams();
        setListeners();
    }

    @Override
    protected void findViews() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // When a link already exists there is no scan and no timer, so the activity moves on to
        // the main page at once.
        if (Variable.fanMaxComm.isConnected()) {
            nowGoPage = goPage.Main;
            checkAndRequestPermissions();
        } else {
            // The listener is registered before the scan starts, so scanResult and the ScanFinish
            // status reach this activity. The fallback timer is armed last.
            isExit = false;
            isConnecting = false;
            Variable.fanMaxComm.setOnCommandListener(this);
            Variable.fanMaxComm.startLEScan(2, false);
            startTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isExit is set before the timer is cancelled, so a timer run that has already begun
        // returns without navigating.
        isExit = true;
        cancelTimer();
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onScreenOff() {

    }

    @Override
    public void onBtStateChanged(boolean isBtOn) {

    }

    @Override
    protected void initParams() {
        TextView version_textview = (TextView) findViewById(R.id.version_textview);
        version_textview.setText(getVersionName());

        // Remembered devices are loaded here once, not on every onStart.
        bluetoothDBArray = Variable.bluetoothDB.cursorAllData();
        scanResultArray = new ArrayList<>();
    }

    /**
     * Builds "v" plus the package's versionName. If the package lookup throws
     * NameNotFoundException, it returns the fixed "v1.1" instead.
     */
    private String getVersionName() {
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return "v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "v1.1";
    }

    /**
     * Cancels any pending timer first, so at most one fallback is scheduled. The task runs once,
     * 4000 ms later, on the Timer's own thread.
     */
    private void startTimer(){
        cancelTimer();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isExit) {
                    return;
                }

                // If nothing connected within 4 s, any connect still in flight is dropped and the
                // connection page is chosen. If a link came up without the Connected status having
                // cancelled the timer, the main page is chosen.
                if (Variable.fanMaxComm.isConnected() == false) {
                    if (isConnecting) {
                        Variable.fanMaxComm.disconnect();
                    }
                    nowGoPage = goPage.Connection;
                    checkAndRequestPermissions();
                } else {
                    nowGoPage = goPage.Main;
                    checkAndRequestPermissions();
                }
            }
        }, 4000);
    }

    /**
     * Nulling the field makes repeated cancelTimer calls harmless and lets startTimer create a
     * fresh Timer.
     */
    private void cancelTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Sorts the scan results by rssi with Variable.dataSort, then walks them in that order. For
     * each one it looks for a database row with the same MAC whose is_connect is "1", and it
     * requires rssi above -90. For example, "-85" passes and "-95" is skipped. The first match
     * starts a connection and returns. A missing key or a non-numeric rssi throws; the exception
     * is caught, no connection starts, and the 4 s timer later routes to the connection page.
     */
    synchronized private void autoConnect() {
        Variable.dataSort(scanResultArray, "rssi");
        HashMap<String, String> hashMap;
        // A local TAG shadows the class TAG, so these logs appear under "ConnectionActivity".
        final String TAG = "ConnectionActivity";
        Log.d(TAG, "自動連線 --- scanResultArray = " + scanResultArray);
        Log.d(TAG, "自動連線 --- bluetoothDBArray = " + bluetoothDBArray);

        try {
            for(int i = 0; i < scanResultArray.size(); i++){
                hashMap = scanResultArray.get(i);
                String mac = hashMap.get("mac");
                Log.d(TAG, "自動連線 mac " + mac);

                for(HashMap<String, String> map : bluetoothDBArray){
                    String macAddress = map.get("mac_address");
                    Log.d(TAG, "自動連線 mac_address " + macAddress);
                    if(Integer.parseInt(hashMap.get("rssi")) > -90
                            //有連結過的設備
                            && map.get("is_connect").equals("1")
                            && macAddress.equals(mac)){
                        Log.d(TAG, "自動連線 " + macAddress);
                        isConnecting = true;
                        // The MAC must be stored before connect, because the Connected branch of
                        // connectionStatus uses Variable.macAddress to look up the device's names.
                        Variable.macAddress = macAddress;      //記錄MAC值
                        Variable.fanMaxComm.connect(macAddress);
                        return;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void scanResult(String mac, String name, int rssi) {
        name = name.trim();
        CustomVariable.printLog("d", TAG, "scanResult  mac = " + mac + " ,name = " + name + " ,rssi = " + rssi);

        if(name.startsWith("Fan")){
            HashMap hashMap = new HashMap<String, String>();
            hashMap.put("mac", mac);
            hashMap.put("rssi", "" + rssi);
            scanResultArray.add(hashMap);
        }
    }

    @Override
    public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
        CustomVariable.printLog("d", TAG, "connectionStatus status = " + connectStatus);

        if(isExit){
            return;
        }

        switch (connectStatus){
            case ScanFinish:
                autoConnect();
                break;
            case Disconnect:
                isConnecting = false;
                cancelTimer();
                nowGoPage = goPage.Connection;
                checkAndRequestPermissions();
                break;
            case Connected:
                //搜尋到才有效，所以一定會有值
                HashMap<String, String> bluetoothHashMap = Variable.bluetoothDB.cursorData(Variable.macAddress);
                Variable.originalName = bluetoothHashMap.get("original_name");
                Variable.customName = bluetoothHashMap.get("custom_name");

                CustomVariable.printLog("d", TAG, "saveData  Variable.macAddress = " + Variable.macAddress);
                CustomVariable.printLog("d", TAG, "saveData  Variable.originalName = " + Variable.originalName);
                CustomVariable.printLog("d", TAG, "saveData  Variable.customName = " + Variable.customName);
                // Saves the newly connected MAC to systemDB before leaving for the main page.
                Variable.systemDB.updateMacAddress(Variable.macAddress);
                cancelTimer();
                nowGoPage = goPage.Main;
                checkAndRequestPermissions();
                break;
            case ConnectTimeout:
            case CommTimeout:
                isConnecting = false;
                cancelTimer();
                nowGoPage = goPage.Connection;
                checkAndRequestPermissions();
                break;
        }
    }

    @Override
    public void onDataResult(int status, String errorMessage, Map<String, String> resultMap) {

    }

    @Override
    public void onPollingResult(String message, Map<String, String> resultMap) {

    }

    /**
     * finish() removes the splash screen after the main screen is requested, so Back does not
     * return here.
     */
    private void goMainPage() {
        startActivity(LogoActivity.this, MainActivity.class);
        finish();
    }

    /**
     * This path always asks ConnectionActivity to auto-connect, unlike the choice MainActivity
     * makes.
     */
    private void goConnectionPage() {
        Intent intent = new Intent();
        intent.putExtra("isAutoConnect", true);
        startActivity(intent, LogoActivity.this, ConnectionActivity.class);
        finish();
    }

    /**
     * Collects every permission in permissions that is not yet granted. If none are missing, it
     * navigates at once according to nowGoPage. Otherwise it shows the system request, and
     * navigation happens later in onRequestPermissionsResult. It returns true in every case.
     */
    public boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        //迴圈將未取得權限的權限存入清單
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        //如果清單為空，代表權限皆允許過
        if (listPermissionsNeeded.isEmpty()) {
            if(nowGoPage == goPage.Connection){
                goConnectionPage();
            }else{
                goMainPage();
            }
        } else {
            //跳出對話視窗向使用者取得權限
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStr, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // Only the first requested permission's result decides; a refusal, or an
                // interrupted request with no results, closes the splash screen without navigating.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(nowGoPage == goPage.Connection){
                        goConnectionPage();
                    }else{
                        goMainPage();
                    }
                } else {
                    finish();
                }
                break;
        }
        // The superclass still receives every result, including request codes this activity does
        // not handle.
        super.onRequestPermissionsResult(requestCode, permissionStr, grantResults);
    }
}
