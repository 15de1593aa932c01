/*
 * Decodes a one-byte shuffle mode into ShuffleMode, stores it in PlaybackState and sends
 * PLAYBACK_SHUFFLE when it changed while the device is active. Bytes after the first are ignored.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class ShuffleHandler extends NotificationHandler {
	ShuffleHandler(PlayerDevice device) {
		super(device);
	}

	/**
	 * Only 0x00 to 0x02 are defined, so a 0x03 byte that RepeatHandler would accept is rejected
	 * here.
	 */
	public enum ShuffleMode {
		kShuffleNone((byte) 0x00),
		kShuffleOff((byte) 0x01),
		kShuffleAll((byte) 0x02),
		;

		private final byte code;

		private static final Map<Byte, ShuffleMode> byCode = new HashMap<Byte, ShuffleMode>();

		static {
			for (ShuffleMode mode : ShuffleMode.values()) {
				byCode.put(mode.code, mode);
			}
		}

		ShuffleMode(byte code) {
			this.code = code;
		}

		/**
		 * Returns null for unknown codes, which makes parse reject the packet.
		 */
		public static ShuffleMode fromCode(byte code) {
			return byCode.get(code);
		}

		public byte[] toBytes() {
			return ByteUtils.byteToBytes(code);
		}
	}

	@Override
	public boolean parse(byte[] value) {
		if (value.length > 0) {
			ShuffleHandler.ShuffleMode newMode = ShuffleHandler.ShuffleMode.fromCode(value[0]);
			if (newMode != null) {
				// A repeat of the stored mode returns true but sends nothing.
				if (device.getPlaybackState().setShuffleMode(newMode)) {
					if (device.isActive()) {
						device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_SHUFFLE);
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
