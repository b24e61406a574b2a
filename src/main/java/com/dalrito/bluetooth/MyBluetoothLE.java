/*
 * Keeps one Bluetooth LE session and reports it to the static listener of BluetoothLEClass. The
 * single instance is configured once from the uuid map, which fixes the UUIDs, the frame rules and
 * the gap between writes. All timers and callback hops run on one main-thread Handler, so scan
 * state and link state are changed only there. The one exception is onCharacteristicWrite, which
 * touches the queue under the writeQueue lock. A connect runs connectGatt, then
 * onConnectionStateChange, discoverServices, the notify setup and onDescriptorWrite, and ends in
 * onLinkReady. closeGatt clears all link state, and isLink keeps callbacks from a dropped gatt
 * from acting on the next link.
 */
package com.dalrito.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dalrito.library.CustomVariable;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth LE over the Android API: scans in passes, connects to one device, turns on the notify
 * characteristic and writes hex frames to the write characteristic one at a time. Results go to
 * the listener as status codes, always on the main thread.
 */
public class MyBluetoothLE extends BluetoothLEClass {
    private static final String TAG = "MyBluetoothLE";

    /**
     * These are the codes report passes to connectionStatus. disconnect is public and passes on
     * whatever code it is given.
     */
    public static final int SCAN_FINISH = 4;
    public static final int CONNECTED = 17;
    public static final int DISCONNECTED = 18;
    public static final int UNSPECIFIED_ADDRESS = 19;
    public static final int CONNECT_TIMEOUT = 20;
    public static final int COMM_TIMEOUT = 22;
    public static final int ERROR_133 = 23;

    /**
     * The activity compares this with the request code in onActivityResult to find the answer to
     * the enable request.
     */
    public static final int REQUEST_ENABLE_BT = 100;
    /**
     * The timer runs from connect() to onLinkReady, so connecting, discovery and the descriptor
     * write all share this one budget.
     */
    private static final long CONNECT_TIMEOUT_MS = 10000;
    /**
     * The timer is restarted on each frame written and cancelled by any notification from the
     * link. When it fires it only reports 22, and the link stays up.
     */
    private static final long REPLY_TIMEOUT_MS = 5000;
    /**
     * This descriptor on the notify characteristic is written with ENABLE_NOTIFICATION_VALUE. When
     * the characteristic has no such descriptor, the link counts as ready straight after the local
     * notification call.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * getInstance creates this on its first call and returns it on every call after that.
     */
    private static MyBluetoothLE myBluetoothLE = null;

    /** "-1" when the frame has none, which turns the check off. */
    public String header;
    /**
     * The tail follows the same "-1" rule as header, through orOff.
     */
    public String tail;
    /**
     * Only type 1 appends a checksum byte in calcChecksumCommand. Any other value appends none.
     */
    public int checksumType;
    public int commandLength;

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * These are fixed for the life of the instance, because later getInstance calls ignore their
     * uuidMap.
     */
    private final UUID serviceUuid, writeUuid, notifyUuid;
    /**
     * This is the delay between one write completing and the next queued frame going out.
     */
    private final long frequencyMs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * isScanning also gates scan results: results that arrive after stopLEScan are dropped.
     */
    private boolean isScanning = false;
    private boolean isRepeatScan;
    private long scanMs;
    /**
     * passCount rises once per pass. endPass compares it to notice that the listener started a new
     * scan while handling the end of the old one.
     */
    private int passCount = 0;
    /**
     * The set is cleared at the start of each pass, so an advertiser is reported once per pass
     * rather than once per scan.
     */
    private final Set<String> foundAddresses = new HashSet<>();

    private BluetoothGatt gatt;
    /** Address of the link being made or held, null when there is none. */
    private String linkAddress;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean isConnected = false;
    /**
     * The lock on writeQueue guards the queue, isWriting and the link fields. These are shared
     * between the main thread and the gatt callback thread that runs onCharacteristicWrite.
     */
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    /**
     * isWriting is true while one frame is in flight. writeNext sends nothing more until
     * onCharacteristicWrite clears it.
     */
    private boolean isWriting = false;
    /**
     * writeNext reads this when it sends, so the latest writeMessage call sets the write type for
     * frames already queued too.
     */
    private int writeType;
    /**
     * The expected reply of the latest writeMessage call. Each call overwrites it, and a message
     * without a comma sets it to "".
     */
    private String resultString = "";
    /**
     * restartBT sets this, and the STATE_OFF broadcast clears it after turning the adapter back
     * on.
     */
    private boolean isRestarting = false;

    /**
     * Only the first call builds the instance. isLittleEndian is accepted for the callers' sake:
     * the frames are hex strings written in the order given.
     */
    public static MyBluetoothLE getInstance(Context context, Map<String, String> uuidMap, boolean isLittleEndian) {
        // The check is not synchronized. Later calls ignore their context and uuidMap.
        if (myBluetoothLE == null) {
            myBluetoothLE = new MyBluetoothLE(context, uuidMap);
        }
        return myBluetoothLE;
    }

    private MyBluetoothLE(Context context, Map<String, String> uuidMap) {
        // The application context is kept so that the long-lived instance holds no activity.
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        // A missing or malformed service, write, notify, checksum, length or frequency entry
        // throws here, because UUID.fromString and the parse methods reject null and bad text.
        serviceUuid = UUID.fromString(uuidMap.get("service_uuid"));
        writeUuid = UUID.fromString(uuidMap.get("write_uuid"));
        notifyUuid = UUID.fromString(uuidMap.get("notify_uuid"));
        header = orOff(uuidMap.get("header"));
        tail = orOff(uuidMap.get("tailer"));
        checksumType = Integer.parseInt(uuidMap.get("checksum_type"));
        commandLength = Integer.parseInt(uuidMap.get("command_all_length"));
        // The frequency is given in seconds and may be fractional: "0.2" gives 200 ms.
        frequencyMs = (long) (Double.parseDouble(uuidMap.get("frequency")) * 1000);
        // The receiver passes adapter on and off changes to the listener and completes restartBT.
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private static String orOff(String value) {
        // A missing or empty entry becomes "-1", which calcChecksumCommand treats as no header or
        // tail.
        return value == null || value.equals("") ? "-1" : value;
    }

    public void setOnIMBluetoothLEListener(OnIMBluetoothLEListener listener) {
        // The listener is a static field, so setting it replaces the listener for every user of
        // the class.
        mOnIMBluetoothLEListener = listener;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * False without Bluetooth LE. With LE but the adapter off, asks the user to turn it on; the
     * answer comes back to the activity's onActivityResult under request code 100.
     */
    public boolean isSupportBluetooth(Activity activity) {
        if (adapter == null || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        if (!adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        // This returns true while the enable request is still open, so the adapter may still be
        // off.
        return true;
    }

    /** Turns the adapter off; the off broadcast turns it on again. */
    public void restartBT() {
        if (adapter != null) {
            // The flag is set before disable so that the STATE_OFF broadcast knows to call enable
            // again.
            isRestarting = true;
            adapter.disable();
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isConnected() {
        return isConnected;
    }

    //====================================== scan ==========================================

    /**
     * Each pass lasts scanSecond seconds, reports every advertiser once and ends with status 4.
     * With isRepeat the next pass starts at once, until stopLEScan.
     */
    public void startLEScan(int scanSecond, boolean isRepeat) {
        // Stopping first cancels a pending endPass and the running scan. A call made during a pass
        // therefore starts a fresh pass instead of overlapping it.
        stopLEScan();
        isScanning = true;
        isRepeatScan = isRepeat;
        // The long literal keeps the millisecond product in long arithmetic.
        scanMs = scanSecond * 1000L;
        startPass();
    }

    public void stopLEScan() {
        // The end-of-pass timer is removed even when no scan is running.
        handler.removeCallbacks(endPass);
        if (isScanning) {
            isScanning = false;
            BluetoothLeScanner scanner = scanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    private BluetoothLeScanner scanner() {
        // This is null while the adapter is off, so scan calls are skipped. startPass still posts
        // endPass, so status 4 still arrives when the pass ends.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void startPass() {
        passCount++;
        foundAddresses.clear();
        handler.postDelayed(endPass, scanMs);
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private final Runnable endPass = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = scanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            // A one-shot scan is marked as finished before the report, so isScanning() returns
            // false inside the listener's handling of status 4.
            isScanning = isRepeatScan;
            // If the listener calls startLEScan while handling the report, passCount rises and
            // that call starts its own pass. The check below then skips a second startPass.
            int pass = passCount;
            report(SCAN_FINISH);
            // The listener may have stopped the scan, or started another, while handling the end.
            if (isScanning && pass == passCount) {
                startPass();
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The work is moved to the main thread because isScanning and foundAddresses are
            // changed only there.
            onMain(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();
                    // add returns false for an address already reported in this pass.
                    if (!isScanning || !foundAddresses.add(device.getAddress())) {
                        return;
                    }
                    String name = device.getName();
                    // When the device has no name, the advertised name is used. With neither, the
                    // listener gets "".
                    if (name == null && result.getScanRecord() != null) {
                        name = result.getScanRecord().getDeviceName();
                    }
                    byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                    if (mOnIMBluetoothLEListener != null) {
                        mOnIMBluetoothLEListener.scanResult(device.getAddress(), name == null ? "" : name, result.getRssi(), record);
                    }
                }
            });
        }
    };

    //====================================== link ==========================================

    /**
     * Connects to the first address. Status 17 follows once the services are found and
     * notifications are on, 20 if that takes too long, 19 without an address.
     */
    public void connect(List<String> addressList) {
        // Only the first address is used, and any others are ignored.
        String address = addressList == null || addressList.isEmpty() ? null : addressList.get(0);
        // A null, empty or invalid address, or no adapter, reports 19 and leaves any current link
        // as it is.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address) || adapter == null) {
            report(UNSPECIFIED_ADDRESS);
            return;
        }
        // The previous link is dropped without a status report, and its timers are cancelled
        // before the new timeout is posted.
        closeGatt();
        linkAddress = address;
        // The timeout is posted before connectGatt, so a callback that reaches onLinkReady during
        // the call can already cancel it.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        BluetoothGatt newGatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        // linkAddress changes only if closeGatt or another connect ran in the meantime. The
        // returned gatt then belongs to a dropped link and is not stored. isLink may already have
        // stored this same gatt.
        if (address.equals(linkAddress)) {
            gatt = newGatt;
        }
    }

    /**
     * A callback may come before connectGatt has returned the link's gatt: it is taken as this
     * link's when it is for the address being connected.
     */
    private boolean isLink(BluetoothGatt g) {
        // A gatt is adopted only while none is held and the address matches. Everything else is
        // compared by identity, so after closeGatt, when gatt and linkAddress are null, callbacks
        // of the old gatt are ignored.
        if (gatt == null && g.getDevice().getAddress().equals(linkAddress)) {
            gatt = g;
        }
        return g == gatt;
    }

    /**
     * Drops the link and reports code once; callbacks of the dropped link are not reported again.
     */
    public void disconnect(int code) {
        // The link is closed before the report, so the listener sees isConnected() false and may
        // call connect again from connectionStatus.
        closeGatt();
        report(code);
    }

    private void closeGatt() {
        // Cancelling all three timers keeps a timeout or a write left over from the old link from
        // acting on the next one.
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(replyTimeout);
        handler.removeCallbacks(writeNext);
        BluetoothGatt oldGatt = gatt;
        // The link fields are cleared under the lock because writeNext and writeMessage read them
        // under it. The gatt calls below happen outside the lock.
        synchronized (writeQueue) {
            gatt = null;
            linkAddress = null;
            writeCharacteristic = null;
            isConnected = false;
            writeQueue.clear();
            isWriting = false;
        }
        if (oldGatt != null) {
            oldGatt.disconnect();
            oldGatt.close();
        }
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // The timeout goes through disconnect, so the half-made link is closed and status 20
            // is reported once.
            disconnect(CONNECT_TIMEOUT);
        }
    };

    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            // Only the status is reported. The link, the queue and any write in flight stay as
            // they are.
            report(COMM_TIMEOUT);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (!isLink(g)) {
                        return;
                    }
                    // Status 133 is checked before newState, so it ends the link with code 23
                    // whatever state came with it.
                    if (status == 133) {
                        disconnect(ERROR_133);
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Status 17 waits for discovery and the notify setup, not for the
                        // connection itself.
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        disconnect(DISCONNECTED);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = isLink(g) ? g.getService(serviceUuid) : null;
                    if (service == null) {
                        return; // not our device: the connect timeout reports it
                    }
                    writeCharacteristic = service.getCharacteristic(writeUuid);
                    BluetoothGattCharacteristic notify = service.getCharacteristic(notifyUuid);
                    // A missing characteristic ends the handling without a status, and the connect
                    // timeout later reports 20.
                    if (writeCharacteristic == null || notify == null) {
                        return;
                    }
                    // Notifications are switched on locally here. When the descriptor exists, the
                    // device is told by writing it, and readiness waits for onDescriptorWrite.
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
                    if (descriptor == null) {
                        onLinkReady(g);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(descriptor);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // onLinkReady applies the isLink and isConnected checks, so a repeated
                    // descriptor write reports 17 only once.
                    onLinkReady(g);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // This runs on the callback thread without a hop, so the flag is cleared under the
            // lock. The next frame is then posted on the main handler after frequencyMs. The
            // status is not read, and the frame is not resent.
            synchronized (writeQueue) {
                isWriting = false;
            }
            handler.postDelayed(writeNext, frequencyMs);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is turned into a hex string on the callback thread, so the posted runnable
            // carries a string built at that moment.
            final String hex = toHex(characteristic.getValue());
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (!isLink(g)) {
                        return;
                    }
                    // Any notification from this link cancels the reply timeout, whatever its
                    // content.
                    handler.removeCallbacks(replyTimeout);
                    if (mOnIMBluetoothLEListener != null) {
                        // The listener gets the address, "==" and lower-case hex, for example
                        // "AA:BB:CC:DD:EE:FF==0a1f".
                        mOnIMBluetoothLEListener.dataResult(g.getDevice().getAddress() + "==" + hex);
                    }
                }
            });
        }
    };

    private void onLinkReady(BluetoothGatt g) {
        // The isConnected check makes 17 a one-time report per link.
        if (!isLink(g) || isConnected) {
            return;
        }
        handler.removeCallbacks(connectTimeout);
        isConnected = true;
        report(CONNECTED);
    }

    //====================================== frames ==========================================

    /**
     * header + command + message + checksum (+ tail), upper-case hex. Checksum type 1 is the low
     * byte of the sum of all bytes before it.
     */
    public String calcChecksumCommand(String command, String message) {
        // Example with header "40", command "A0", message "00" and type 1: the bytes 0x40, 0xA0
        // and 0x00 sum to 0xE0, giving "40A000E0", and a tail other than "-1" is appended after
        // that.
        String frame = (header.equals("-1") ? "" : header) + command + message;
        if (checksumType == 1) {
            int sum = 0;
            // toBytes reads digit pairs, so an odd trailing digit is left out of the sum.
            for (byte b : toBytes(frame)) {
                sum += b & 0xFF;
            }
            // Only the low byte is kept: 0x80 plus 0x90 is 0x110, which appends "10".
            frame += CustomVariable.decimalToHexUpper(sum & 0xFF);
        }
        if (!tail.equals("-1")) {
            frame += tail;
        }
        // The whole frame is upper-cased, including command and message text passed in lower case.
        return frame.toUpperCase(Locale.US);
    }

    /**
     * message is "frame,expected": the frame is queued for writing and expected kept as the result
     * string the reply is compared with. False when not connected.
     */
    public boolean writeMessage(String message, boolean needWriteResponse) {
        // The limit -1 keeps a trailing empty field, so "A0," gives an expected reply of "". Text
        // after a second comma is ignored.
        String[] parts = message.split(",", -1);
        // The frame is parsed before the connected check, so text that is not hex throws
        // NumberFormatException even when there is no link.
        byte[] frame = toBytes(parts[0]);
        synchronized (writeQueue) {
            if (!isConnected || writeCharacteristic == null) {
                return false;
            }
            resultString = parts.length > 1 ? parts[1] : "";
            writeType = needWriteResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            writeQueue.add(frame);
        }
        // If a write is already in flight, writeNext returns at once. This frame then goes out
        // from the post that onCharacteristicWrite makes.
        onMain(writeNext);
        return true;
    }

    private final Runnable writeNext = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt g;
            BluetoothGattCharacteristic characteristic;
            byte[] frame;
            synchronized (writeQueue) {
                // At most one frame is in flight. After closeGatt, gatt is null and the cleared
                // queue sends nothing.
                if (isWriting || writeQueue.isEmpty() || gatt == null) {
                    return;
                }
                isWriting = true;
                frame = writeQueue.poll();
                g = gatt;
                characteristic = writeCharacteristic;
                characteristic.setWriteType(writeType);
                characteristic.setValue(frame);
            }
            handler.removeCallbacks(replyTimeout);
            // The reply timer is restarted for every frame, so it measures from the latest write.
            handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
            // When the write cannot start, the flag is cleared but the polled frame is not put
            // back. The rest of the queue waits for the next writeMessage call to post writeNext.
            if (!g.writeCharacteristic(characteristic)) {
                synchronized (writeQueue) {
                    isWriting = false;
                }
            }
        }
    };

    public String getResultString() {
        return resultString;
    }

    public void removeResultString() {
        resultString = "";
    }

    private static byte[] toBytes(String hex) {
        // Each two digits make one byte, and an odd last digit is dropped: "0a1" gives the single
        // byte 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lower-case hex digits, so a byte of -1 gives "ff".
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    //====================================== main thread ==========================================

    private void onMain(Runnable runnable) {
        // Called on the main thread, the runnable runs inline, so the calls stay in order and
        // complete before onMain returns. From any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private void report(final int status) {
        // The log is written on the calling thread, and the listener is called on the main thread.
        CustomVariable.printLog("d", TAG, "connectionStatus " + status);
        onMain(new Runnable() {
            @Override
            public void run() {
                if (mOnIMBluetoothLEListener != null) {
                    mOnIMBluetoothLEListener.connectionStatus(status);
                }
            }
        });
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives ERROR, which matches neither branch. Intermediate states such
            // as turning on are ignored as well.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                if (mOnIMBluetoothLEListener != null) {
                    mOnIMBluetoothLEListener.onBtStateChanged(true);
                }
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // The adapter is turned on again only after restartBT. Other off events reach the
                // listener as they are.
                if (isRestarting) {
                    isRestarting = false;
                    adapter.enable();
                }
                if (mOnIMBluetoothLEListener != null) {
                    mOnIMBluetoothLEListener.onBtStateChanged(false);
                }
            }
        }
    };
}
