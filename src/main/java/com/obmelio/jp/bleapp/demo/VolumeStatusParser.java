/*
 * Reads the current volume from the first byte, using ByteUtils.unsignedByte, into the playback
 * state. VOLUME_CURRENT_STATUS listeners are notified only on a change while active; an empty
 * payload fails the parse.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class VolumeStatusParser extends NotificationHandler {

    VolumeStatusParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        if (value.length > 0) {
            Integer status = ByteUtils.unsignedByte(value);
            if (device.getPlaybackState().setVolume(status) && device.isActive()) {
                device.notifyUpdate(PlayerDevice.UpdateType.VOLUME_CURRENT_STATUS);
            }
            return true;
        }
        return false;

    }

}
