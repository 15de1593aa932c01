package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class VolumeRangeParser extends NotificationHandler {

    VolumeRangeParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        // The payload is three uint8 bytes in the order min, max, step; a shorter payload fails
        // the parse.
        if (value.length >= 3) {
            Range range = new Range(
                    ByteUtils.unsignedByteAt(value, 0),
                    ByteUtils.unsignedByteAt(value, 1),
                    ByteUtils.unsignedByteAt(value, 2));

             if (device.getPlaybackState().setVolumeRange(range) && device.isActive()) {
                device.notifyUpdate(PlayerDevice.UpdateType.VOLUME_RANGE);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An immutable volume range whose fields are compared all together by matches.
     */
    public static class Range {
        final int min;
        final int max;
        final int step;

        public Range(final int min, final int max, final int step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        public int getMin() {
            return min;
        }

        /**
         * Equal only when all three fields match; other must not be null.
         */
        public boolean matches(final Range other) {
            return min == other.min && max == other.max && step == other.step;
        }

        public int getMax() {
            return max;
        }

        public int getStep() {
            return step;
        }

        /**
         * The casts keep only the low 8 bits, so a value above 255 does not round-trip.
         */
        public byte[] toBytes() {
            return new byte[]{(byte)min, (byte)max, (byte)step};
        }
    }
}
