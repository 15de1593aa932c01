/*
 * Stores the UTF-8 decoded payload as the model number, using an empty string for an empty
 * payload, and sends DEVICE_INFO only when the value changed and the device is active.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class ModelNumberHandler extends NotificationHandler {
	ModelNumberHandler(PlayerDevice device) {
		super(device);
	}

	@Override
	public boolean parse(byte[] value) {
		String newValue = value.length > 0 ? ByteUtils.bytesToUtf8String(value) : "";
		if (newValue != null) {
			if (device.getDeviceInfo().setModelNumber(newValue)) {
				if (device.isActive()) {
					device.notifyUpdate(PlayerDevice.UpdateType.DEVICE_INFO);
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
