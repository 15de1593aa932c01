/*
 * Maps the first byte of a playback-source notification to a SourceType. On a known code it resets
 * the cached track, format and time data in the playback state and asks the device to re-read
 * total time, track info and formats. The nested enum pairs each wire code with a display label,
 * and looks codes up through a static map filled once from values().
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class PlaybackSourceHandler extends NotificationHandler {

    public enum SourceType {
        kSourceNone((byte) 0, ""),
        kMusic((byte) 1, "MUSIC"),
        kTidal((byte) 2, "TIDAL"),
        kDeezer((byte) 3, "Deezer"),
        kPandora((byte) 4, "Pandora"),
        kTunein((byte) 5, "TuneIn"),
        kRadiko((byte) 6, "radiko");

        private final byte code;
        private final String label;

        SourceType(byte code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Built in the static block from every constant, so each code maps to exactly one
         * constant.
         */
        private static final Map<Byte, SourceType> BY_CODE = new HashMap<Byte, SourceType>();

        static {
            for (SourceType e : values()) {
                BY_CODE.put(e.code, e);
            }
        }

        /**
         * Returns null for a code with no constant, such as 7, and parse then rejects the payload.
         */
        public static SourceType fromCode(byte code) {
            return BY_CODE.get(code);
        }

        public byte[] toBytes() {
            return ByteUtils.byteToBytes(this.code);
        }
    }

    PlaybackSourceHandler(PlayerDevice device) {
        super(device);
    }


    @Override
    public boolean parse(byte[] data) {
        // Only the first byte is read, and any later bytes are ignored; an empty payload returns
        // false.
        if (data.length > 0) {
            SourceType src = SourceType.fromCode(data[0]);
            if (src != null) {
                boolean updated = device.getPlaybackState().setSourceType(src);
                // The clears and re-requests run on every known source notification, even when
                // setSourceType reports no change; only the PLAYBACK_SOURCE update depends on that
                // result.
                device.getPlaybackState().clearTrackInfo();
                device.getPlaybackState().clearFormatInfo();
                device.getPlaybackState().clearTimes();
                device.requestTotalTime();
                device.requestTrackInfo();
                device.requestFormats();
                if (updated) {
                    device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_SOURCE);
                }
                return true;
            }
        }
        return false;
    }
}
