/*
 * Decodes a one-byte battery status into BatteryState, stores it in PlaybackState and notifies
 * only when the state changed and the device is active. Codes other than 0x00 and 0x01, and empty
 * payloads, return false and change nothing.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class BatteryStatusHandler extends NotificationHandler {
	BatteryStatusHandler(PlayerDevice device) {
		super(device);
	}

	public enum BatteryState {
		kDischarge((byte) 0x00),
		kCharging((byte) 0x01);

		private final byte code;
		private static final Map<Byte, BatteryState> byCode = new HashMap<Byte, BatteryState>();

		static {
			for (BatteryState state : BatteryState.values()) {
				byCode.put(state.code, state);
			}
		}

		BatteryState(byte code) {
			this.code = code;
		}

		public static BatteryState fromCode(byte code) {
			return byCode.get(code);
		}

		public byte[] toBytes() {
			return ByteUtils.byteToBytes(code);
		}
	}

	@Override
	public boolean parse(byte[] value) {
		if (value.length > 0) {
			BatteryStatusHandler.BatteryState newState = BatteryStatusHandler.BatteryState.fromCode(value[0]);
			if (newState != null) {
				if (device.getPlaybackState().setBatteryState(newState)) {
					if (device.isActive()) {
						// Status changes reuse the BATTERY_LEVEL update type, the same one
						// BatteryLevelHandler sends.
						device.notifyUpdate(PlayerDevice.UpdateType.BATTERY_LEVEL);
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
