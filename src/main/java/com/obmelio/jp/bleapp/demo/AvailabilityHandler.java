/*
 * Decodes a two-byte bitmask of the playback controls the player currently offers, logs each
 * control's old and new state, stores the mask in PlaybackState and sends
 * PLAYBACK_OPERATION_AVAILABILITY while the device is active. The enum gives each control one bit,
 * and PlaybackState's availability getters test those bits through isSet.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.util.ByteUtils;

public class AvailabilityHandler extends NotificationHandler {
	AvailabilityHandler(PlayerDevice device) {
		super(device);
	}

	/**
	 * Bits 0 to 11 are defined, one per control; a higher bit stays in the stored mask but no flag
	 * reads it. Example: mask 0x0083 sets play, pause and time seek (1, 2 and 128).
	 */
	public enum AvailabilityFlag {
		kPlayAvailable(1),
		kPauseAvailable(1 << 1),
		kStopAvailable(1 << 2),
		kPrevAvailable(1 << 3),
		kNextAvailable(1 << 4),
		kFastForwardAvailable(1 << 5),
		kFastReverseAvailable(1 << 6),
		kTimeSeekAvailable(1 << 7),
		kRepeatAvailable(1 << 8),
		kShuffleAvailable(1 << 9),
		kThumbsUpAvailable(1 << 10),
		kThumbsDownAvailable(1 << 11),
		;

		private final int mask;

		AvailabilityFlag(int mask) {
			this.mask = mask;
		}

		/**
		 * A null mask reports false for every flag, which is how PlaybackState answers before the
		 * first availability notification.
		 */
		public boolean isSet(Integer availabilityFlags) {
			return availabilityFlags != null && (availabilityFlags & mask) != 0;
		}

	}

	@Override
	public boolean parse(byte[] value) {
		// A payload shorter than two bytes is rejected and the stored mask is kept; the
		// byte-to-mask mapping is left to ByteUtils.bytesToUnsignedShort.
		if (value.length >= 2) {
			// getAvailabilityFlags returns 0 when nothing was stored, so the first log line shows
			// 0000 as the old value.
			Integer oldValue = device.getPlaybackState().getAvailabilityFlags();
			Integer newValue = ByteUtils.bytesToUnsignedShort(value);

			LogHelper.PacketLog.log("Availability = " + String.format("%04X -> %04X", oldValue, newValue));
			LogHelper.PacketLog.log(" play   : " + AvailabilityFlag.kPlayAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kPlayAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" pause  : " + AvailabilityFlag.kPauseAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kPauseAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" stop  : " + AvailabilityFlag.kStopAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kStopAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" prev   : " + AvailabilityFlag.kPrevAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kPrevAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" next   : " + AvailabilityFlag.kNextAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kNextAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" ff     : " + AvailabilityFlag.kFastForwardAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kFastForwardAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" fr     : " + AvailabilityFlag.kFastReverseAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kFastReverseAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" seek   : " + AvailabilityFlag.kTimeSeekAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kTimeSeekAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" repeat : " + AvailabilityFlag.kRepeatAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kRepeatAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" shuffle: " + AvailabilityFlag.kShuffleAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kShuffleAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" thumup : " + AvailabilityFlag.kThumbsUpAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kThumbsUpAvailable.isSet(newValue));
			LogHelper.PacketLog.log(" thumdw : " + AvailabilityFlag.kThumbsDownAvailable.isSet(oldValue) + " -> " + AvailabilityFlag.kThumbsDownAvailable.isSet(newValue));

			// The result of setAvailabilityFlags is not checked, so an active device is notified
			// even when the mask is unchanged.
			device.getPlaybackState().setAvailabilityFlags(newValue);
			if (device.isActive()) {
				device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_OPERATION_AVAILABILITY);
			}
			return true;
		} else {
			return false;
		}
	}
}
