/*
 * Decodes a one-byte alert notification into an AlertType, stores it in the device's PlaybackState
 * and sends ALERT while the device is active. Each AlertType carries its wire code and two flags
 * that callers read through isUserVisible and isShutdown.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class AlertHandler extends NotificationHandler {
	AlertHandler(PlayerDevice device) {
		super(device);
	}

	/**
	 * Every constant sets at most one flag: the shutdown codes 0x05, 0x07 and 0x09 are not
	 * user-visible, and kNa sets neither.
	 */
	public enum AlertType {
		kNa((byte) 0x00, false, false),

		kPlaybackError((byte) 0x01, true, false),
		kVolumeOver((byte) 0x02, true, false),
		kVolumeExpose((byte) 0x03, true, false),
		kLowBattery((byte) 0x04, true, false),
		kNoBatteryShutdown((byte) 0x05, false, true),
		kHighTemp((byte) 0x06, true, false),
		kHighTempShutdown((byte) 0x07, false, true),
		kLowTemp((byte) 0x08, true, false),
		kLowTempShutdown((byte) 0x09, false, true)
		;

		private final byte code;
		private final boolean userVisible;
		private final boolean shutdown;

		private static final Map<Byte, AlertType> byCode = new HashMap<Byte, AlertType>();

		static {
			for (AlertType type : AlertType.values()) {
				byCode.put(type.code, type);
			}
		}

		AlertType(byte code, boolean userVisible, boolean shutdown) {
			this.code = code;
			this.userVisible = userVisible;
			this.shutdown = shutdown;
		}

		public static AlertType fromCode(byte code) {
			return byCode.get(code);
		}

		public boolean isUserVisible() {
			return userVisible;
		}

		public boolean isShutdown() {
			return shutdown;
		}

		public byte[] toBytes() {
			return ByteUtils.byteToBytes(code);
		}
	}

	@Override
	public boolean parse(byte[] value) {
		// An empty payload or an unlisted code returns false and leaves the stored alert
		// untouched; bytes after the first are ignored.
		if (value.length > 0) {
			AlertHandler.AlertType newType = AlertHandler.AlertType.fromCode(value[0]);
			if (newType != null) {
				// The result of setAlertType is not checked, so an active device gets ALERT even
				// when the same alert arrives twice.
				device.getPlaybackState().setAlertType(newType);
				if (device.isActive()) {
					device.notifyUpdate(PlayerDevice.UpdateType.ALERT);
				}
				return true;
			}
		}
		return false;
	}
}
