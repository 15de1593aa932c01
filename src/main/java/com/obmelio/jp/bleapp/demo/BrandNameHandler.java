/*
 * Stores the UTF-8 decoded payload as the brand name, an empty payload as an empty string, and
 * sends DEVICE_INFO only on change while active; it fails only when decoding gives null.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class BrandNameHandler extends NotificationHandler {
	BrandNameHandler(PlayerDevice device) {
		super(device);
	}

	@Override
	public boolean parse(byte[] value) {
		String newValue = value.length > 0 ? ByteUtils.bytesToUtf8String(value) : "";
		if (newValue != null) {
			if (device.getDeviceInfo().setBrandName(newValue)) {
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
