/*
 * Decodes a one-byte repeat mode into RepeatMode, stores it in PlaybackState and sends
 * PLAYBACK_REPEAT when it changed while the device is active. Bytes after the first are ignored,
 * and an empty payload returns false.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class RepeatHandler extends NotificationHandler {
	RepeatHandler(PlayerDevice device) {
		super(device);
	}

	/**
	 * kRepeatNone is also the getRepeatMode default, so a received 0x00 reads the same as no mode
	 * yet.
	 */
	public enum RepeatMode {
		kRepeatNone((byte) 0x00),
		kRepeatOff((byte) 0x01),
		kRepeatOne((byte) 0x02),
		kRepeatAll((byte) 0x03),
		;
		private final byte code;

		private static final Map<Byte, RepeatMode> byCode = new HashMap<Byte, RepeatMode>();

		static {
			for (RepeatMode mode : RepeatMode.values()) {
				byCode.put(mode.code, mode);
			}
		}

		RepeatMode(byte code) {
			this.code = code;
		}

		/**
		 * Returns null for codes above 0x03 or negative bytes, and parse then returns false.
		 */
		public static RepeatMode fromCode(byte code) {
			return byCode.get(code);
		}

		public byte[] toBytes() {
			return ByteUtils.byteToBytes(code);
		}
	}

	@Override
	public boolean parse(byte[] value) {
		if (value.length > 0) {
			RepeatHandler.RepeatMode newMode = RepeatHandler.RepeatMode.fromCode(value[0]);
			if (newMode != null) {
				if (device.getPlaybackState().setRepeatMode(newMode)) {
					// A changed mode is stored even while the device is inactive; only the
					// notification is skipped.
					if (device.isActive()) {
						device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_REPEAT);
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
