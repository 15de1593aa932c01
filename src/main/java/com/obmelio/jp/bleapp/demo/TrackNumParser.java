/*
 * Reads the current track number as an unsigned short into the playback state and reports
 * TRACKNINFO_CURRENT_TRACKNUM on a change while active.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class TrackNumParser extends NotificationHandler {

    TrackNumParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        // A payload longer than two bytes still passes this length check; only one or zero bytes
        // fail.
        if (value.length >= 2) {
            Integer trackNumber = ByteUtils.bytesToUnsignedShort(value);

            if (device.getPlaybackState().setTrackNumber(trackNumber)) {
                if (device.isActive()) {
                        device.notifyUpdate(PlayerDevice.UpdateType.TRACKNINFO_CURRENT_TRACKNUM);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
