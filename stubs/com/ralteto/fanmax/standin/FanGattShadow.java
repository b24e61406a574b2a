/*
 * Unlike a real BluetoothGatt, which sends writes over the radio, each write accepted here is also
 * handed to FanStandIn to answer.
 */
package com.ralteto.fanmax.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the fan STAND-IN: hands every characteristic write on a GATT link to FanStandIn, which
 * answers as the fan would. Registered in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class FanGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        if (written) {
            FanStandIn.onWrite(realGatt, value);
        }
        return written;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int result = super.writeCharacteristic(characteristic, value, writeType);
        if (result == BluetoothStatusCodes.SUCCESS) {
            FanStandIn.onWrite(realGatt, value);
        }
        return result;
    }
}
