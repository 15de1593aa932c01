/*
 * Reads a track length from a payload of at least four bytes, using ByteUtils.bytesToInt, into the
 * playback state. TRACKNINFO_TOTALTIME listeners hear of it only when the value changed and the
 * device is active; shorter payloads fail the parse.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class TotalTimeParser extends NotificationHandler {
    TotalTimeParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        if (value.length >= 4) {
            Integer trackLength = ByteUtils.bytesToInt(value);
            if (device.getPlaybackState().setTrackLength(trackLength) && device.isActive()) {
                    device.notifyUpdate(PlayerDevice.UpdateType.TRACKNINFO_TOTALTIME);
            }
            return true;
        } else {
            return false;
        }
    }
}
