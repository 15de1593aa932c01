/*
 * Decodes a track-album notification as UTF-8 and stores it in the playback state. A track-info
 * update is sent when the setter returns true while the device is active and track info is
 * present.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class TrackAlbumHandler extends NotificationHandler {
    TrackAlbumHandler(PlayerDevice device) {
        super(device);
    }


    @Override
    public boolean parse(byte[] data) {
        String s = "";
        if (data.length > 0) {
            s = ByteUtils.bytesToUtf8String(data);
        }
        if (s != null) {
            if (device.getPlaybackState().setAlbum(s)) {
                if (device.isActive() && device.getPlaybackState().hasTrackInfo()) {
                    device.notifyUpdate(PlayerDevice.UpdateType.UPDATE_TRACKINFOS);
                }
            }
            return true;
        }
        // Only a failed decode returns false; an empty payload stores an empty album.
        return false;
    }
}
