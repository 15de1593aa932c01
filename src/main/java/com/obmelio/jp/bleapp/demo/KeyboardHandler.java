/*
 * Decodes a keyboard request of two bytes, a charset code then a kind code, into a KeyboardInput
 * kept in PlaybackState, and sends KEYBOAD_INPUT when it changed while the device is active. The
 * two enums map wire bytes to constants both ways, fromCode for reading and toBytes for writing,
 * and KeyboardInput.toBytes joins them in the order parse reads.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class KeyboardHandler extends NotificationHandler {
	KeyboardHandler(PlayerDevice device) {
		super(device);
	}

	public enum KeyboardKind {
		kClose((byte) 0x00),
		kPasscode((byte) 0x01),
		kSsid((byte) 0x02),
		kPassword((byte) 0x03),
		kPin((byte) 0x04),
		kPlaylist((byte) 0x05),
		/**
		 * 0xFF is stored as the byte -1, and a received 0xFF byte maps back to kOther because both
		 * are the same byte value.
		 */
		kOther((byte) 0xFF),
		;

		private final byte code;

		private static final Map<Byte, KeyboardKind> byCode = new HashMap<Byte, KeyboardKind>();

		static {
			for (KeyboardKind kind : KeyboardKind.values()) {
				byCode.put(kind.code, kind);
			}
		}

		KeyboardKind(byte code) {
			this.code = code;
		}

		public static KeyboardKind fromCode(byte code) {
			return byCode.get(code);
		}

		public byte[] toBytes() {
			return ByteUtils.byteToBytes(code);
		}
	}

	public enum KeyboardCharset {
		kDefault((byte) 0x00),
		kNumber((byte) 0x01),
		kAscii((byte) 0x02),
		;

		private final byte code;

		private static final Map<Byte, KeyboardCharset> byCode = new HashMap<Byte, KeyboardCharset>();

		static {
			for (KeyboardCharset charset : KeyboardCharset.values()) {
				byCode.put(charset.code, charset);
			}
		}

		KeyboardCharset(byte code) {
			this.code = code;
		}

		public static KeyboardCharset fromCode(byte code) {
			return byCode.get(code);
		}

		public byte[] toBytes() {
			return ByteUtils.byteToBytes(code);
		}
	}

	/**
	 * A kind and charset pair with no setters; parse can build it with null parts when a code is
	 * unknown.
	 */
	public static class KeyboardInput {
		private KeyboardKind kind;
		private KeyboardCharset charset;

		public KeyboardInput(KeyboardKind kind, KeyboardCharset charset) {
			this.kind = kind;
			this.charset = charset;
		}

		public KeyboardKind getKind() {
			return kind;
		}

		/**
		 * Compares both parts by identity, which is exact for enum constants; two inputs with the
		 * same null part also match.
		 */
		public boolean matches(KeyboardInput input) {
			return getKind() == input.getKind() && getCharset() == input.getCharset();
		}

		public KeyboardCharset getCharset() {
			return charset;
		}

		public byte[] toBytes() {
			// The wire order is charset first, then kind, the same order parse reads.
			byte[] buf = new byte[2];
			buf[0] = getCharset().toBytes()[0];
			buf[1] = getKind().toBytes()[0];
			return buf;
		}

	}

	@Override
	public boolean parse(byte[] value) {
		// A single byte is accepted but ignored: the stored input stays as it was and nothing is
		// sent.
		if (value.length == 1) {
			return true;
		} else if (value.length >= 2) {
			// Unknown codes become null parts instead of rejecting the packet, e.g. charset 0x07
			// with kind 0x01 stores a null charset with kPasscode; bytes past the second are
			// ignored.
			KeyboardCharset charset = KeyboardCharset.fromCode(value[0]);
			KeyboardKind kind = KeyboardKind.fromCode(value[1]);
			KeyboardInput newInput = new KeyboardInput(kind, charset);
			if (device.getPlaybackState().setKeyboardInput(newInput)) {
				if (device.isActive()) {
					device.notifyUpdate(PlayerDevice.UpdateType.KEYBOAD_INPUT);
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
