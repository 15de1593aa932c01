/*
 * Decodes an output-audio-format notification payload as UTF-8 and stores it in the playback
 * state. A format update is sent only when the setter returns true, the device is active and
 * format info is present.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

/**
 * Stores the output audio format; an empty payload becomes an empty string.
 */
public class OutputAudioFormatHandler extends NotificationHandler {
    OutputAudioFormatHandler(PlayerDevice device) {
        super(device);
    }


    @Override
    public boolean parse(byte[] data) {
        String s = "";
        if (data.length > 0) {
            s = ByteUtils.bytesToUtf8String(data);
        }
        if (s != null) {
            if (device.getPlaybackState().setOutputFormat(s)) {
                if (device.isActive() && device.getPlaybackState().hasFormatInfo()) {
                    device.notifyUpdate(PlayerDevice.UpdateType.UPDATE_FORMATS);
                }
            }
            return true;
        }
        // Only a failed UTF-8 decode gets here; an empty payload is stored as an empty string and
        // returns true.
        return false;
    }
}
