/*
 * Decodes an input sampling-frequency value as UTF-8 text into the player's playback state.
 * Listeners get UPDATE_FORMATS only when the stored rate changed, the device is active and format
 * info is present.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class InputSamplingFreqParser extends NotificationHandler {

    InputSamplingFreqParser(PlayerDevice device) {
        super(device);
    }

    @Override
    public boolean parse(byte[] value) {
        // An empty payload is passed on as an empty string, and the parse still succeeds.
        String sampleRate = value.length > 0 ? ByteUtils.bytesToUtf8String(value) : "";
        if (sampleRate != null) {
            if (device.getPlaybackState().setInputSampleRate(sampleRate)) {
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
