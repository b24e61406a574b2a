package com.dalrito.library;

import android.util.Log;

import java.util.Locale;

/**
 * Shared helpers: log switch and the number conversions the protocol layer uses to build and read
 * frames. Bit strings are most significant bit first.
 */
public class CustomVariable {

    public static boolean isPrintLog = true;

    /**
     * type "d", "e" or "i" picks the log level; any other type logs nothing.
     */
    public static void printLog(String type, String tag, String text) {
        if (!isPrintLog) {
            return;
        }
        if ("d".equals(type)) {
            Log.d(tag, text);
        } else if ("e".equals(type)) {
            Log.e(tag, text);
        } else if ("i".equals(type)) {
            Log.i(tag, text);
        }
    }

    /**
     * Two upper-case hex digits at least: 5 gives "05", 178 gives "B2".
     */
    public static String decimalToHexUpper(int value) {
        return String.format(Locale.US, "%02X", value);
    }

    /**
     * Zero-padded to bits digits: (5, 8) gives "00000101".
     */
    public static String decimalToBinary(int value, int bits) {
        StringBuilder binary = new StringBuilder(Integer.toBinaryString(value));
        while (binary.length() < bits) {
            binary.insert(0, '0');
        }
        return binary.toString();
    }

    public static String hexToBinary(String hex, int bits) {
        return decimalToBinary(Integer.parseInt(hex, 16), bits);
    }

    /**
     * Two upper-case hex digits for every started byte: "10100001" gives "A1", "000000101" gives
     * "0005".
     */
    public static String binaryToHexUpper(String binary) {
        int digits = (binary.length() + 7) / 8 * 2;
        String hex = Long.toHexString(Long.parseLong(binary, 2)).toUpperCase(Locale.US);
        while (hex.length() < digits) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static int binaryToDecimal(String binary) {
        return Integer.parseInt(binary, 2);
    }
}
