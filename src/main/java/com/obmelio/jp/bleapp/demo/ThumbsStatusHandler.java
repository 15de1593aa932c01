/*
 * Stores the first byte of a thumbs-status notification as the playback rating, logging the old
 * and new values with each flag's state. An update is sent when setRating returns true while the
 * device is active. ThumbsFlag tests one bit each in that byte.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.LogHelper.LogHolder;

public class ThumbsStatusHandler extends NotificationHandler {

    public enum ThumbsFlag {
        kThumbsUp((byte) 0x0001),
        kThumbsDown((byte) 0x0002);

        private final byte code;

        ThumbsFlag(byte code) {
            this.code = code;
        }

        public byte code() {
            return this.code;
        }

        /**
         * A null byte counts as unset. For example, 0x03 has both flags set, while 0x02 has only
         * thumbs-down.
         */
        public boolean isSet(Byte val) {
            return val != null && (val & this.code) != 0;
        }
    }

    ThumbsStatusHandler(PlayerDevice device) {
        super(device);
    }


    @Override
    public boolean parse(byte[] data) {
        if (data.length >= 1) {
            // The previous value reads as 0 while no thumbs status has been reported.
            Byte prev = device.getPlaybackState().getRating();
            // Stored as given, so bits outside the two flags are kept in the rating.
            Byte stat = data[0];
            LogHolder.packetLog.log("Thumbs Status = " + String.format("%02X -> %02X", prev, stat));
            LogHolder.packetLog.log(" thumup   : " + ThumbsFlag.kThumbsUp.isSet(prev) + " -> " + ThumbsFlag.kThumbsUp.isSet(stat));
            LogHolder.packetLog.log(" thumdw  : " + ThumbsFlag.kThumbsDown.isSet(prev) + " -> " + ThumbsFlag.kThumbsDown.isSet(stat));
            // Logging comes before the store, so the logged previous value is the one this call
            // replaces.
            if (device.getPlaybackState().setRating(stat)) {
                if (device.isActive()) {
                    device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_THUMBS_STATUS);
                }
            }
            return true;
        }
        return false;
    }
}
