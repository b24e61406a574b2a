/*
 * Builds hex command strings for the wind level, the light dimmer and two 11-bit timers, sends
 * them through the shared IOTComm singleton, and turns the device's replies into string maps for
 * one OnCommandListener. A Timer polls status with an A0 command. Every set command first cancels
 * polling. A b1 acknowledgement, or a b0 reply that arrives while polling is off, restarts polling
 * at 500 ms as long as the link is up. Each reported b0 reply also refreshes the sleepTiming and
 * lightTiming fields, which the timer setters re-send so that setting one timer keeps the other.
 * Scan and connection events from IOTComm are passed on, and polling stops on disconnect or a
 * timeout.
 */
package com.dalrito.protocol;

import android.app.Activity;
import android.content.Context;

import com.dalrito.library.CustomVariable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FanMaxComm implements IOTComm.OnCommandListener {
    private static final String TAG = "FanMaxComm";

    /**
     * Shared instance created by the first getInstance call. Later calls return it and ignore
     * their arguments.
     */
    private static FanMaxComm fanMaxComm = null;

    private static final String CONNECT = "1";
    private static final String TYPE = "1";
    private static final String MY_UUID_SERVICE = "539C6813-61A0-2137-4F79-BF1A11984790";
    private static final String MY_UUID_WRITE = "539C6813-61A1-2137-4F79-BF1A11984790";
    private static final String MY_UUID_NOTIFY = "539C6813-61A2-2137-4F79-BF1A11984790";
    private static final String HEADER = "40";
    private static final String TAILER = "";
    private static final int CHECKSUM_TYPE = 1;
    private static final String FREQUENCY = "0.2";
    /**
     * Full frame length in hex characters. onDataResult compares replies against this length once
     * the header and checksum are removed.
     */
    private static final int COMMAND_ALL_LENGTH = 26;

    public interface OnCommandListener {
        void onBtStateChanged(boolean isEnabled);

        void scanResult(String address, String name, int rssi);

        void connectionStatus(IOTComm.ConnectStatus connectStatus);

        void onDataResult(int status, String errorMessage, Map<String, String> resultMap);

        void onPollingResult(String message, Map<String, String> resultMap);
    }

    /**
     * May be null. Every forward to it checks for null first.
     */
    public OnCommandListener mOnCommandListener;

    private IOTComm iotComm = null;
    private Timer pollingTimer;
    /**
     * True while status replies should be reported. cancelPolling clears it, so a b0 reply that
     * arrives afterwards restarts polling instead of being reported.
     */
    private boolean isUpdateStatus = true;
    /**
     * Timer values from the last reported b0 reply, each read from 11 bits. Both stay 0 until the
     * first status arrives.
     */
    private int lightTiming, sleepTiming;

    public void setOnCommandListener(OnCommandListener listener) {
        mOnCommandListener = listener;
    }

    public static FanMaxComm getInstance(Context context, boolean isSimulationMode, boolean isLittleEndian) {
        if (fanMaxComm == null) {
            fanMaxComm = new FanMaxComm(context, isSimulationMode, isLittleEndian);
        }
        return fanMaxComm;
    }

    private FanMaxComm(Context context, boolean isSimulationMode, boolean isLittleEndian) {
        if (iotComm == null) {

            // Settings for the Bluetooth layer, all stored as strings. IOTComm.getInstance hands
            // them to MyBluetoothLE.getInstance unless simulation mode is on.
            Map<String, String> uuidMap = new HashMap<>();
            uuidMap.put("connect", CONNECT);    //等待裝置連線
            uuidMap.put("type", TYPE);
            uuidMap.put("service_uuid", MY_UUID_SERVICE);
            uuidMap.put("write_uuid", MY_UUID_WRITE);
            uuidMap.put("notify_uuid", MY_UUID_NOTIFY);
            uuidMap.put("header", HEADER);  //指令開頭
            uuidMap.put("tailer", TAILER);  //指令結尾
            uuidMap.put("checksum_type", CHECKSUM_TYPE + "");
            uuidMap.put("frequency", FREQUENCY);    //與裝置傳輸頻率
            uuidMap.put("command_all_length", COMMAND_ALL_LENGTH + "");

            iotComm = IOTComm.getInstance(context, uuidMap, isSimulationMode, isLittleEndian);
        }
        // Registers this object as the shared IOTComm's listener, replacing any earlier one.
        iotComm.setOnCommandListener(this);
    }

    public void restartBT() {
        iotComm.restartBT();
    }

    public boolean isSupportBluetooth(Activity activity) {
        return iotComm.isSupportBluetooth(activity);
    }

    public boolean isConnected() {
        return iotComm.isConnected();
    }

    public boolean isScanning() {
        return iotComm.isScanning();
    }

    public void startLEScan(int scanSecond, boolean isRepeat) {
        iotComm.startLEScan(scanSecond, isRepeat);
    }

    public void stopLEScan() {
        iotComm.stopLEScan();
    }

    public void connect(String address) {
        iotComm.connect(address);
    }

    public void disconnect() {
        // Polling stops first, so the timer issues no more status requests once the disconnect
        // starts.
        cancelPolling();
        iotComm.disconnect();
    }

    /* ex: 每秒傳一次，timing 為 1000 */
    public void startPolling(int timing) {
        // Cancelling first keeps at most one polling timer alive; a second call would otherwise
        // leave the first timer running.
        cancelPolling();
        isUpdateStatus = true;
        pollingTimer = new Timer();
        // The first request goes out after 500 ms and then every timing ms. java.util.Timer runs
        // it on its own background thread, not on the caller's thread.
        pollingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestDeviceStatus();
            }
        }, 500, timing);
    }

    public void cancelPolling() {
        isUpdateStatus = false;
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }

    public void requestDeviceStatus() {
        // IOTComm.sendMessage splits this into the command "A0" and a 20-zero message before it
        // computes the checksum.
        String command = "A000000000000000000000";
        iotComm.sendMessage(command, "", false);
    }

    public void setWindSegments(int level) {
        // The level is clamped to 0..30 before encoding. The status reply carries the level in 5
        // bits.
        if (level < 0) {
            level = 0;
        } else if (level > 30) {
            level = 30;
        }
        // Written as two hex digits: 7 gives "07", 25 gives "19".
        String hex = CustomVariable.decimalToHexUpper(level);
        // The wind byte is the fourth byte of the 22-character frame, and the rest of the frame is
        // fixed.
        String command = "A1" + "000000" + hex + "FFFFFFFFFF00";
        // Polling is cancelled before the write, and the device's b1 reply restarts it.
        cancelPolling();
        iotComm.sendMessage(command, "", false);
    }

    public void setLightWithDimmer(boolean isLightOn, int percent) {
        String hex;
        if (isLightOn) {
            // Adding 128 sets the top bit as the on flag: percent 60 with the light on gives 188,
            // "BC"; with the light off it gives 60, "3C". onDataResult reads the brightness byte
            // the same way: top bit for on or off, low 7 bits for percent.
            hex = CustomVariable.decimalToHexUpper(percent + 128);
        } else {
            hex = CustomVariable.decimalToHexUpper(percent);
        }
        // The dimmer byte follows the fixed prefix 000000FF64, which keeps the frame at 22
        // characters.
        String command = "A1" + "000000FF64" + hex + "FFFFFF00";
        cancelPolling();
        iotComm.sendMessage(command, "", false);
    }

    public void setSleepTimer(boolean isOn, int onSecond) {
        // onSecond becomes the sleep value. lightTiming from the last status reply is re-sent
        // unchanged, so the light timer keeps its value.
        CustomVariable.printLog("d", TAG, "setSleepTimer lightTiming -> " + lightTiming);
        setTimer(true, isOn, onSecond, lightTiming);
    }

    public void setLightTimer(boolean isOn, int offSecond) {
        // offSecond becomes the light value. sleepTiming from the last status reply is re-sent
        // unchanged, so the sleep timer keeps its value.
        CustomVariable.printLog("d", TAG, "setLightTimer sleepTiming -> " + sleepTiming);
        setTimer(false, isOn, sleepTiming, offSecond);
    }

    /**
     * Packs two 11-bit values into three bytes. Byte 1 holds the low 8 bits of the sleep value.
     * Byte 2 holds the low 4 bits of the light value, a 0, then the high 3 bits of the sleep
     * value. Byte 3 holds a 0 and the high 7 bits of the light value. The parameters shadow the
     * fields. The off branches read the fields through this.
     */
    private void setTimer(boolean isSetSleepTimer, boolean isOn, int sleepTiming, int lightTiming) {
        String hex1;
        String hex2;
        String hex3;
        if (isOn) {  //開啟定時開 / 定時關
            String time = CustomVariable.decimalToBinary(sleepTiming, 11);
            // Sleep 300 is 00100101100 in 11 bits. Bits 3..10 give 00101100, which is "2C".
            hex1 = CustomVariable.binaryToHexUpper(time.substring(3, 11));

            if (hex1.equals("FF")) {  // FF is not sent in this byte, cap at FE
                hex1 = "FE";
            }

            String lightTime = CustomVariable.decimalToBinary(lightTiming, 11);
            // With light 90 (00001011010), the low 4 bits 1010, then 0, then the sleep high bits
            // 001 give 10100001, which is "A1".
            hex2 = CustomVariable.binaryToHexUpper(lightTime.substring(7, 11) + "0" + time.substring(0, 3));

            // Light 90 gives 0 plus 0000101, which is "05". With sleep 300 the timer bytes are
            // therefore 2C A1 05.
            hex3 = CustomVariable.binaryToHexUpper("0" + lightTime.substring(0, 7));
        } else if (isSetSleepTimer) {
            // Sleep timer off: the sleep bits become zero and the stored light timer is packed
            // back unchanged.
            hex1 = "00";

            String time = CustomVariable.decimalToBinary(this.lightTiming, 11);
            hex2 = CustomVariable.binaryToHexUpper(time.substring(7, 11) + "0" + "000");

            hex3 = CustomVariable.binaryToHexUpper("0" + time.substring(0, 7));
        } else {
            // Light timer off: the stored sleep timer is packed back and all light bits become
            // zero.
            String time = CustomVariable.decimalToBinary(this.sleepTiming, 11);
            hex1 = CustomVariable.binaryToHexUpper(time.substring(3, 11));

            hex2 = CustomVariable.binaryToHexUpper("00000" + time.substring(0, 3));

            hex3 = "00";
        }

        // The frame is 22 characters, the same length as the wind and dimmer commands.
        String command = "A1" + "000000FF" + "FFFF"  //不設定亮度
                + hex1 + hex2 + hex3
                + "00";  //不設定夜燈
        cancelPolling();
        iotComm.sendMessage(command, "", false);
    }

    /* IOT Command Listener */
    @Override
    public void onBtStateChanged(boolean isEnabled) {
        if (mOnCommandListener != null) {
            mOnCommandListener.onBtStateChanged(isEnabled);
        }
    }

    @Override
    public void scanResult(String address, String name, int rssi) {
        CustomVariable.printLog("i", TAG, "scanResult  -> " + name);
        // With no listener, scan results are dropped.
        if (mOnCommandListener == null) {
            return;
        }
        // Addresses with this prefix come from IOTComm's simulated scan. For them the name is
        // rewritten, so "ralteto3" becomes "Fan3".
        if (address.startsWith("abcde12345678")) {
            mOnCommandListener.scanResult(address, name.replace("ralteto", "Fan"), rssi);
        } else {
            mOnCommandListener.scanResult(address, name, rssi);
        }
    }

    @Override
    public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
        // Disconnect and both timeouts stop polling. Every status, these included, is then
        // forwarded.
        switch (connectStatus) {
            case Disconnect:
                cancelPolling();
                break;
            case CommTimeout:
            case ConnectTimeout:
                cancelPolling();
                break;
        }

        if (mOnCommandListener != null) {
            mOnCommandListener.connectionStatus(connectStatus);
        }
    }

    @Override
    public void onDataResult(boolean isSuccessful, String message) {
        CustomVariable.printLog("e", TAG, "dataResult  -> " + message);
        // Expected length without header, tail and checksum
        int defaultBtLampLength = COMMAND_ALL_LENGTH - (!HEADER.equals("") ? 2 : 0) -
                (!TAILER.equals("") ? 2 : 0) - 2;
        if (message == null || message.length() != defaultBtLampLength) {
            if (mOnCommandListener != null) {
                mOnCommandListener.onDataResult(-1, "message length != " + defaultBtLampLength + " , message = " + message, null);
            }
            return;
        }
        // Lowercasing lets the type checks and the hex parsing below accept either case.
        message = message.toLowerCase(Locale.US);
        String dataType = message.substring(0, 2);
        if (dataType.equals("b0")) {

            // A status reply arriving after a set command cancelled polling is discarded, and
            // polling restarts instead, unless the link has been closed since.
            if (!isUpdateStatus) {
                if (isConnected()) {
                    startPolling(500);
                }
                return;
            }

            // Characters 2 and 3 are single hex digits; "b012…" gives version "v1.2".
            String vendor = message.substring(2, 3);
            String model = message.substring(3, 4);
            String msg = "v" + vendor + "." + model;
            CustomVariable.printLog("d", TAG, "軟體版本資訊  -> " + msg);

            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("version", msg);

            // Wind byte: three one-bit flags, then a 5-bit level. "9a" is 10011010, so ac_dc is 1,
            // natural_wind is 0, reversible is 0 and wind_segments is 11010 = 26.
            msg = CustomVariable.hexToBinary(message.substring(4, 6), 8);
            CustomVariable.printLog("d", TAG, "風速資訊  -> " + msg);

            resultMap.put("ac_dc", msg.substring(0, 1));
            resultMap.put("natural_wind", msg.substring(1, 2));
            resultMap.put("reversible", msg.substring(2, 3));
            resultMap.put("wind_segments",CustomVariable.binaryToDecimal(msg.substring(3, 8)) + ""); //0~31

            msg = CustomVariable.hexToBinary(message.substring(6, 8), 8);
            CustomVariable.printLog("d", TAG, "燈控及定時資訊  -> " + msg);

            resultMap.put("timing_on", msg.substring(0, 1));
            resultMap.put("timing_on_auto", msg.substring(1, 2));
            resultMap.put("timing_off", msg.substring(2, 3));
            resultMap.put("timing_off_auto", msg.substring(3, 4));
            resultMap.put("dimming_upon", msg.substring(4, 5));
            resultMap.put("bright_upon", msg.substring(5, 6));
            resultMap.put("dimming_under", msg.substring(6, 7));
            resultMap.put("bright_under", msg.substring(7, 8));

            msg = CustomVariable.hexToBinary(message.substring(8, 10), 8);
            CustomVariable.printLog("d", TAG, "目前風速  -> " + msg);

            resultMap.put("reversible_current", msg.substring(0, 1));
            resultMap.put("natural_wind_current", msg.substring(1, 2));
            resultMap.put("reversible_current_execute", msg.substring(2, 3));
            resultMap.put("wind_segments_current", CustomVariable.binaryToDecimal(msg.substring(3, 8)) + "");

            // Top bit is on or off, and the low 7 bits are the percent. "bc" is 10111100, so the
            // light is on at 60.
            msg = CustomVariable.hexToBinary(message.substring(10, 12), 8);
            CustomVariable.printLog("d", TAG, "目前上燈亮度  -> " + msg);

            resultMap.put("brightness_upon_onoff", msg.substring(0, 1));
            resultMap.put("brightness_upon_percent", CustomVariable.binaryToDecimal(msg.substring(1, 8)) + "");


            msg = CustomVariable.hexToBinary(message.substring(12, 14), 8);
            CustomVariable.printLog("d", TAG, "目前下燈亮度  -> " + msg);

            resultMap.put("brightness_under_onoff", msg.substring(0, 1));
            resultMap.put("brightness_under_percent", CustomVariable.binaryToDecimal(msg.substring(1, 8)) + "");

            String time1 = CustomVariable.hexToBinary(message.substring(14, 16), 8);
            CustomVariable.printLog("d", TAG, "控制剩餘開關時間 開(分鐘)  -> " + time1);

            String time2 = CustomVariable.hexToBinary(message.substring(16, 18), 8);
            CustomVariable.printLog("d", TAG, "控制剩餘開關時間 開/關(分鐘)  -> " + time2);

            String time3 = CustomVariable.hexToBinary(message.substring(18, 20), 8);
            CustomVariable.printLog("d", TAG, "控制剩餘開關時間 關(分鐘)  -> " + time3);

            // This reverses setTimer's packing. With time bytes 2c, a1, 05, sleep = 001 followed
            // by 00101100 = 300, and light = 0000101 followed by 1010 = 90. The stored fields let
            // later timer commands keep the untouched timer. The remaining bits hold the two auto
            // flags.
            sleepTiming = CustomVariable.binaryToDecimal(time2.substring(5, 8) + time1.substring(0, 8));
            resultMap.put("control_timing_on", sleepTiming + "");
            lightTiming = CustomVariable.binaryToDecimal(time3.substring(1, 8) + time2.substring(0, 4));
            resultMap.put("control_timing_off", lightTiming + "");

            resultMap.put("control_timing_on_auto", time2.substring(4, 5));
            resultMap.put("control_timing_off_auto", time3.substring(0, 1));

            msg = CustomVariable.hexToBinary(message.substring(20, 22), 8);
            CustomVariable.printLog("d", TAG, "防盜，延遲資訊與控制  -> " + msg);

            // Only bits 2, 3, 6 and 7 of this byte are read.
            resultMap.put("security", msg.substring(2, 3));
            resultMap.put("security_onoff", msg.substring(3, 4));
            resultMap.put("delay", msg.substring(6, 7));
            resultMap.put("delay_onoff", msg.substring(7, 8));

            if (mOnCommandListener != null) {
                // Status replies carry no message text, only the map.
                mOnCommandListener.onPollingResult(null, resultMap);
            }

        } else if (dataType.equals("b1")) {
            // b1 acknowledges a set command, and polling resumes every 500 ms while the link is up.
            if (isConnected()) {
                startPolling(500);
            }
        } else {
            // Any other type code is reported as status -1 with the code in the text.
            if (mOnCommandListener != null) {
                mOnCommandListener.onDataResult(-1, "藍牙回傳格式錯誤 : " + dataType, null);
            }
        }
    }

}
