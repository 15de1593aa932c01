/*
 * Stores the level that ByteUtils.unsignedByte reads from a non-empty payload and sends
 * BATTERY_LEVEL only when it changed and the device is active; an empty payload returns false.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class BatteryLevelHandler extends NotificationHandler {
	BatteryLevelHandler(PlayerDevice device) {
		super(device);
	}

	@Override
	public boolean parse(byte[] value) {
		if (value.length > 0) {
			Integer batteryLevel = ByteUtils.unsignedByte(value);
			if (device.getPlaybackState().setBatteryLevel(batteryLevel)) {
				if (device.isActive()) {
					device.notifyUpdate(PlayerDevice.UpdateType.BATTERY_LEVEL);
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
