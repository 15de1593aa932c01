package com.obmelio.jp.bleapp.demo;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.obmelio.jp.bleapp.DeviceModel;
import com.obmelio.jp.bleapp.device.ActivationProtocol;
import com.obmelio.jp.bleapp.device.Characteristic;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.device.GattTransport;
import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.TaskTimers;

import java.util.List;

/**
 * Demonstration device implementation.
 */
public final class DemoDevice extends ActivationProtocol {

    /** Playback state. */
    private final PlaybackState state = new PlaybackState();

    /** Device information. */
    private final DeviceInfo deviceInfo = new DeviceInfo();

    /** Demo timer. */
    private TaskTimers timer =new TaskTimers(new Handler(), 1);

    /**
     * Construct a DemoDevice.
     */
    public DemoDevice() {
        deviceInfo.setSwRevision("0.00");
        deviceInfo.setModelNumber("DEMO");
        deviceInfo.setManufacturer("Example Audio Works");
        // Brand name depends on which model is current when the device is constructed; it is not
        // updated later.
        deviceInfo.setBrandName(DeviceModel.getModel() == DeviceModel.obmelio ? "ACME": "GLOBEX");
        state.setPlayState(PlaybackStatusHandler.PlayStatus.kPause);
        state.setRepeatMode(RepeatHandler.RepeatMode.kRepeatOff);
        state.setShuffleMode(ShuffleHandler.ShuffleMode.kShuffleOff);
        state.setSourceType(PlaybackSourceHandler.SourceType.kMusic);
        state.setPlayState(PlaybackStatusHandler.PlayStatus.kPause);
        // All twelve low availability bits set, so every operation, thumbs up and down included,
        // starts available.
        state.setAvailabilityFlags(0x0fff);
        state.setRating((byte) 0);
        // The number of tracks: next and previous wrap between 1 and 5.
        state.setTrackCount(5);
        // Cancels any ticker before the first track is loaded, so the demo starts paused at track
        // 1, second 0.
        stopElapsedTimer();
        loadTrack(1);
        // Volume range passed as (1, 60, 0): step 1, max 60, min 0; handleVolumeControl accepts
        // values from its min to its max.
        state.setVolumeRange(new VolumeRangeParser.Range(1, 60, 0));
        state.setVolume(0);
        state.setBatteryLevel(100);
        state.setBatteryState(BatteryStatusHandler.BatteryState.kDischarge);
        state.setKeyboardInput(
                new KeyboardHandler.KeyboardInput(
                        KeyboardHandler.KeyboardKind.kClose,
                        KeyboardHandler.KeyboardCharset.kNumber)
        );
        state.setAlertType(AlertHandler.AlertType.kNa);
    }

    /**
     * Build a response to a read of the battery level.
     * @return the characteristic
     */
    private Characteristic batteryLevelResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.BATTERY_LEVEL);
        // The battery level is encoded from the value stored by setBatteryLevel, 100 at
        // construction.
        rc.setValue(ByteUtils.byteToBytes(state.getBatteryLevel()));
        return rc;
    }

    /**
     * Build a response to a read of the battery status.
     * @return the characteristic
     */
    private Characteristic batteryStatusResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.BATTERY_STATUS);
        rc.setValue(state.getBatteryState().toBytes());
        return rc;
    }

    /**
     * Build a response to a read of the keyboard state.
     * @return the characteristic
     */
    private Characteristic keyboardInputResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.KEYBOARD_INPUT);
        rc.setValue(state.getKeyboardInput().toBytes());
        return rc;
    }

    /**
     * Build a response to a read of the alert state.
     * @return the characteristic
     */
    private Characteristic alertResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.ALERT);
        rc.setValue(state.getAlertType().toBytes());
        return rc;
    }

    /** Handle the play state. */
    private void handlePlay() {
        state.setPlayState(PlaybackStatusHandler.PlayStatus.kPlay);
        startElapsedTimer();
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);
        sendResponse(playbackSourceResponse(), BluetoothGatt.GATT_SUCCESS);
        sendResponse(elapsedTimeResponse(), BluetoothGatt.GATT_SUCCESS);
        // Thumbs status is sent only when at least one thumbs operation is available.
        if (state.isThumbsDownAvailable() || state.isThumbsUpAvailable()) {
            sendResponse(thumbsStatusResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** Handle the pause state. */
    private void handlePause() {
        state.setPlayState(PlaybackStatusHandler.PlayStatus.kPause);
        stopElapsedTimer();
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);
    }

    /** Handle the stop state. */
    private void handleStop() {
        state.setPlayState(PlaybackStatusHandler.PlayStatus.kStop);
        stopElapsedTimer();
        // Stop clears the current track, unlike pause, which keeps the position.
        clearTrack();
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);
    }

    /** Handle the previous command. */
    private void handlePrevious() {
        // The track changes before any status is sent, so the source and elapsed-time responses
        // below describe the new track at second 0.
        rewindTrack();

        // Reports a transitional status before the play status so the peer sees a track change
        // even though the player was already playing.
        state.setPlayState(PlaybackStatusHandler.PlayStatus.kReadingWriting);
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);

        state.setPlayState(PlaybackStatusHandler.PlayStatus.kPlay);
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);
        sendResponse(playbackSourceResponse(), BluetoothGatt.GATT_SUCCESS);
        sendResponse(elapsedTimeResponse(), BluetoothGatt.GATT_SUCCESS);
        if (state.isThumbsDownAvailable() || state.isThumbsUpAvailable()) {
            sendResponse(thumbsStatusResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** Handle the next command. */
    private void handleNext() {
        advanceTrack();

        state.setPlayState(PlaybackStatusHandler.PlayStatus.kReadingWriting);
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);

        state.setPlayState(PlaybackStatusHandler.PlayStatus.kPlay);
        sendResponse(playbackStatusResponse(), BluetoothGatt.GATT_SUCCESS);
        sendResponse(playbackSourceResponse(), BluetoothGatt.GATT_SUCCESS);
        sendResponse(elapsedTimeResponse(), BluetoothGatt.GATT_SUCCESS);
        if (state.isThumbsDownAvailable() || state.isThumbsUpAvailable()) {
            sendResponse(thumbsStatusResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** Handle the thumbs up command. */
    private void handleThumbsUp() {
        if (state.isThumbsUpAvailable()) {
            // The flag is ORed into the rating, so a thumbs up never clears an earlier thumbs
            // down; a response goes out only when setRating reports a change.
            int value = state.getRating()
                    | ThumbsStatusHandler.ThumbsFlag.kThumbsUp.code();
            if (state.setRating((byte) value)) {
                sendResponse(thumbsStatusResponse(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /** Handle the thumbs down command. */
    private void handleThumbsDown() {
        // Ignored unless the availability flags allow thumbs down; the same holds for thumbs up.
        if (state.isThumbsDownAvailable()) {
            int value = state.getRating()
                    | ThumbsStatusHandler.ThumbsFlag.kThumbsDown.code();
            // A thumbs down that changes the rating also skips to the next track, and loadTrack
            // there resets the rating to 0.
            if (state.setRating((byte) value)) {
                handleNext();
            }
        }
    }

    /**
     * Advance to the next track.
     * @return true on wrap to the beginning
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean advanceTrack() {
        boolean rc;

        synchronized (state) {
            int trackCount = state.getTrackCount();
            int number = state.getTrackNumber();
            // With 5 tracks (the count at construction), track 5 wraps to 1 and track 3 moves to 4.
            // After a stop the number is the unknown marker, and the next track is 1.
            if (number == trackCount || number < 1) {
                rc = true;
                number = 1;
            } else {
                rc = false;
                number++;
            }
            loadTrack(number);
        }

        return rc;
    }

    /**
     * Rewind to the previous track.
     * @return true on wrap to the end
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean rewindTrack() {
        boolean rc;

        synchronized (state) {
            int trackCount = state.getTrackCount();
            int number = state.getTrackNumber();
            // Mirror of advanceTrack: track 1 wraps to the last track (5 with the constructed
            // count), the unknown marker after a stop goes to track 1, any other number steps
            // down by one.
            if (number == 1) {
                rc = true;
                number = trackCount;
            } else if (number < 1) {
                rc = false;
                number = 1;
            } else {
                rc = false;
                number--;
            }
            loadTrack(number);
        }

        return rc;
    }

    /** Start the elapsed time update. */
    private void startElapsedTimer() {
        // Only one repeating task in slot 0 may exist; without this check, each play command or
        // reconnect would add another ticker and time would advance several seconds per second.
        if (!timer.isRunning(0)) {
            // First tick one second after start, then every second.
            timer.scheduleRepeating(0, 1000, 1000, new Runnable() {
                @Override
                public void run() {
                    // Locked on state so the tick cannot interleave with a track change or seek;
                    // advanceTrack and loadTrack take the same monitor again, which Java allows
                    // because the lock is reentrant.
                    synchronized (state) {
                        // A track is 300 seconds long (from loadTrack), so it ends after the tick
                        // that would make the elapsed time 301.
                        int length = state.getTrackLength();
                        int elapsed = state.getElapsedTime() + 1;
                        if (elapsed > length) {
                            // Past the last second the timer loads the next track instead of
                            // counting further, so elapsed time restarts at 0 and the new source
                            // is announced rather than a time update.
                            advanceTrack();
                            sendResponse(playbackSourceResponse(), BluetoothGatt.GATT_SUCCESS);
                        } else {
                            state.setElapsedTime(elapsed);
                            sendResponse(elapsedTimeResponse(), BluetoothGatt.GATT_SUCCESS);
                        }
                    }
                }
            });
        }
    }

    /** Stop the elapsed time update. */
    private void stopElapsedTimer() {
        // Cancels every slot, not just slot 0, so pause, stop and start all leave no ticker
        // running.
        timer.cancelAll();
    }

    /** Cycle the repeat mode. */
    private void cycleRepeat() {
        RepeatHandler.RepeatMode next = state.getRepeatMode();
        // Cycles off, one, all, off; any other mode is written back unchanged, and setRepeatMode
        // then reports no change, so nothing is sent.
        switch (next) {
            case kRepeatOff:
                next = RepeatHandler.RepeatMode.kRepeatOne;
                break;

            case kRepeatOne:
                next = RepeatHandler.RepeatMode.kRepeatAll;
                break;

            case kRepeatAll:
                next = RepeatHandler.RepeatMode.kRepeatOff;
                break;

            default:
                break;
        }

        if (state.setRepeatMode(next)) {
            sendResponse(repeatResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** Cycle the shuffle mode. */
    private void cycleShuffle() {
        ShuffleHandler.ShuffleMode next = state.getShuffleMode();
        // Toggles between off and all; other modes stay as they are and produce no response.
        switch (next) {
            case kShuffleOff:
                next = ShuffleHandler.ShuffleMode.kShuffleAll;
                break;

            case kShuffleAll:
                next = ShuffleHandler.ShuffleMode.kShuffleOff;
                break;

            default:
                break;
        }

        if (state.setShuffleMode(next)) {
            sendResponse(shuffleResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Load (create) a new track.
     * @param number track number
     */
    private void loadTrack(int number) {
        synchronized (state) {
            // The title is derived from the number with two digits, e.g. track 3 gives "Track-03".
            state.setTitle(String.format("Track-%02d", number));
            state.setAlbum("Album");
            state.setArtist("Artist");
            // A new track always starts at second 0, 300 seconds long and unrated; the track
            // number is kept for advanceTrack and rewindTrack to read back.
            state.setElapsedTime(0);
            state.setTrackLength(300);
            state.setRating((byte) 0);
            state.setTrackNumber(number);
            state.setInputFormat("MP3");
            state.setOutputFormat("PCM");
            state.setInputSampleRate("44.1kHz");
            state.setOutputSampleRate("44.1kHz");
            state.setInputBitDepth("16bit");
            state.setOutputBitDepth("16bit");
        }
    }

    /** Clear the current track information. */
    private void clearTrack() {
        synchronized (state) {
            state.setTitle("");
            // Clears the track fields to the unknown marker and empty strings; afterwards
            // getTrackNumber is unknown, and next, previous or the play ticker load track 1.
            state.setElapsedTime(PlaybackState.unknownValue);
            state.setTrackLength(PlaybackState.unknownValue);
            state.setRating((byte) 0);
            state.setArtist("");
            state.setAlbum("");
            state.setTrackNumber(PlaybackState.unknownValue);
            state.setInputFormat("");
            state.setOutputFormat("");
            state.setInputSampleRate("");
            state.setOutputSampleRate("");
            state.setInputBitDepth("");
            state.setOutputBitDepth("");
        }
    }

    /**
     * Build a manufacturer response.
     * @return the characteristic
     */
    private Characteristic manufacturerResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.DEVICEINFO_MANUFACTURER);
        rc.setValue(ByteUtils.stringToBytes(deviceInfo.getManufacturer()));
        return rc;
    }

    /**
     * Dispatch the read of a characteristic.
     * @param request the read request
     * @return true if the message was handled
     */
    private boolean dispatchRead(Characteristic request) {
        Characteristic rc;

        switch (request.getUuid()) {
            case PLAYBACK_ELASPED_TIME:
                rc = elapsedTimeResponse();
                break;

            case BATTERY_LEVEL:
                rc = batteryLevelResponse();
                break;

            case BATTERY_STATUS:
                rc = batteryStatusResponse();
                break;

            case KEYBOARD_INPUT:
                rc = keyboardInputResponse();
                break;

            case ALERT:
                rc = alertResponse();
                break;

            case PLAYBACK_STATUS:
                rc = playbackStatusResponse();
                break;

            case PLAYBACK_SOURCE:
                rc = playbackSourceResponse();
                break;

            case PLAYBACK_REPEAT:
                rc = repeatResponse();
                break;

            case PLAYBACK_SHUFLE:
                rc = shuffleResponse();
                break;

            case PLAYBACK_OPERATION_AVAILABILITY:
                rc = operationAvailabilityResponse();
                break;

            case PLAYBACK_TRACK_TITLE:
                rc = trackTitleResponse();
                break;

            case TRACKNINFO_TOTALTIME:
                rc = totalTimeResponse();
                break;

            case TRACKNINFO_ALBUM_TILTLE:
                rc = albumTitleResponse();
                break;

            case TRACKNINFO_ARTISTNAME:
                rc = artistNameResponse();
                break;

            case TRACKNINFO_INPUT_AUDIO_FORMAT:
                rc = inputAudioFormatResponse();
                break;

            case TRACKNINFO_OUTPUT_AUDIO_FORMAT:
                rc = outputAudioFormatResponse();
                break;

            case TRACKNINFO_INPUT_SAMPLING_FREQ:
                rc = inputSamplingFreqResponse();
                break;

            case TRACKNINFO_OUTPUT_SAMPLING_FREQ:
                rc = outputSamplingFreqResponse();
                break;

            case TRACKNINFO_INPUT_BIT_DEPTH:
                rc = inputBitDepthResponse();
                break;

            case TRACKNINFO_OUTPUT_BIT_DEPTH:
                rc = outputBitDepthResponse();
                break;

            case DEVICEINFO_MANUFACTURER:
                rc = manufacturerResponse();
                break;

            case DEVICEINFO_MODEL_NUMBER:
                rc = modelNumberResponse();
                break;

            case DEVICEINFO_SW_REV:
                rc = swRevResponse();
                break;

            case BRAND_NAME:
                rc = brandNameResponse();
                break;

            case VOLUME_RANGE:
                rc = volumeRangeResponse();
                break;

            case VOLUME_CURRENT_STATUS:
                rc = volumeStatusResponse();
                break;

            default:
                rc = null;
                break;
        }

        // Every read gets a reply: a built response with GATT_SUCCESS, or the request echoed back
        // with GATT_FAILURE for characteristics this device does not serve.
        if (rc != null) {
            sendResponse(rc, BluetoothGatt.GATT_SUCCESS);
        } else {
            sendResponse(request, BluetoothGatt.GATT_FAILURE);
        }

        // Always true, so reads never fall back to another handler.
        return true;
    }

    /**
     * Build a model number response.
     * @return the characteristic
     */
    private Characteristic modelNumberResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.DEVICEINFO_MODEL_NUMBER);
        rc.setValue(ByteUtils.stringToBytes(deviceInfo.getModelNumber()));
        return rc;
    }

    /**
     * Dispatch the write of a characteristic.
     * @param request the write request
     * @return true if the message was handled
     */
    private boolean dispatchWrite(Characteristic request) {
        switch (request.getUuid()) {
            case PLAYBACK_OPERATION:
                handlePlaybackOperation(request);
                break;

            case PLAYBACK_SEEK:
                handleSeek(request);
                break;

            case VOLUME_CONTROL:
                handleVolumeControl(request);
                break;

            case KEYBOARD_INPUT_TEXT:
                handleKeyboardText(request);
                break;

            default:
                break;
        }

        // Every write is acknowledged with GATT_SUCCESS, including unknown characteristics and
        // payloads that were ignored.
        acknowledgeWrite(request, BluetoothGatt.GATT_SUCCESS);

        return true;
    }

    /**
     * Build a software version response.
     * @return the characteristic
     */
    private Characteristic swRevResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.DEVICEINFO_SW_REV);
        rc.setValue(ByteUtils.stringToBytes(deviceInfo.getSwRevision()));
        return rc;
    }

    /**
     * Handle a playback operation command.
     * @param request the command
     */
    private void handlePlaybackOperation(Characteristic request) {
        byte[] data = request.getValue();

        // An empty payload or an unknown operation code does nothing.
        if (data.length > 0) {
            PlayerDevice.PlaybackOperation op =
                    PlayerDevice.PlaybackOperation.fromCode(data[0]);

            if (op != null) {
                switch (op) {
                    case kPlay:
                        handlePlay();
                        break;

                    case kPause:
                        handlePause();
                        break;

                    case kStop:
                        handleStop();
                        break;

                    // Both previous codes act the same way.
                    case kPrev:
                    case kPrev2:
                        handlePrevious();
                        break;

                    case kNext:
                        handleNext();
                        break;

                    case kThumbsUp:
                        handleThumbsUp();
                        break;

                    case kThumbsDown:
                        handleThumbsDown();
                        break;

                    case kRepeat:
                        cycleRepeat();
                        break;

                    case kShuffle:
                        cycleShuffle();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Build a brand name response.
     * @return the characteristic
     */
    private Characteristic brandNameResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.BRAND_NAME);
        rc.setValue(ByteUtils.stringToBytes(deviceInfo.getBrandName()));
        return rc;
    }

    /**
     * Handle a seek command.
     * @param request the request
     */
    private void handleSeek(Characteristic request) {
        byte[] data = request.getValue();

        // Shorter payloads are ignored; at least four bytes are needed to decode the int.
        if (data.length >= 4) {
            int seconds = ByteUtils.bytesToInt(data);
            // The seek target is a second count that must lie within the track length (0 to 300
            // after loadTrack); a response goes out only when the position actually changes.
            if ((seconds >= 0) && (seconds <= state.getTrackLength())
                    && state.setElapsedTime(seconds)) {
                sendResponse(elapsedTimeResponse(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Build a playback state response.
     * @return the characteristic
     */
    private Characteristic playbackStatusResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_STATUS);
        rc.setValue(state.getPlayState().toBytes());
        return rc;
    }

    /**
     * Handle a volume control command.
     * @param request the request
     */
    private void handleVolumeControl(Characteristic request) {
        byte[] data = request.getValue();

        // An empty payload is ignored without any reply besides the ack sent by dispatchWrite.
        if (data.length > 0) {
            VolumeRangeParser.Range range = state.getVolumeRange();
            int volume = ByteUtils.unsignedByte(data);
            // The accepted volume runs from the range's min up to its max, both inclusive; with the
            // constructed range (1, 60, 0) that is 0 to 60.
            if ((volume >= range.getMin()) && (volume <= range.getMax())) {
                if (state.setVolume(volume)) {
                    sendResponse(volumeStatusResponse(), BluetoothGatt.GATT_SUCCESS);
                }
            }
        }
    }

    /**
     * Build a playback source response.
     * @return the characteristic
     */
    private Characteristic playbackSourceResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_SOURCE);
        rc.setValue(state.getSourceType().toBytes());
        return rc;
    }

    /**
     * Handle a keyboard text command.
     * @param request the request
     */
    private void handleKeyboardText(Characteristic request) {
        // Any keyboard text closes the keyboard and resets its charset to the default; the text
        // itself is not read.
        if (state.setKeyboardInput(
                new KeyboardHandler.KeyboardInput(
                        KeyboardHandler.KeyboardKind.kClose,
                        KeyboardHandler.KeyboardCharset.kDefault))) {
            sendResponse(keyboardInputResponse(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Build a operation availability response.
     * @return the characteristic
     */
    private Characteristic operationAvailabilityResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY);
        rc.setValue(ByteUtils.shortToBytes(state.getAvailabilityFlags()));
        return rc;
    }

    /**
     * Build a shuffle mode response.
     * @return the characteristic
     */
    private Characteristic shuffleResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_SHUFLE);
        rc.setValue(state.getShuffleMode().toBytes());
        return rc;
    }

    /**
     * Build a repeat mode response.
     * @return the characteristic
     */
    private Characteristic repeatResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_REPEAT);
        rc.setValue(state.getRepeatMode().toBytes());
        return rc;
    }

    /**
     * Build a track title response.
     * @return the characteristic
     */
    private Characteristic trackTitleResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_TRACK_TITLE);
        rc.setValue(ByteUtils.stringToBytes(state.getTitle()));
        return rc;
    }

    /**
     * Build a total time response.
     * @return the characteristic
     */
    private Characteristic totalTimeResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_TOTALTIME);
        // The total time characteristic is filled from getTrackLength, which holds the track
        // length (300 after loadTrack).
        rc.setValue(ByteUtils.intToBytes(state.getTrackLength()));
        return rc;
    }

    /**
     * Build an elapsed time response.
     * @return the characteristic
     */
    private Characteristic elapsedTimeResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_ELASPED_TIME);
        // The elapsed time characteristic is filled from getElapsedTime, which holds the seconds
        // played.
        rc.setValue(ByteUtils.intToBytes(state.getElapsedTime()));
        return rc;
    }

    /**
     * Build a thumbs status response.
     * @return the characteristic
     */
    private Characteristic thumbsStatusResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS);
        rc.setValue(ByteUtils.byteToBytes(state.getRating()));
        return rc;
    }

    /**
     * Build an album title response.
     * @return the characteristic
     */
    private Characteristic albumTitleResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_ALBUM_TILTLE);
        rc.setValue(ByteUtils.stringToBytes(state.getAlbum()));
        return rc;
    }

    /**
     * Build an artist name response.
     * @return the characteristic
     */
    private Characteristic artistNameResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_ARTISTNAME);
        rc.setValue(ByteUtils.stringToBytes(state.getArtist()));
        return rc;
    }

    /**
     * Build an input audio format response.
     * @return the characteristic
     */
    private Characteristic inputAudioFormatResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT);
        rc.setValue(ByteUtils.stringToBytes(state.getInputFormat()));
        return rc;
    }

    /**
     * Build an output audio format response.
     * @return the characteristic
     */
    private Characteristic outputAudioFormatResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT);
        rc.setValue(ByteUtils.stringToBytes(state.getOutputFormat()));
        return rc;
    }

    /**
     * Build an input sampling frequency response.
     * @return the characteristic
     */
    private Characteristic inputSamplingFreqResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ);
        rc.setValue(ByteUtils.stringToBytes(state.getInputSampleRate()));
        return rc;
    }

    /**
     * Build an output sampling frequency response.
     * @return the characteristic
     */
    private Characteristic outputSamplingFreqResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ);
        rc.setValue(ByteUtils.stringToBytes(state.getOutputSampleRate()));
        return rc;
    }

    /**
     * Build an input bit depth response.
     * @return the characteristic
     */
    private Characteristic inputBitDepthResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_INPUT_BIT_DEPTH);
        rc.setValue(ByteUtils.stringToBytes(state.getInputBitDepth()));
        return rc;
    }

    /**
     * Build an output bit depth response.
     * @return the characteristic
     */
    private Characteristic outputBitDepthResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH);
        rc.setValue(ByteUtils.stringToBytes(state.getOutputBitDepth()));
        return rc;
    }

    /**
     * Build a volume range response.
     * @return the characteristic
     */
    private Characteristic volumeRangeResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.VOLUME_RANGE);
        // The volume range is read back through getVolumeRange, the same range that
        // handleVolumeControl checks against.
        rc.setValue(state.getVolumeRange().toBytes());
        return rc;
    }

    /**
     * Build a volume status response.
     * @return the characteristic
     */
    private Characteristic volumeStatusResponse() {
        Characteristic rc = new Characteristic.MessageCommand(
                GattCharacteristicUuid.VOLUME_CURRENT_STATUS);
        rc.setValue(ByteUtils.byteToBytes(state.getVolume()));
        return rc;
    }

    @Override
    public void stop() {
        // Stopping discards any running ticker; playback state itself is kept.
        timer.cancelAll();
    }

    @Override
    public boolean connect(GattTransport.GattCallback callback) {
        boolean rc = super.connect(callback);
        // After a callback the base handled, the elapsed-time ticker is resumed if the state says
        // playing, so playback time keeps moving after the link comes back.
        if (rc) {
            if (state.getPlayState() == PlaybackStatusHandler.PlayStatus.kPlay) {
                startElapsedTimer();
            }
        }
        return rc;
    }

    @Override
    public boolean handleRead(Characteristic request) {
        return dispatchRead(request);
    }

    /**
     * Build an initial message.
     * @return the message list
     */
    @Override
    protected List<Characteristic> buildInitialMessages() {
        // The base list comes first and the demo characteristics are appended in this order.
        List<Characteristic> rc = super.buildInitialMessages();
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.DEVICEINFO_MANUFACTURER));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.DEVICEINFO_MODEL_NUMBER));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.DEVICEINFO_SW_REV));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.BRAND_NAME));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_STATUS));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_REPEAT));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_SHUFLE));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_SOURCE));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_OPERATION));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_TRACK_TITLE));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_ELASPED_TIME));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_SEEK));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_TOTALTIME));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_ALBUM_TILTLE));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_ARTISTNAME));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_CURRENT_TRACKNUM));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_TOTALTRACK));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_AUDIO_FORMAT));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_SAMPLING_FREQ));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_INPUT_BIT_DEPTH));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.TRACKNINFO_OUTPUT_BIT_DEPTH));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.VOLUME_RANGE));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.VOLUME_CURRENT_STATUS));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.VOLUME_CONTROL));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.BATTERY_LEVEL));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.BATTERY_STATUS));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.KEYBOARD_INPUT));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.KEYBOARD_INPUT_TEXT));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.ALERT));
        rc.add(new Characteristic.MessageCommand(
                GattCharacteristicUuid.USER_RESPONSE));
        return rc;
    }

    @Override
    public boolean handleNotification(Characteristic request) {
        // Notifications are always answered with GATT_SUCCESS and reported handled.
        acknowledgeNotification(request, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Override
    public boolean onWrite(Characteristic request) {
        // The base protocol gets the first chance at each write; only writes it declines reach the
        // demo handlers.
        boolean rc = super.onWrite(request);
        if (!rc) {
            rc = dispatchWrite(request);
        }

        return rc;
    }
}
