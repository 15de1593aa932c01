/*
 * Decodes an output bit-depth value as UTF-8 text into the playback state. Listeners get
 * UPDATE_FORMATS only when the stored depth changed, the device is active and format info is
 * present.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class OutputBitDepthParser extends NotificationHandler {

    OutputBitDepthParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        String depth = value.length > 0 ? ByteUtils.bytesToUtf8String(value) : "";
        if (depth != null) {
            if (device.getPlaybackState().setOutputBitDepth(depth)) {
                if (device.isActive()) {
                    if (device.getPlaybackState().hasFormatInfo()) {
                        device.notifyUpdate(PlayerDevice.UpdateType.UPDATE_FORMATS);
                    }
                }
            }
            // Only a null decode result fails the parse, and a failed parse makes PlayerDevice
            // drop the connection.
            return true;
        } else {
            return false;
        }
    }
}
