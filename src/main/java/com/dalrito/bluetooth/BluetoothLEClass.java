package com.dalrito.bluetooth;

/**
 * The Bluetooth LE layer's listener type, and the listener itself, which an activity reaches
 * statically to pass on the answer to the enable request.
 */
public class BluetoothLEClass {

    public interface OnIMBluetoothLEListener {
        void onBtStateChanged(boolean isEnabled);

        void scanResult(String address, String name, int rssi, byte[] scanRecord);

        void connectionStatus(int connectStatus);

        void dataResult(String stringData);
    }

    public static OnIMBluetoothLEListener mOnIMBluetoothLEListener;
}
