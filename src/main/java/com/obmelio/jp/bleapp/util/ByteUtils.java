/*
 * Static helpers convert between little-endian byte arrays and ints, single bytes, booleans and
 * UTF-8 strings for notification payloads. The readers index fixed positions without checking
 * length, so a shorter array throws ArrayIndexOutOfBoundsException.
 */
package com.obmelio.jp.bleapp.util;

import java.io.UnsupportedEncodingException;

public abstract class ByteUtils {

    public static String bytesToUtf8String(byte[] data) {
        try {
            return new String(data, 0, data.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Null marks a failed decode, and the handlers test for it to reject the payload.
            return null;
        }
    }

    public static int bytesToInt(byte[] data) {
        // Only the top byte keeps its sign, so {0x01,0x00,0x00,0x80} gives 0x80000001, a negative
        // int.
        return (data[3] << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | toUnsignedInt(data[0]);
    }

    public static int bytesToShort(byte[] data) {
        // Sign-extends from the high byte, so {0xFF,0xFF} gives -1, while bytesToUnsignedShort
        // gives 65535 for the same input.
        return (data[1] << 8) | toUnsignedInt(data[0]);
    }

    public static int bytesToUnsignedShort(byte[] data) {
        return (toUnsignedInt(data[1]) << 8) | toUnsignedInt(data[0]);
    }

    /**
     * Keeps only the low eight bits; for example, 0x1FF becomes {0xFF}.
     */
    public static byte[] byteToBytes(int i) {
        byte[] data = {
                (byte) i,
        };
        return data;
    }

    public static byte[] intToBytes(int i) {
        byte[] data = {
                (byte)  i,
                (byte) (i >>  8),
                (byte) (i >> 16),
                (byte) (i >> 24),
        };
        return data;

    }

    /**
     * Writes the low byte first and drops bits above 16; for example, 0x1234 gives {0x34,0x12}.
     */
    public static byte[] shortToBytes(int i) {
        byte[] data = {
                (byte)  i,
                (byte) (i >>  8),
        };
        return data;
    }

    public static byte[] boolToBytes(boolean b) {
        byte[] data = { (byte) (b ? 1 : 0) };
        return data;
    }

    public static byte[] stringToBytes(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to an empty array, so a failed encode sends no bytes rather than null.
            data = new byte[0];
        }
        return data;
    }

    public static int unsignedByte(byte[] data) {
        return toUnsignedInt(data[0]);
    }

    public static int unsignedByteAt(byte[] data, int pos) {
        return toUnsignedInt(data[pos]);
    }

    private static int toUnsignedInt(byte b) {
        return (b & 0xFF);
    }
}
