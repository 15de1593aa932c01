/*
 * Stores the UTF-8 decoded payload, or an empty string for an empty payload, as the software
 * revision, sending DEVICE_INFO only on change while active; it fails only on a null decode.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

public class SwRevisionHandler extends NotificationHandler {
	SwRevisionHandler(PlayerDevice device) {
		super(device);
	}

	@Override
	public boolean parse(byte[] value) {
		String newValue = value.length > 0 ? ByteUtils.bytesToUtf8String(value) : "";
		if (newValue != null) {
			if (device.getDeviceInfo().setSwRevision(newValue)) {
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
