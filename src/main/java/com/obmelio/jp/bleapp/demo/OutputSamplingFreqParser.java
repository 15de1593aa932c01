/*
 * Decodes an output sampling-frequency value as UTF-8 text into the playback state. Listeners get
 * UPDATE_FORMATS only when the stored rate changed, the device is active and format info is
 * present.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class OutputSamplingFreqParser extends NotificationHandler {

    OutputSamplingFreqParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        // An empty payload becomes an empty string instead of failing the parse.
        String bitRate = value.length > 0 ? ByteUtils.bytesToUtf8String(value) : "";
        if (bitRate != null) {
            if (device.getPlaybackState().setOutputSampleRate(bitRate)) {
                if (device.isActive()) {
                    if (device.getPlaybackState().hasFormatInfo()) {
                        device.notifyUpdate(PlayerDevice.UpdateType.UPDATE_FORMATS);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
