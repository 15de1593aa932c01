/*
 * Decodes the first byte of a playback-status notification into a PlayStatus and stores it. While
 * the device is active, it adjusts cached times and operation availability before announcing a
 * status update. The nested enum looks codes up in a static map built from values(), and it
 * classifies which states count as active playback.
 */
package com.obmelio.jp.bleapp.demo;

import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class PlaybackStatusHandler extends NotificationHandler {

    public enum PlayStatus {
        kPlayNone((byte) 0),
        kPlay((byte) 1),
        kPause((byte) 2),
        kFastForward((byte) 3),
        kFastReverse((byte) 4),
        kStop((byte) 5),
        kReadingWriting((byte) 6);

        private final byte code;

        private static final Map<Byte, PlayStatus> BY_CODE = new HashMap<Byte, PlayStatus>();

        static {
            for (PlayStatus e : values()) {
                BY_CODE.put(e.code, e);
            }
        }

        PlayStatus(byte code) {
            this.code = code;
        }

        /**
         * Yields null for an unknown code, for example 7, so parse returns false and stores
         * nothing.
         */
        public static PlayStatus fromCode(byte code) {
            return BY_CODE.get(code);
        }

        public byte[] toBytes() {
            return ByteUtils.byteToBytes(this.code);
        }

        /**
         * Play, pause and both fast-seek states count as active. None, stop and reading/writing do
         * not, and parse clears the elapsed time for those.
         */
        public boolean isPlaybackActive() {
            switch (this) {
                case kPlay: return true;
                case kPause: return true;
                case kFastForward: return true;
                case kFastReverse: return true;
                default: return false;
            }
        }
    }

    PlaybackStatusHandler(PlayerDevice device) {
        super(device);
    }


    @Override
    public boolean parse(byte[] data) {
        if (data.length > 0) {
            // Read before the new status is stored, so a repeated status does not re-request
            // operation availability.
            PlayStatus prev = device.getPlaybackState().getPlayState();
            PlayStatus stat = PlayStatus.fromCode(data[0]);
            if (stat != null) {
                // Stored even while the device is inactive; only the requests, clears and update
                // that follow need it to be active.
                device.getPlaybackState().setPlayState(stat);
                if (device.isActive()) {
                    // A reading/writing status drops the playback position; any other status
                    // re-reads the operation availability, but only when it differs from the previous
                    // one.
                    if (stat != PlayStatus.kReadingWriting) {
                        if (prev != stat) {
                            device.requestOperationAvailability();
                        }
                    }
                    else {
                        device.getPlaybackState().clearTimes();
                    }
                    // kReadingWriting also reaches this check, so it gets both clearTimes and
                    // clearElapsedTime.
                    if (!stat.isPlaybackActive()) {
                        device.getPlaybackState().clearElapsedTime();
                    }
                    device.notifyUpdate(PlayerDevice.UpdateType.PLAYBACK_STATUS);
                }
                return true;
            }
        }
        return false;
    }


}
