/*
 * Reads an elapsed time from a payload of at least four bytes through ByteUtils.bytesToInt and
 * stores it in PlaybackState, notifying PLAYBACK_ELAPSED_TIME only on change. A shorter payload
 * returns false and stores nothing.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class ElapsedTimeHandler extends NotificationHandler {
	ElapsedTimeHandler(PlayerDevice device) {
		super(device);
	}

	@Override
	public boolean parse(byte[] value) {
		if (value.length >= 4) {
			Integer newElapsedTime = ByteUtils.bytesToInt(value);
			if (device.getPlaybackState().setElapsedTime(newElapsedTime)) {
				// The update is suppressed while getTrackLength still reports unknownValue.
				if (device.isActive() && device.getPlaybackState().getTrackLength() != PlaybackState.unknownValue) {
					device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_ELAPSED_TIME);
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
