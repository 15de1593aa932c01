/*
 * Decodes a track-title notification as UTF-8 and stores it as the title, then sends a track-info
 * update while the device is active and has track info.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class TrackTitleHandler extends NotificationHandler {
    TrackTitleHandler(PlayerDevice device) {
        super(device);
    }


    @Override
    public boolean parse(byte[] data) {
        String s = "";
        if (data.length > 0) {
            s = ByteUtils.bytesToUtf8String(data);
        }
        if (s != null) {
            // Unlike album and artist, the setter's result is ignored here, so every accepted
            // title triggers the update.
            device.getPlaybackState().setTitle(s);
            if (device.isActive() && device.getPlaybackState().hasTrackInfo()) {
                device.notifyUpdate(PlayerDevice.UpdateType.UPDATE_TRACKINFOS);
            }
            return true;
        }
        return false;
    }
}
