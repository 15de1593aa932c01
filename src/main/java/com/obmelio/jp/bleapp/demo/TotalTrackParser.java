/*
 * Reads the total track count as an unsigned short from a payload of at least two bytes.
 * TRACKNINFO_TOTALTRACK listeners are notified only on a change while active, and shorter payloads
 * fail the parse.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class TotalTrackParser extends NotificationHandler {

    TotalTrackParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        if (value.length >= 2) {
            Integer trackCount = ByteUtils.bytesToUnsignedShort(value);
            if (device.getPlaybackState().setTrackCount(trackCount) && device.isActive()) {
                device.notifyUpdate(PlayerDevice.UpdateType.TRACKNINFO_TOTALTRACK);
            }
            return true;
        } else {
            return false;
        }
    }
}
