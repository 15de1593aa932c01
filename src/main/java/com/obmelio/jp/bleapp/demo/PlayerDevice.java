/*
 * Models a media player reached over Bluetooth LE. Each characteristic that carries data back is
 * mapped to a NotificationHandler, and onDataReceived routes every incoming value to its handler.
 * The handler writes into the shared DeviceInfo or PlaybackState and calls notifyUpdate to reach
 * registered listeners. Control methods write one-byte operation codes, seek positions, volume,
 * user responses and keyboard text. Activation takes two steps: onActivationChanged enables
 * notifications and issues reads, and onDataReceived ticks off awaited attributes and calls
 * activate while connected and none remain.
 */
package com.obmelio.jp.bleapp.demo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obmelio.jp.bleapp.LogHelper.Logger;
import com.obmelio.jp.bleapp.LogHelper.PacketLog;
import com.obmelio.jp.bleapp.device.ActivationProtocol;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerDevice extends BleDevice {
    /**
     * Listeners receive every notifyUpdate call in registration order, as kept by the util
     * ListenerList.
     */
    private final ListenerList listeners = new ListenerList();

    /**
     * Package-private so handlers in this package can write into it; getDeviceInfo hands out this
     * same instance.
     */
    final DeviceInfo deviceInfo = new DeviceInfo();

    /**
     * Shared by all handlers as the single store of playback, track, format and volume values.
     */
    final PlaybackState playbackState = new PlaybackState();

    /**
     * Only characteristics that carry data back have an entry. Write-only ones such as
     * PLAYBACK_OPERATION, PLAYBACK_SEEK, VOLUME_CONTROL, USER_RESPONSE and KEYBOARD_INPUT_TEXT do
     * not, so a value arriving on them is only logged as unregistered.
     */
    final Map<GattCharacteristicUuid, NotificationHandler> handlers = new HashMap<>();

    /**
     * Attributes read at activation whose first value must arrive before activate is called.
     */
    private final List<GattCharacteristicUuid> subscribedAttrs = new ArrayList<>();
    /**
     * Filled from subscribedAttrs at activation and drained by onDataReceived as each value is
     * parsed.
     */
    private final List<GattCharacteristicUuid> awaitingAttrs = new ArrayList<>();
    /**
     * Attributes read once at the end of activation; nothing waits for their replies.
     */
    private final List<GattCharacteristicUuid> refreshAttrs = new ArrayList<GattCharacteristicUuid>();


    public PlayerDevice(Context context, BluetoothDevice device, String name) {
        super(context, device, name);
        // Both constructors end in registerHandlers, so every instance starts with the same
        // handler table and the PLAYBACK screen type.
        registerHandlers();
    }

    public PlayerDevice(String name, String address) {
        super(ActivationProtocol.ProtocolType.DAP, name, address);
        registerHandlers();
    }

    private void registerHandlers() {
        playbackState.setScreenType(PlaybackState.ScreenType.PLAYBACK);

        handlers.put(GattCharacteristicUuid.DEVICEINFO_MANUFACTURER, new ManufacturerHandler(this));
        handlers.put(GattCharacteristicUuid.DEVICEINFO_MODEL_NUMBER, new ModelNumberHandler(this));
        handlers.put(GattCharacteristicUuid.DEVICEINFO_SW_REV, new SwRevisionHandler(this));
        handlers.put(GattCharacteristicUuid.BRAND_NAME, new BrandNameHandler(this));

        handlers.put(GattCharacteristicUuid.PLAYBACK_STATUS, new PlaybackStatusHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_REPEAT, new RepeatHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_SHUFLE, new ShuffleHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_SOURCE, new PlaybackSourceHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY, new AvailabilityHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_TRACK_TITLE, new TrackTitleHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_ELASPED_TIME, new ElapsedTimeHandler(this));
        handlers.put(GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS, new ThumbsStatusHandler(this));

        handlers.put(GattCharacteristicUuid.TRACKNINFO_TOTALTIME, new TotalTimeParser(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_ALBUM_TILTLE, new TrackAlbumHandler(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_ARTISTNAME, new TrackArtistHandler(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_CURRENT_TRACKNUM, new TrackNumParser(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_TOTALTRACK, new TotalTrackParser(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT, new InputAudioFormatHandler(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT, new OutputAudioFormatHandler(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ, new InputSamplingFreqParser(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ, new OutputSamplingFreqParser(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_INPUT_BIT_DEPTH, new InputBitDepthHandler(this));
        handlers.put(GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH, new OutputBitDepthParser(this));

        handlers.put(GattCharacteristicUuid.VOLUME_RANGE, new VolumeRangeParser(this));
        handlers.put(GattCharacteristicUuid.VOLUME_CURRENT_STATUS, new VolumeStatusParser(this));

        handlers.put(GattCharacteristicUuid.BATTERY_LEVEL, new BatteryLevelHandler(this));
        handlers.put(GattCharacteristicUuid.BATTERY_STATUS, new BatteryStatusHandler(this));
        handlers.put(GattCharacteristicUuid.KEYBOARD_INPUT, new KeyboardHandler(this));
        handlers.put(GattCharacteristicUuid.ALERT, new AlertHandler(this));

    }


    /**
     * Only queues the read; onActivationChanged issues every queued read as its last step.
     */
    private void scheduleRefresh(final GattCharacteristicUuid uuid) {
        refreshAttrs.add(uuid);
    }


    @Override
    protected GattCharacteristicUuid[] getRequiredCharacteristics() {
        // PLAYBACK_THUMBS_STATUS is not in this list; it is the only entry returned by
        // getOptionalCharacteristics.
        return new GattCharacteristicUuid[] {
                GattCharacteristicUuid.DEVICEINFO_MANUFACTURER,
                GattCharacteristicUuid.DEVICEINFO_MODEL_NUMBER,
                GattCharacteristicUuid.DEVICEINFO_SW_REV,
                GattCharacteristicUuid.BRAND_NAME,
                GattCharacteristicUuid.PLAYBACK_STATUS,
                GattCharacteristicUuid.PLAYBACK_REPEAT,
                GattCharacteristicUuid.PLAYBACK_SHUFLE,
                GattCharacteristicUuid.PLAYBACK_SOURCE,
                GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY,
                GattCharacteristicUuid.PLAYBACK_OPERATION,
                GattCharacteristicUuid.PLAYBACK_TRACK_TITLE,
                GattCharacteristicUuid.PLAYBACK_ELASPED_TIME,
                GattCharacteristicUuid.PLAYBACK_SEEK,
                GattCharacteristicUuid.TRACKNINFO_TOTALTIME,
                GattCharacteristicUuid.TRACKNINFO_ALBUM_TILTLE,
                GattCharacteristicUuid.TRACKNINFO_ARTISTNAME,
                GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT,
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT,
                GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ,
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ,
                GattCharacteristicUuid.TRACKNINFO_INPUT_BIT_DEPTH,
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH,
                GattCharacteristicUuid.VOLUME_RANGE,
                GattCharacteristicUuid.VOLUME_CURRENT_STATUS,
                GattCharacteristicUuid.VOLUME_CONTROL,
                GattCharacteristicUuid.BATTERY_LEVEL,
                GattCharacteristicUuid.BATTERY_STATUS,
                GattCharacteristicUuid.ALERT,
                GattCharacteristicUuid.USER_RESPONSE,
                GattCharacteristicUuid.KEYBOARD_INPUT,
                GattCharacteristicUuid.KEYBOARD_INPUT_TEXT
        };
    }

    @Override
    protected GattCharacteristicUuid[] getOptionalCharacteristics() {
        return new GattCharacteristicUuid[] {
                GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS
        };
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean requestOperationAvailability() {
        // Returns only whether the read was issued; the value arrives later through onDataReceived
        // and the AvailabilityHandler.
        return readCharacteristic(GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY);
    }

    public boolean requestTrackTitle() {
        return readCharacteristic(GattCharacteristicUuid.PLAYBACK_TRACK_TITLE);
    }

    public boolean requestTotalTime() {
        return readCharacteristic(GattCharacteristicUuid.TRACKNINFO_TOTALTIME);
    }

    /**
     * Issues six reads in a fixed order and returns false at the first one that fails to start.
     * Reads already issued are not withdrawn, so part of the format set may still arrive and
     * update the state.
     */
    public boolean requestAudioFormats() {
        if (!readCharacteristic(GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT)) {
            return false;
        }

        if (!readCharacteristic(GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT)) {
            return false;
        }

        if (!readCharacteristic(GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ)) {
            return false;
        }

        if (!readCharacteristic(GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ)) {
            return false;
        }

        if (!readCharacteristic(GattCharacteristicUuid.TRACKNINFO_INPUT_BIT_DEPTH)) {
            return false;
        }

        if (!readCharacteristic(GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH)) {
            return false;
        }
        return true;

    }


    public boolean requestAlbumTitle() {
        return readCharacteristic(GattCharacteristicUuid.TRACKNINFO_ALBUM_TILTLE);
    }

    public boolean requestArtistName() {
        return readCharacteristic(GattCharacteristicUuid.TRACKNINFO_ARTISTNAME);
    }

    /**
     * Codes written to PLAYBACK_OPERATION as a single byte; BY_CODE maps a byte back to its
     * constant.
     */
    protected enum PlaybackOperation {
        kPlay((byte) 0x01),
        kPause((byte) 0x02),
        kStop((byte) 0x03),
        kPrev((byte) 0x04),
        kNext((byte) 0x05),
        kFastForward((byte) 0x06),
        kFastReverse((byte) 0x07),
        kRepeat((byte) 0x08),
        kShuffle((byte) 0x09),
        kThumbsUp((byte) 0x0A),
        kThumbsDown((byte) 0x0B),
        kPrev2((byte)0x0C);

        private final byte code;
        private static final Map<Byte, PlaybackOperation> BY_CODE = new HashMap<>();

        static {
            // The static block runs after all constants exist, so every code is in BY_CODE before
            // fromCode can be called.
            for (PlaybackOperation value : values()) {
                PlaybackOperation.BY_CODE.put(value.code, value);
            }
        }

        public static PlaybackOperation fromCode(byte code) {
            // A plain HashMap lookup, so a code with no constant, such as 0x0D, yields null.
            return BY_CODE.get(code);
        }

        PlaybackOperation(byte code) {
            this.code = code;
        }

        public byte[] toBytes() {
            return ByteUtils.byteToBytes(code);
        }
    }

    /**
     * Each playback command only writes its code and returns the write result; local state is not
     * changed here.
     */
    public boolean play() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPlay.toBytes());
    }

    public boolean pause() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPause.toBytes());
    }

    public boolean stop() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kStop.toBytes());
    }

    /**
     * restartTrack sends kPrev (0x04), and previousTrack sends kPrev2 (0x0C).
     */
    public boolean restartTrack() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPrev.toBytes());
    }

    public boolean previousTrack() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPrev2.toBytes());
    }

    public boolean next() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kNext.toBytes());
    }

    public boolean fastForward() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kFastForward.toBytes());
    }

    public boolean fastReverse() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kFastReverse.toBytes());
    }

    public boolean repeat() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kRepeat.toBytes());
    }

    public boolean shuffle() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kShuffle.toBytes());
    }

    public boolean thumbsUp() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kThumbsUp.toBytes());
    }

    public boolean thumbsDown() {
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kThumbsDown.toBytes());
    }

    /**
     * Steps the last reported volume up by one, but only when the range is known, the volume is
     * not unknownValue and it is below max. It returns the stepped value even if the write fails.
     * With range 0..30, volume 12 writes 13 and returns 13, while volume 30 returns 30 without
     * writing.
     */
    public int volumeUp() {
        int volume = playbackState.getVolume();

         if (playbackState.isVolumeRangeValid()) {
             if ((volume != PlaybackState.unknownValue)
                     && (volume < playbackState.getVolumeRange().getMax())) {
                 volume++;
                 setVolume(volume);
             }
         }
        return volume;
    }

    /**
     * Mirror of volumeUp bounded by min: with min 0, volume 0 is returned unwritten, and
     * unknownValue is always returned unchanged.
     */
    public int volumeDown() {
        int volume = playbackState.getVolume();

        if (playbackState.isVolumeRangeValid()) {
            // The volume goes down by one while it is above the range's minimum.
            if ((volume != PlaybackState.unknownValue)
                    && (volume > playbackState.getVolumeRange().getMin())) {
                volume--;
                setVolume(volume);
            }
        }
        return volume;
    }


    /**
     * Issues three reads and ignores their results; values come back through the track handlers.
     */
    public void requestTrackInfo() {
        requestTrackTitle();
        requestAlbumTitle();
        requestArtistName();
    }

    public void requestFormats() {
        requestAudioFormats();
    }


    /**
     * Handlers call this after a setter reports a change; listeners run on the calling thread
     * before it returns.
     */
    void notifyUpdate(UpdateType type) {
        listeners.dispatch(this, type);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells listeners which part of the state changed; several characteristics share one type, as
     * all the format parsers report UPDATE_FORMATS.
     */
    public enum UpdateType {
        PLAYBACK_STATUS,
        PLAYBACK_REPEAT,
        PLAYBACK_SHUFFLE,
        PLAYBACK_SOURCE,
        PLAYBACK_OPERATION_AVAILABILITY,
        PLAYBACK_ELAPSED_TIME,
        PLAYBACK_THUMBS_STATUS,
        UPDATE_TRACKINFOS,
        UPDATE_FORMATS,
        TRACKNINFO_TOTALTIME,
        TRACKNINFO_TOTALTRACK,
        TRACKNINFO_CURRENT_TRACKNUM,
        VOLUME_RANGE,
        VOLUME_CURRENT_STATUS,
        KEYBOAD_INPUT,
        BATTERY_LEVEL,
        ALERT,
        DEVICE_INFO
    }

    @Override
    protected void onDataReceived(GattCharacteristicUuid uuid, byte[] data) {
        NotificationHandler handler = handlers.get(uuid);

        if (handler != null) {
            // A false parse counts as a protocol error: it is logged, and the connection is
            // dropped if it is established.
            boolean parsed = handler.parse(data);
            if (!parsed) {
                PacketLog.log("rcv parse ERR");
                if (getState() == ConnectionState.CONNECTED) {
                    disconnect();
                }
            }
            else {
                // A value counts toward activation only while CONNECTED. awaitingAttrs is filled
                // only in onActivationChanged(true), so while it is empty, any successful parse in
                // this state calls activate.
                if (getState() == ConnectionState.CONNECTED) {
                    if (awaitingAttrs.contains(uuid)) {
                        awaitingAttrs.remove(uuid);
                    }
                    // All initially read attributes have arrived
                    if (awaitingAttrs.size() == 0) {
                        activate();
                    }
                    // The attributes still missing are logged after every parsed value.
                    for (GattCharacteristicUuid attr : awaitingAttrs) {
                        Logger.log("      not rcv = " + attr);
                    }
                }
            }
        }
        else {
            PacketLog.log("rcv no_regist ERR:");
        }
    }

    /**
     * Sends one length byte followed by the bytes from String.getBytes(), which uses the platform
     * default charset; "ok" becomes {2, 'o', 'k'}.
     */
    public boolean sendKeyboardText(String text) {
        byte[] data = text.getBytes();
        byte[] buffer = new byte[data.length + 1];

        // Length-prefixed payload
        buffer[0] = (byte)data.length;
        for (int i = 0; i < data.length; i++) {
            buffer[i + 1] = data[i];
        }

        return writeWithoutResponse(GattCharacteristicUuid.KEYBOARD_INPUT_TEXT, buffer);
    }

    @Override
    protected void onActivationChanged(boolean on) {
        // All three lists are rebuilt on every activation change, so switching off leaves nothing
        // awaited and nothing queued.
        subscribedAttrs.clear();
        awaitingAttrs.clear();
        refreshAttrs.clear();

        // These six notification toggles run before the activation reads; the other nine run after
        // them, just before the refresh reads.
        notifyCharacteristic(GattCharacteristicUuid.PLAYBACK_STATUS, on);
        notifyCharacteristic(GattCharacteristicUuid.PLAYBACK_REPEAT, on);
        notifyCharacteristic(GattCharacteristicUuid.PLAYBACK_SHUFLE, on);
        notifyCharacteristic(GattCharacteristicUuid.PLAYBACK_SOURCE, on);
        notifyCharacteristic(GattCharacteristicUuid.VOLUME_RANGE, on);
        notifyCharacteristic(GattCharacteristicUuid.VOLUME_CURRENT_STATUS, on);

        if (on) {
            // DEVICEINFO_SW_REV is queued first, so it is the first refresh read issued.
            scheduleRefresh(GattCharacteristicUuid.DEVICEINFO_SW_REV);
            // subscribedAttrs holds all six characteristics toggled above, plus
            // PLAYBACK_OPERATION_AVAILABILITY, which is read but not notified.
            subscribedAttrs.add(GattCharacteristicUuid.PLAYBACK_STATUS);
            subscribedAttrs.add(GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY);
            subscribedAttrs.add(GattCharacteristicUuid.PLAYBACK_REPEAT);
            subscribedAttrs.add(GattCharacteristicUuid.PLAYBACK_SHUFLE);
            subscribedAttrs.add(GattCharacteristicUuid.PLAYBACK_SOURCE);
            subscribedAttrs.add(GattCharacteristicUuid.VOLUME_RANGE);
            subscribedAttrs.add(GattCharacteristicUuid.VOLUME_CURRENT_STATUS);
            scheduleRefresh(GattCharacteristicUuid.PLAYBACK_TRACK_TITLE);
            scheduleRefresh(GattCharacteristicUuid.PLAYBACK_ELASPED_TIME);
            scheduleRefresh(GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_TOTALTIME);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_ALBUM_TILTLE);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_ARTISTNAME);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_INPUT_BIT_DEPTH);
            scheduleRefresh(GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH);
            scheduleRefresh(GattCharacteristicUuid.KEYBOARD_INPUT);
            scheduleRefresh(GattCharacteristicUuid.ALERT);
            scheduleRefresh(GattCharacteristicUuid.BATTERY_LEVEL);
            scheduleRefresh(GattCharacteristicUuid.BATTERY_STATUS);

            // awaitingAttrs is filled completely before any read is issued. Each reply is then
            // matched against the full list, so it cannot drain to empty after the first reply.
            for (GattCharacteristicUuid attr : subscribedAttrs) {
                awaitingAttrs.add(attr);
            }
            for (GattCharacteristicUuid attr : subscribedAttrs) {
                readCharacteristic(attr);
            }

        }

        notifyCharacteristic(GattCharacteristicUuid.PLAYBACK_ELASPED_TIME, on);
        notifyCharacteristic(GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS, on);
        notifyCharacteristic(GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT, on);
        notifyCharacteristic(GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ, on);
        notifyCharacteristic(GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH, on);
        notifyCharacteristic(GattCharacteristicUuid.KEYBOARD_INPUT, on);
        notifyCharacteristic(GattCharacteristicUuid.ALERT, on);
        notifyCharacteristic(GattCharacteristicUuid.BATTERY_LEVEL, on);
        notifyCharacteristic(GattCharacteristicUuid.BATTERY_STATUS, on);


        // Refresh reads go out last and are not added to awaitingAttrs, so activation never waits
        // for them; their replies still pass through onDataReceived.
        if (on) {
            for (GattCharacteristicUuid attr : refreshAttrs) {
                readCharacteristic(attr);
            }
        }
    }


    public interface Listener {
        void onUpdate(PlayerDevice device, UpdateType type);
    }

    private class ListenerList extends com.obmelio.jp.bleapp.util.ListenerList<Listener> {
        /**
         * Iterates the listeners from the util ListenerList and calls each one synchronously with
         * this device and the update type.
         */
        public void dispatch(PlayerDevice device, UpdateType type) {
            for (Listener listener : getListeners()) {
                listener.onUpdate(device, type);
            }
        }
    }

    public boolean seekTo(final int seconds) {
        // The seconds value is encoded by ByteUtils.intToBytes and sent without a range check.
        return writeWithoutResponse(GattCharacteristicUuid.PLAYBACK_SEEK, ByteUtils.intToBytes(seconds));
    }

    public boolean sendUserResponse(boolean accept) {
        return writeWithoutResponse(GattCharacteristicUuid.USER_RESPONSE, ByteUtils.boolToBytes(accept));
    }


    /**
     * Writes only when volume lies between the stored min and max, inclusive. Returns false
     * without writing while the range is unknown.
     */
    public boolean setVolume(int volume) {
        if (playbackState.isVolumeRangeValid() && playbackState.getVolumeRange().getMax() >= volume
                && playbackState.getVolumeRange().getMin() <= volume) {
            // Volume is written with response, unlike the playback commands.
            return writeWithResponse(GattCharacteristicUuid.VOLUME_CONTROL, ByteUtils.byteToBytes(volume));
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
    }

}
