/*
 * Lists the Bluetooth LE fans found by scanning, connects to the one the user taps or to a
 * previously connected fan, and hands off to the rename or main screen. onStart registers this
 * activity as the shared FanMaxComm's listener, reloads the saved devices and starts a scan.
 * scanResult collects fans whose names start with "Fan" into scanResultArray. connectionStatus
 * reacts to the end of a scan, to a connection and to a disconnect, and rescans two seconds after
 * an unplanned disconnect through mHandler. The flags isConnecting, isDisconnect, isFirstScan and
 * isScanResult, together with currentChooseItem as the adapter row in play, are shared across
 * these callbacks.
 */
package com.ralteto.fanmax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralteto.fanmax.adapter.ConnectionAdapter;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionActivity extends BaseActivity implements FanMaxComm.OnCommandListener {
    public static final String TAG = "FanMax-" + ConnectionActivity.class.getSimpleName();
    private final int goRenameRequestCode = 0;
    /**
     * What codes for mHandler messages: RECONNECT carries the target row in arg1, and RESCAN
     * starts a new scan.
     */
    private final static int RECONNECT = 0,RESCAN=1;
    private Dialog dialog;
    private ImageView edit_imageview;
    private TextView edit_textview;
    /**
     * Adapter row used by connect, saveConnectedData, the rename result and autoConnect, so each
     * of them must set it before acting on a row.
     */
    private int currentChooseItem = 0;

    private ConnectionAdapter adapter;
    private ListView listView;

    /**
     * scanResultArray holds one round's results as maps with keys mac, original_name, custom_name
     * and rssi; bluetoothDBArray caches the stored devices, keyed by mac_address, custom_name and
     * is_connect.
     */
    private List<HashMap<String, String>> scanResultArray, bluetoothDBArray;
    /**
     * True once a fan has been seen, or the scan began while connected; it keeps the "no result"
     * dialog from being shown.
     */
    private boolean isScanResult;
    private ProgressWheel circle_progress;
    private boolean isAutoConnect;

    /**
     * isFirstScan makes results go straight into the adapter, and isFirstAutoConnect limits the
     * delayed auto-connect timer to the first fan of a start.
     */
    private boolean isFirstScan = true, isFirstAutoConnect = true;
    private Timer autoConnectTimer;
    private boolean isConnecting = false;
    /**
     * MAC lists of the previous and current scan rounds, compared at ScanFinish to tell whether a
     * fan vanished.
     */
    private  ArrayList<String> lastResultArray,
            currentResultArray;


    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.switchDeleteMode(false);
            // The icon follows the adapter's delete mode after the switch, so it mirrors whatever
            // state the adapter ends up in.
            edit_imageview.setImageResource(adapter.getDeleteMode() ? R.drawable.all_btn_a_edit_1 : R.drawable.all_btn_a_edit_0);
        }
    };

    /**
     * Set just before a deliberate disconnect, so that the next Disconnect or timeout callback is
     * swallowed instead of being reported.
     */
    private boolean isDisconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        findViews();
        initParams();
        setListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        CustomVariable.printLog("d", TAG, "onStart");
        // The listener is set again on every start because fanMaxComm is a single shared object,
        // and callbacks reach only the listener registered last.
        Variable.fanMaxComm.setOnCommandListener(this);
        if (!Variable.fanMaxComm.isSupportBluetooth(this)) {
            Toast.makeText(this, "Not support BLE!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Intent intent = getIntent();
        isAutoConnect = intent.getBooleanExtra("isAutoConnect", false);
        // getIntent returns the same Intent on each start, so clearing the extra here limits
        // auto-connect to the first start after launch.
        intent.putExtra("isAutoConnect", false);
        initAdapter();
        bluetoothDBArray = Variable.bluetoothDB.cursorAllData();
        isFirstScan = true;
        isFirstAutoConnect = true;
        // The round is cleared before addConnectedItem, which acts only while scanResultArray is
        // empty, so a connected fan is put back at the top of the list.
        scanResultArray.clear();
        addConnectedItem(true);
        startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending rescans and reconnects are dropped so nothing starts a scan or a connection
        // while the activity is stopped.
        mHandler.removeMessages(RESCAN);
        mHandler.removeMessages(RECONNECT);
        CustomVariable.printLog("d", TAG, "onStop");
        Variable.fanMaxComm.stopLEScan();
        cancelDialog();
        // The next onStart starts the auto-connect timer again on its first fan.
        if (autoConnectTimer != null) {
            autoConnectTimer.cancel();
            autoConnectTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While a connection is pending, Back cancels it, and the Disconnect callback then resets
        // the UI. Once connected, Back goes to the main page instead of leaving.
        if (isConnecting) {
            Variable.fanMaxComm.disconnect();
        } else if (Variable.fanMaxComm.isConnected()) {
            goMainPage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void findViews() {
        edit_imageview = (ImageView) findViewById(R.id.edit_imageview);
        edit_textview = (TextView) findViewById(R.id.edit_textview);
        listView = (ListView) findViewById(R.id.listView);
        circle_progress = (ProgressWheel) findViewById(R.id.circle_progress);
    }

    @Override
    protected void initParams() {
        scanResultArray = new ArrayList<>();
        bluetoothDBArray = Variable.bluetoothDB.cursorAllData();
        lastResultArray = new ArrayList<>();
        currentResultArray = new ArrayList<>();

        TextView title_textview = (TextView) findViewById(R.id.title_textview);
        title_textview.setTypeface(title_textview.getTypeface(), Typeface.BOLD);
        TextView title_textview1 = (TextView) findViewById(R.id.title_textview1);
        title_textview1.setTypeface(title_textview1.getTypeface(), Typeface.BOLD);
        initAdapter();
    }

    @Override
    protected void setListeners() {
        edit_textview.setOnClickListener(mOnClick);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                adapter.stopAnimationExecution();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                adapter.stopAnimationExecution();
                adapter.setVisibleItem(firstVisibleItem, visibleItemCount);
            }
        });
    }

    /**
     * Builds a fresh adapter, which throws away every listed row, and wires the row callbacks; it
     * is called whenever the list must be rebuilt from scratch.
     */
    private void initAdapter() {
        edit_imageview.setImageResource(R.drawable.all_btn_a_edit_0);
        adapter = new ConnectionAdapter(ConnectionActivity.this);
        listView.setAdapter(adapter);
        adapter.setOnClickListener(new ConnectionAdapter.OnClickListener() {
            @Override
            public void onRenameClick(int position) {
                currentChooseItem = position;
                if (adapter.getDeleteMode()) {
                    adapter.switchDeleteMode(true);
                }
                edit_imageview
                        .setImageResource(R.drawable.all_btn_a_edit_0);
                goRenamePage(position, false);
            }

            @Override
            public void onConnectionClick(int position) {
                if (!isConnecting) {
                    if (Variable.fanMaxComm.isConnected()) {
                        // While connected, row 0 is the connected fan, so tapping it simply opens
                        // the main page.
                        if (position == 0) {
                            goMainPage();
                        } else {
                            // disconnectCurrent sets isDisconnect, so the resulting Disconnect
                            // callback is ignored. The new connection starts 2000 ms later from
                            // mHandler, only if isConnecting is still true then.
                            disconnectCurrent();
                            isConnecting = true;
                            circle_progress.setVisibility(View.VISIBLE);
                            adapter.setRefresh(true);
                            Message msg = new Message();
                            msg.what = RECONNECT;
                            msg.arg1 = position;
                            mHandler.sendMessageDelayed(msg, 2000);
                        }
                    } else {
                        currentChooseItem = position;
                        connect();
                    }
                }
            }

            @Override
            public void onDeleteClick(int position) {
                String mac = adapter.getMacAddress(position);
                // If the deleted fan is the stored default, that stored MAC is blanked so it is no
                // longer remembered.
                if (Variable.systemDB.cursorMacAddress().equals(mac)) {
                    Variable.systemDB.updateMacAddress("");
                }
                Variable.bluetoothDB.clearData(mac);
                bluetoothDBArray = Variable.bluetoothDB.cursorAllData();

                adapter.deleteNewName(position);

                // A result still waiting for ScanFinish would otherwise bring back the deleted
                // custom name when addAll runs.
                for (int i = 0; i < scanResultArray.size(); i++) {
                    String macAddress = scanResultArray.get(i).get("mac");
                    if (mac.equals(macAddress)) {
                        CustomVariable.printLog("d", TAG, "onDeleteClick  mac = " + macAddress);
                        scanResultArray.get(i).put("custom_name", null);
                        break;
                    }
                }
                // Deleting the connected fan drops the link and rebuilds the list; any other
                // delete just runs the edit button's handler, which calls switchDeleteMode(false)
                // and refreshes its icon.
                if (Variable.fanMaxComm.isConnected() && position == 0) {
                    adapter.clearConnectedStatus();
                    Variable.fanMaxComm.disconnect();
                    initAdapter();
                } else {
                    edit_textview.performClick();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Variable.fanMaxComm.setOnCommandListener(ConnectionActivity.this);
        if (requestCode == goRenameRequestCode
                && resultCode == Activity.RESULT_OK) {
            String customName = data.getStringExtra("customName");
            if (customName != null) {
                adapter.setCustomName(currentChooseItem, customName);
                // is_connected is true when the rename was opened from the Connected callback: the
                // new fan is stored, marked as connected and opened. Otherwise only its name is
                // stored.
                if (data.getBooleanExtra("is_connected", false)) {
                    saveConnectedData();
                    Variable.bluetoothDB.insertData(Variable.macAddress, Variable.originalName, Variable.customName);
                    Variable.bluetoothDB.updateIsConnected(Variable.macAddress);
                    goMainPage();
                } else if (Variable.fanMaxComm.isConnected() && currentChooseItem == 0) {
                    // The connected fan, always row 0, was renamed.
                    saveConnectedData();
                    Variable.bluetoothDB.insertData(Variable.macAddress, Variable.originalName, Variable.customName);
                } else {
                    Variable.bluetoothDB.insertData(adapter.getMacAddress(currentChooseItem),
                            adapter.getOriginalName(currentChooseItem), customName);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Runs for every result, including a cancelled rename, so the spinner and isConnecting are
        // always reset on return.
        initStatus();
    }

    private void initStatus() {
        circle_progress.setVisibility(View.GONE);
        isConnecting = false;
        adapter.setRefresh(false);
    }

    /**
     * Copies the chosen row into the shared Variable fields that the main screen uses, and stores
     * its MAC as the default device.
     */
    private void saveConnectedData() {
        Variable.macAddress = adapter
                .getMacAddress(currentChooseItem);
        Variable.originalName = adapter
                .getOriginalName(currentChooseItem);
        Variable.customName = adapter
                .getCustomName(currentChooseItem);
        CustomVariable.printLog("d", TAG, "saveData  Variable.macAddress = " + Variable.macAddress);
        CustomVariable.printLog("d", TAG, "saveData  Variable.originalName = " + Variable.originalName);
        CustomVariable.printLog("d", TAG, "saveData  Variable.customName = " + Variable.customName);
        Variable.systemDB.updateMacAddress(Variable.macAddress);
    }

    private void startScan() {
        // Starting the scan while connected counts as already having a result, since the connected
        // fan is listed anyway, so the empty-scan dialog is skipped.
        isScanResult = Variable.fanMaxComm.isConnected();
        Variable.fanMaxComm.startLEScan(5, true);
    }

    private void cancelDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Acts only when connected and before any result of this round has been stored. An rssi of
     * 1000 sits far above any real reading, since real BLE RSSI values are negative. true adds the
     * row to the adapter at once, and false queues it in scanResultArray for ScanFinish.
     */
    private void addConnectedItem(boolean isAddToAdapter) {
        if (Variable.fanMaxComm.isConnected() && scanResultArray.size() == 0) {
            Log.d("scanResult", "ScanFinish  addConnectedItem  " + Variable.originalName);
            if (isAddToAdapter) {
                adapter.addBluetooth(
                        Variable.macAddress,
                        Variable.originalName, Variable.customName, 1000);
            } else {
                if (Variable.fanMaxComm.isConnected() && scanResultArray.size() == 0) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("mac", Variable.macAddress);
                    data.put("original_name", Variable.originalName);
                    data.put("custom_name", Variable.customName);
                    data.put("rssi", "1000");
                    scanResultArray.add(data);
                }
            }
        }
    }

    /**
     * Sorts the round by rssi, then connects to the first scanned fan that is marked as connected
     * in the database and reads above -90. For example, -85 qualifies and -90 does not. Any
     * exception, such as a missing field, ends the search quietly.
     */
    private synchronized void autoConnect() {
        if (isConnecting) return;
        if (isAutoConnect) {
            Variable.dataSort(scanResultArray, "rssi");
            Log.d("ConnectionActivity", "自動連線 --- scanResultArray = " + scanResultArray);
            Log.d("ConnectionActivity", "自動連線 --- bluetoothDBArray = " + bluetoothDBArray);
            try {
                for (int i = 0; i < scanResultArray.size(); i++) {
                    HashMap<String, String> scanResult = scanResultArray.get(i);
                    String mac = scanResult.get("mac");
                    Log.d("ConnectionActivity", "自動連線 mac " + mac);
                    for (HashMap<String, String> dbResult : bluetoothDBArray) {
                        String mac_address = dbResult.get("mac_address");
                        Log.d("ConnectionActivity", "自動連線 mac_address " + mac_address);
                        // Only reconnect to a previously connected device with a usable signal
                        if (Integer.parseInt(scanResult.get("rssi")) > -90
                                && dbResult.get("is_connect").equals("1")
                                && mac_address.equals(mac)) {
                            Log.d("ConnectionActivity", "自動連線 " + mac_address);
                            if (!isConnecting) {
                                Log.d(TAG, "autoConnect-------");
                                currentChooseItem = i;
                                connect();
                            }
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the warning at most once per scan round: it sets isScanResult, and a later fan result
     * dismisses it.
     */
    private void showNotResultDialog() {
        if (!isScanResult) {
            isScanResult = true;
            cancelDialog();
            dialog = new Dialog(this, R.style.MyDialog);
            dialog.setContentView(R.layout.alert_warning);
            dialog.setCancelable(true);
            dialog.findViewById(R.id.close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Scanning stops before connecting, and isConnecting blocks further taps and auto-connect
     * attempts until initStatus clears it.
     */
    private synchronized void connect() {
        Variable.fanMaxComm.stopLEScan();
        circle_progress.setVisibility(View.VISIBLE);
        isConnecting = true;
        adapter.setRefresh(true);
        Variable.fanMaxComm.connect(adapter.getMacAddress(currentChooseItem));
    }

    private void disconnectCurrent() {
        adapter.clearConnectedStatus();
        Variable.fanMaxComm.stopLEScan();
        isDisconnect = true;
        Variable.fanMaxComm.disconnect();
    }

    @Override
    public void onBtStateChanged(boolean isOpen) {
        Log.d("onBtStateChanged", "isOpen = " + isOpen);
        // When Bluetooth is turned off, the link is dropped and the list is emptied; when it is
        // turned on again, a new scan begins.
        if (!isOpen) {
            Variable.fanMaxComm.disconnect();
            Toast.makeText(ConnectionActivity.this, "bluetooth is not enable!", Toast.LENGTH_SHORT).show();
            initAdapter();
        } else {
            startScan();
        }
    }

    @Override
    public void onScreenOff() {

    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void scanResult(String mac, String originalName, int rssi) {
        // Names are trimmed before the prefix test, so " Fan-1 " is kept as "Fan-1", while "Lamp"
        // is ignored.
        originalName = originalName.trim();
        Log.d("scanResult", "mac = " + mac + " ,name = " + originalName + " ,rssi = " + rssi);
        if (originalName.startsWith("Fan")) {
            isScanResult = true;
            cancelDialog();
            String customName = null;
            // A fan that has never been saved gets a null custom name, and a null name later sends
            // the user to the rename screen on connect.
            for (HashMap<String, String> bluetoothData : bluetoothDBArray) {
                if (mac.equals(bluetoothData.get("mac_address"))) {
                    customName = bluetoothData.get("custom_name");
                    break;
                }
            }

            currentResultArray.add(mac);
            // Runs before this result is added, while the round may still be empty, so a connected
            // fan goes ahead of the scanned ones.
            addConnectedItem(false);
            HashMap<String, String> data = new HashMap<>();
            data.put("mac", mac);
            data.put("original_name", originalName);
            data.put("custom_name", customName);
            data.put("rssi", "" + rssi);
            scanResultArray.add(data);
            if (isFirstScan) {
                if (isFirstAutoConnect) {
                    isFirstAutoConnect = false;
                    // Runs on the timer's own thread, so autoConnect is posted to the UI thread
                    // one second after the first fan, which gives nearby fans time to arrive.
                    autoConnectTimer = new Timer();
                    autoConnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    autoConnect();
                                }
                            });
                        }
                    }, 1000);
                }
                // After the first ScanFinish, later results are held in scanResultArray and appear
                // only when the next ScanFinish calls addAll.
                adapter.addBluetooth(mac, originalName, customName, rssi);
                Log.d("scanResult", "isFirstScan  " + originalName);
            }
        }
    }

    @Override
    public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
        Log.d("ConnectionActivity", "connectionStatus status = " + connectStatus);
        switch (connectStatus) {
            case Connected:
                String customName = adapter
                        .getCustomName(currentChooseItem);
                // A fan without a custom name must be named first; saving and opening the main
                // page then happen in onActivityResult.
                if (customName == null || customName.equals("")) {
                    goRenamePage(currentChooseItem, true);
                } else {
                    saveConnectedData();
                    goMainPage();
                }
                break;
            case ScanFinish:
                showNotResultDialog();
                isFirstScan = false;
                // If any MAC from the last round is missing now, for example last [A,B] against
                // current [A], the list is rebuilt so B disappears before the round is added.
                if (!currentResultArray.containsAll(lastResultArray)) {
                    Log.d("scanResult", "ScanFinish  currentResultArray not contains!!!");
                    initAdapter();
                }
                Log.d("scanResult", "ScanFinish  scanResultArray.addAll  " + scanResultArray);
                adapter.addAll(scanResultArray);
                lastResultArray = null;
                lastResultArray = (ArrayList<String>) currentResultArray
                        .clone();
                currentResultArray.clear();
                addConnectedItem(true);
                // autoConnect reads scanResultArray, so it must run before the round is cleared on
                // the next line.
                autoConnect();
                scanResultArray.clear();
                break;
            case Disconnect:
            case CommTimeout:
            case ConnectTimeout:
                // A disconnect made on purpose for a switch is consumed here once, and the pending
                // RECONNECT continues from there.
                if (isDisconnect) {
                    isDisconnect = false;
                    break;
                }
                Toast.makeText(ConnectionActivity.this, "Disconnect!", Toast.LENGTH_SHORT).show();
                initStatus();
                initAdapter();
                scanResultArray.clear();
                lastResultArray = null;
                lastResultArray = (ArrayList<String>) currentResultArray.clone();
                currentResultArray.clear();
                bluetoothDBArray = Variable.bluetoothDB.cursorAllData();
                // The next round's results go straight into the freshly built adapter.
                // isFirstAutoConnect is not reset, so after this only ScanFinish triggers
                // auto-connect.
                isFirstScan = true;
                mHandler.sendEmptyMessageDelayed(RESCAN, 2000);
                break;
            case Error133Restart:
                Log.d("connectionStatus", "Error133Restart =========");
                break;
        }
    }

    @Override
    public void onDataResult(int status, String errorMessage, Map<String, String> resultMap) {

    }

    @Override
    public void onPollingResult(String message, Map<String, String> resultMap) {
        // This screen has no use for polling data, so any polling that reaches it is stopped.
        Variable.fanMaxComm.cancelPolling();
    }

    private void goRenamePage(int position, boolean is_connected) {
        Intent intent = new Intent();
        String customName = adapter
                .getCustomName(position);
        // The rename screen is pre-filled with the custom name, or with the advertised name when
        // none is saved.
        String name = (customName == null || customName
                .equals("")) ? adapter
                .getOriginalName(position)
                : customName;
        intent.putExtra("name", name);
        intent.putExtra("is_connected", is_connected);
        startActivityForResult(intent, ConnectionActivity.this,
                RenameActivity.class, goRenameRequestCode);
    }

    private void goMainPage() {
        startActivity(ConnectionActivity.this, MainActivity.class);
        // This activity is closed, so it is not left behind the main page.
        finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESCAN:
                    startScan();
                    break;
                case RECONNECT:
                    // isConnecting is cleared by a failed or cancelled connection, so a reconnect
                    // queued before that does nothing.
                    if (isConnecting) {
                        try {
                            currentChooseItem = msg.arg1;
                            Log.d(TAG, "onConnectionClick-------isConnected = " + currentChooseItem);
                            connect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

    };


}
