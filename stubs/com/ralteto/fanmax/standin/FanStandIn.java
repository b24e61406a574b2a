package com.ralteto.fanmax.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the Bluetooth LE ceiling fan, a device that is not here. Through Robolectric's
 * Bluetooth shadows it advertises, takes a GATT connection on the fan's service, reads each frame
 * written to it (header 0x40, 11 payload bytes, one checksum byte: the low byte of the sum of the
 * bytes before it) and answers on the notify characteristic from its own state: A0 with a b0
 * status frame, A1 by applying the bytes that are not FF and answering b1. Frames with a wrong
 * header, length or checksum get no answer. Its timers do not count down.
 */
public class FanStandIn {
    public static final UUID SERVICE = UUID.fromString("539C6813-61A0-2137-4F79-BF1A11984790");
    public static final UUID WRITE = UUID.fromString("539C6813-61A1-2137-4F79-BF1A11984790");
    public static final UUID NOTIFY = UUID.fromString("539C6813-61A2-2137-4F79-BF1A11984790");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int HEADER = 0x40;
    private static final int FRAME_LENGTH = 13;

    private static final Map<String, FanStandIn> IN_RANGE = new HashMap<>();

    public final String address;
    public final String name;
    public final int rssi;

    // State, as the fan reports it in b0.
    public int version = 0x12;
    public int windSegments = 3;
    public int flags = 0xA3;
    public int speed = 0;
    public int upperLight = 0;
    public int lowerLight = 0;
    public int sleepMinutes = 0;
    public int lightMinutes = 0;
    public int securityDelay = 0;

    /** Every frame written to the fan, upper-case hex, answered or not. */
    public final List<String> heard = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    private FanStandIn(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    /** Bluetooth on and LE present, with no device in range yet. */
    public static void radioOn(Context context) {
        IN_RANGE.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Radio on, and in range two fans, the first stronger, and one device whose name does not
     * start with "Fan". Returns the two fans.
     */
    public static List<FanStandIn> placeInRange(Context context) {
        radioOn(context);
        FanStandIn strong = new FanStandIn("AA:BB:CC:DD:EE:01", "FanMax-01", -55);
        FanStandIn weak = new FanStandIn("AA:BB:CC:DD:EE:02", "FanMax-02", -75);
        strong.advertise();
        weak.advertise();
        new FanStandIn("AA:BB:CC:DD:EE:03", "Speaker", -40).advertise();
        return Arrays.asList(strong, weak);
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes();
        record.write(nameBytes.length + 1);
        record.write(0x09); // complete local name
        record.write(nameBytes, 0, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
        IN_RANGE.put(address, this);
    }

    /** A central connects: offer the fan's service and accept the link. */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic newNotify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        newNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(newNotify);
        gatt = newGatt;
        notify = newNotify;
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(newNotify);
        shadowOf(newGatt).notifyConnection(address);
    }

    /** The fan drops the link on its side (power cut, out of range). */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Called by FanGattShadow for each write to a fan's GATT. */
    static void onWrite(BluetoothGatt writtenGatt, byte[] frame) {
        FanStandIn fan = IN_RANGE.get(writtenGatt.getDevice().getAddress());
        if (fan == null || writtenGatt != fan.gatt) {
            return;
        }
        byte[] reply = fan.answer(frame);
        if (reply != null) {
            fan.notify.setValue(reply);
            shadowOf(writtenGatt).getGattCallback().onCharacteristicChanged(writtenGatt, fan.notify, reply);
        }
    }

    /** The reply frame to frame, or null when the fan ignores it. */
    byte[] answer(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        heard.add(hex.toString());
        if (frame.length != FRAME_LENGTH || (frame[0] & 0xFF) != HEADER
                || checksum(frame, FRAME_LENGTH - 1) != (frame[FRAME_LENGTH - 1] & 0xFF)) {
            return null;
        }
        int[] payload = new int[FRAME_LENGTH - 2];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = frame[i + 1] & 0xFF;
        }
        if (payload[0] == 0xA0) {
            return status(0xB0);
        }
        if (payload[0] != 0xA1) {
            return null;
        }
        if (payload[4] != 0xFF) {
            speed = Math.min(payload[4] & 0x1F, windSegments);
        }
        if (payload[5] != 0xFF) {
            upperLight = payload[5];
        }
        if (payload[6] != 0xFF) {
            lowerLight = payload[6];
        }
        if (payload[7] != 0xFF || payload[8] != 0xFF || payload[9] != 0xFF) {
            sleepMinutes = ((payload[8] & 0x07) << 8) | payload[7];
            lightMinutes = ((payload[9] & 0x7F) << 4) | (payload[8] >> 4);
        }
        return status(0xB1);
    }

    private byte[] status(int type) {
        int[] payload = {type, version, windSegments & 0x1F, flags, speed & 0x1F, upperLight, lowerLight,
                sleepMinutes & 0xFF, ((lightMinutes & 0x0F) << 4) | ((sleepMinutes >> 8) & 0x07),
                (lightMinutes >> 4) & 0x7F, securityDelay};
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) HEADER;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 1] = (byte) payload[i];
        }
        frame[FRAME_LENGTH - 1] = (byte) checksum(frame, FRAME_LENGTH - 1);
        return frame;
    }

    private static int checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFF;
    }
}
