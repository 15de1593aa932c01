/*
 * Parses the volume range into an immutable Range and stores it in the playback state. volumeUp,
 * volumeDown and setVolume in PlayerDevice bound their writes by its min and max.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class VolumeRangeParser extends NotificationHandler {

    VolumeRangeParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        // The payload is three uint8 bytes in the order step, max, min; a shorter payload fails
        // the parse.
        if (value.length >= 3) {
            Range range = new Range(
                    ByteUtils.unsignedByteAt(value, 0),
                    ByteUtils.unsignedByteAt(value, 1),
                    ByteUtils.unsignedByteAt(value, 2));

             // VOLUME_RANGE reaches listeners only when setVolumeRange reports a change and the
             // device is active; an identical range still parses successfully.
             if (device.getPlaybackState().setVolumeRange(range) && device.isActive()) {
                device.notifyUpdate(PlayerDevice.UpdateType.VOLUME_RANGE);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Immutable step, max and min triple; nothing here checks that min is at most max.
     */
    public static class Range {
        final int step;
        final int max;
        final int min;

        public Range(final int step, final int max, final int min) {
            this.step = step;
            this.max = max;
            this.min = min;
        }

        public int getStep() {
            return step;
        }

        public boolean matches(final Range other) {
            // Compares all three fields; two ranges with equal max and min but different steps do
            // not match.
            return step == other.step && max == other.max && min == other.min;
        }

        public int getMax() {
            return max;
        }

        public int getMin() {
            return min;
        }

        public byte[] toBytes() {
            // Emits the fields in the same step, max, min order the parser reads, each cast to a
            // byte.
            return new byte[]{(byte)step, (byte)max, (byte)min};
        }
    }
}
