package com.obmelio.jp.bleapp;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag a channel.
 */
public final class LogHelper {
    /**
     * Each channel's tag is this, a dot and the channel's name, e.g. "BleApp.Packet".
     */
    private static final String TAG = "BleApp";

    private LogHelper() {
    }

    /**
     * Writes under the bare tag, not under a channel's tag.
     */
    public static void d(String message) {
        Log.d(TAG, message);
    }

    /** One named channel of the log. */
    public static final class Channel {
        private final String tag;

        Channel(String tag) {
            this.tag = TAG + "." + tag;
        }

        /**
         * Logs at the same level as info: both write with Log.i.
         */
        public void log(String message) {
            Log.i(tag, message);
        }

        public void debug(String message) {
            Log.d(tag, message);
        }

        public void info(String message) {
            Log.i(tag, message);
        }

        public void warn(String message) {
            Log.w(tag, message);
        }
    }

    /** The app's general log, and the channels of the screens. */
    public static final class Logger {
        public static final Channel ACTIVITY = new Channel("Activity");
        public static final Channel VIEW = new Channel("View");
        private static final Channel APP = new Channel("App");

        public static void log(String message) {
            APP.log(message);
        }

        public static void debug(String message) {
            APP.debug(message);
        }
    }

    /** Packets sent to and received from the player. */
    public static final class PacketLog {
        /**
         * Shares the tag "BleApp.Packet" with LogHolder.packetLog, so both channels' lines appear
         * under one tag.
         */
        private static final Channel PACKET = new Channel("Packet");

        public static void log(String message) {
            PACKET.log(message);
        }
    }

    /** The connection state and packet channels. */
    public static final class LogHolder {
        public static final Channel stateLog = new Channel("State");
        public static final Channel packetLog = new Channel("Packet");
    }
}
