/*
 * Puts a single shared object in front of the MyBluetoothLE layer and passes scan, connect,
 * disconnect and write calls through to it. It maps the layer's integer status codes to
 * ConnectStatus. Each incoming reply has its header, tail and checksum stripped, is checked
 * against the configured frame length and the reply the layer expects, and only then goes to one
 * OnCommandListener. In simulation mode no Bluetooth object is created. Instead, Timers post to a
 * Handler that fakes ten scan results, a connection after 1.5 s and one reply per send.
 */
package com.dalrito.protocol;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrito.bluetooth.BluetoothLEClass;
import com.dalrito.bluetooth.MyBluetoothLE;
import com.dalrito.library.CustomVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IOTComm implements BluetoothLEClass.OnIMBluetoothLEListener{

    private static final String TAG = "IOTComm";

    public enum ConnectStatus {
        ScanFinish,
        Connected,  //連線成功
        Disconnect, //中斷連線
        UnspecifiedAddress, //裝置MAC為null
        ConnectTimeout, //裝置連線時間時逾時
        CommTimeout,    //交換資料時逾時
        Error133Restart
    }

    public interface OnCommandListener {
        void onBtStateChanged(boolean isEnabled);

        void scanResult(String address, String name, int rssi);

        void connectionStatus(ConnectStatus connectStatus);

        void onDataResult(boolean isSuccessful, String stringData);
    }

    public OnCommandListener mOnCommandListener;

    /**
     * Last status received or simulated. In simulation mode this alone decides isConnected.
     */
    public ConnectStatus mConnectStatus;
    private MyBluetoothLE myBluetooth;

    private static IOTComm iotComm = null;
    /**
     * Static and set by the constructor, so the mode chosen by the first getInstance call holds
     * from then on.
     */
    private static boolean isSimulationMode = false;
    private Timer simulationTimer;

    public void setOnCommandListener(OnCommandListener listener) {
        mOnCommandListener = listener;
    }

    /**
     * The first call fixes the settings. Later calls return the same object whatever they pass.
     */
    public static IOTComm getInstance(Context context, Map<String, String> uuidMap, boolean isSimulationMode, boolean isLittleEndian) {
        if (iotComm == null) {
            iotComm = new IOTComm(context, uuidMap, isSimulationMode, isLittleEndian);
        }
        return iotComm;
    }

    private IOTComm(Context context, Map<String, String> uuidMap, boolean isSimulationMode, boolean isLittleEndian) {
        IOTComm.isSimulationMode = isSimulationMode;
        if (IOTComm.isSimulationMode) {
            // myBluetooth stays null in simulation mode, and the simulation branches below never
            // touch it.
            return;
        }
        if (myBluetooth == null) {
            myBluetooth = MyBluetoothLE.getInstance(context, uuidMap, isLittleEndian);
        }
        myBluetooth.setOnIMBluetoothLEListener(this);
    }

    public void restartBT() {
        myBluetooth.restartBT();
    }

    public boolean isEnabled() {
        if (isSimulationMode) {
            return true;
        }
        return myBluetooth.isEnabled();
    }

    public boolean isSupportBluetooth(Activity activity) {
        if (isSimulationMode) {
            return true;
        }
        return myBluetooth.isSupportBluetooth(activity);
    }

    public boolean isScanning() {
        if (isSimulationMode) {
            // Simulation mode always reports scanning, whether or not the scan timer is running.
            return true;
        }
        return myBluetooth.isScanning();
    }

    public boolean isConnected() {
        if (isSimulationMode) {
            return mConnectStatus == ConnectStatus.Connected;
        }
        return myBluetooth.isConnected();
    }

    public void startLEScan(int scanSecond, boolean isRepeat) {
        if (isSimulationMode) {
            startSimulationTimer();
            return;
        }
        myBluetooth.startLEScan(scanSecond, isRepeat);
    }

    public void stopLEScan() {
        if (isSimulationMode) {
            cancelSimulationTimer();
            return;
        }
        myBluetooth.stopLEScan();
    }

    public void connect(String address) {
        if (isSimulationMode) {
            // After 1.5 s the handler reports Connected through message 100. Its own timer, so
            // the scan timer in simulationTimer is kept.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(100);
                }
            }, 1500);
            return;
        }
        // The layer's connect takes a list, so the single address is wrapped in one.
        List<String> addressList = new ArrayList<>();
        addressList.add(address);
        myBluetooth.connect(addressList);
    }

    public void disconnect() {
        if (isSimulationMode) {
            mConnectStatus = ConnectStatus.Disconnect;
            connectionStatus(mConnectStatus);
            return;
        }
        myBluetooth.disconnect(MyBluetoothLE.DISCONNECTED);
    }

    public boolean sendMessage(String header, String data, boolean needWriteResponse) {
        if (isSimulationMode) {
            // Each simulated send yields one successful empty reply after one second, on its own
            // timer.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);
                }
            }, 1000);
            return true;
        }
        // A header needs at least 4 characters: 2 for the command and at least 2 for the message.
        if (header == null || data == null || header.length() < 4) {
            return false;
        }
        // "A0" followed by 20 zeros gives command "A0" and a 20-character message. The layer's
        // checksum result is written followed by "," and data.
        String command = header.substring(0, 2);
        String message = header.substring(2, header.length());
        String checksum = myBluetooth.calcChecksumCommand(command, message);  // 算出檢查碼
        return myBluetooth.writeMessage(checksum + "," + data, needWriteResponse);
    }

    public int position = 0;
    /**
     * Created with no Looper argument, so it is bound to the thread that builds IOTComm, and Timer
     * callbacks hop onto that thread before listeners run. Message 0 is a reply, 5 is a scan tick
     * and 100 is a connection.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    onDataResult(true, "");
                    break;
                case 5:
                    // position runs 1..10, giving addresses ending 1..10 and rssi 51..60. The
                    // tenth tick cancels the timer.
                    position++;
                    scanResult("abcde12345678" + position, "ralteto" + position, position + 50);

                    if (position >= 10) {
                        cancelSimulationTimer();
                    }
                    break;
                case 100:
                    mConnectStatus = ConnectStatus.Connected;
                    connectionStatus(mConnectStatus);
                    break;
            }
        }
    };

    private void startSimulationTimer() {
        // A restart cancels any running scan timer and resets the count, so each simulated scan
        // yields up to ten results.
        cancelSimulationTimer();

        position = 0;
        simulationTimer = new Timer();
        // The first tick comes after 100 ms and then one every second.
        simulationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(5);
            }
        }, 100, 1000);
    }

    private void cancelSimulationTimer() {
        if (simulationTimer != null) {
            simulationTimer.cancel();
            simulationTimer = null;
        }
    }

    @Override
    public void onBtStateChanged(boolean isEnabled) {
        mOnCommandListener.onBtStateChanged(isEnabled);
    }

    private void scanResult(String address, String name, int rssi) {
        if (mOnCommandListener != null) {
            mOnCommandListener.scanResult(address, name, rssi);
        }
    }

    private void onDataResult(boolean isSuccessful, String stringData) {
        if (mOnCommandListener != null) {
            mOnCommandListener.onDataResult(isSuccessful, stringData);
        }
    }

    private void connectionStatus(ConnectStatus connectStatus) {
        if (mOnCommandListener != null) {
            mOnCommandListener.connectionStatus(connectStatus);
        }
    }

    @Override
    public void scanResult(String address, String name, int rssi, byte[] scanRecord) {   //掃描結果
        scanResult(address, name, rssi);
    }

    @Override
    public void connectionStatus(int connectStatus) {   //連線結果
        // Map the Bluetooth layer's status codes to ConnectStatus
        switch (connectStatus) {
            case MyBluetoothLE.SCAN_FINISH:

                mConnectStatus = ConnectStatus.ScanFinish;
                break;
            case MyBluetoothLE.CONNECTED:

                mConnectStatus = ConnectStatus.Connected;
                break;
            case MyBluetoothLE.DISCONNECTED:

                mConnectStatus = ConnectStatus.Disconnect;
                break;
            case MyBluetoothLE.UNSPECIFIED_ADDRESS:

                mConnectStatus = ConnectStatus.UnspecifiedAddress;
                break;
            case MyBluetoothLE.CONNECT_TIMEOUT:

                mConnectStatus = ConnectStatus.ConnectTimeout;
                break;
            case MyBluetoothLE.COMM_TIMEOUT:

                mConnectStatus = ConnectStatus.CommTimeout;
                break;
            case MyBluetoothLE.ERROR_133:

                mConnectStatus = ConnectStatus.Error133Restart;
                break;
        }

        connectionStatus(mConnectStatus);
    }

    @Override
    public void dataResult(String stringData) {   //命令結果
        if (CustomVariable.isPrintLog) {
            Log.e(TAG, "onCharRead  -> " + stringData);
        }

        String message;
        try {
            // The reply text is expected after "==". Only the segment after the first "==" is
            // kept. A missing separator or null input throws, the exception is caught, and the
            // reply is dropped with no callback and without clearing the expected result.
            message = stringData.split("==")[1];     //回傳的指令內容
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The length is taken before stripping, so it is compared with the full frame length, 26
        // for FanMaxComm.
        int commandLength = message.length();     //回傳的指令內容長度
        // The reply the layer is waiting for. An empty value accepts any reply of the right
        // length.
        String resultString = myBluetooth.getResultString(); //準備回傳的指令
        resultString = resultString.toLowerCase(Locale.US);

        // "-1" means no header is configured. A matching header is always removed as exactly 2
        // characters.
        if (!myBluetooth.header.equals("-1")) {
            if (message.startsWith(myBluetooth.header)) {   //指令是否有開頭字
                message = message.substring(2, message.length());   //拿掉開頭字
            }
        }
        if (!myBluetooth.tail.equals("-1")) {
            if (message.endsWith(myBluetooth.tail)) {   //指令是否有結尾字
                message = message.substring(0, message.length() - 2);   //拿掉結尾字
            }
        }
        if (myBluetooth.checksumType == 1) {
            // Checksum type 1 puts the checksum in the last two characters. Stripping header and
            // checksum takes a 26-character frame to 22. A reply shorter than the checksum leaves
            // nothing, and the length check below reports it.
            message = message.substring(0, Math.max(0, message.length() - 2));
        }

        // The length check comes first. A reply of the right length then succeeds only if it
        // matches the expected reply, or if none is expected.
        if (commandLength != myBluetooth.commandLength) {
            onDataResult(false, "command length != " + myBluetooth.commandLength);
        } else if (resultString.equals("") || resultString.equals(message)) {
            onDataResult(true, message);
        } else {
            onDataResult(false, "received message error : " + resultString + " isn't equals " + message);
        }
        // The expected reply is cleared after every reply that reaches this point, whatever the
        // outcome.
        myBluetooth.removeResultString();
    }

}
