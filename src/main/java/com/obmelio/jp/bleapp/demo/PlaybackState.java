/*
 * Holds the player's last-known playback, track, audio format, volume, battery, keyboard, alert
 * and screen values, filled by the notification handlers and read through public getters. Every
 * field starts null, meaning nothing has arrived yet, and each getter swaps null for a default
 * such as unknownValue, an empty string or a neutral enum constant. Every set method ignores null
 * and returns true only when the new value differs from the stored one, which lets the handlers
 * notify just on change. The title, artist, album, track number and count, source and format
 * getters also hide their values while isActive is false, without clearing them.
 */
package com.obmelio.jp.bleapp.demo;

public class PlaybackState {
	/**
	 * Returned by the Integer getters when a value is null. For the track number, track count and
	 * source type, a value is also treated as missing while playback is inactive.
	 */
	public static int unknownValue = -1;

	/**
	 * Fallback returned by getVolumeRange while no range has been received. isVolumeRangeValid is
	 * false for it because its step is 0.
	 */
	private static VolumeRangeParser.Range defaultVolumeRange = new VolumeRangeParser.Range(0, 0, 0);

	public enum MqaType {
		NONE, OTHER, MQA_AUTHORIZED, MQA_STUDIO
	}

	public enum ScreenType {
		PLAYBACK, MENU
	}

	/**
	 * Null is never stored back by a setter, only by the clear methods and reset.
	 */
	private PlaybackStatusHandler.PlayStatus playState = null;
	private Integer availabilityFlags = null;
	private RepeatHandler.RepeatMode repeatMode = null;
	private ShuffleHandler.ShuffleMode shuffleMode = null;
	private Byte rating = null;
	private PlaybackSourceHandler.SourceType sourceType = null;

	private String title = null;
	private String artist = null;
	private String album = null;
	private Integer elapsedTime = null;
	private Integer trackLength = null;
	private Integer trackNumber = null;
	private Integer trackCount = null;

	private String inputFormat = null;
	private String outputFormat = null;
	private String inputSampleRate = null;
	private String outputSampleRate = null;
	private String inputBitDepth = null;
	private String outputBitDepth = null;
	/**
	 * Compared with Range.matches in setVolumeRange, so an equal range received again counts as no
	 * change.
	 */
	private VolumeRangeParser.Range volumeRange = null;

	private Integer volume = null;
	private Integer batteryLevel = null;
	private BatteryStatusHandler.BatteryState batteryState = null;
	/**
	 * May hold null kind or charset, since KeyboardHandler builds it from codes it could not map.
	 */
	private KeyboardHandler.KeyboardInput keyboardInput = null;
	private AlertHandler.AlertType alertType = null;
	private ScreenType screenType = null;

	PlaybackState() {
	}

	/**
	 * A null play state counts as inactive, matching the kPlayNone default of getPlayState; kStop
	 * is inactive too.
	 */
	private boolean isActive() {
		return playState != null && playState != PlaybackStatusHandler.PlayStatus.kPlayNone && playState != PlaybackStatusHandler.PlayStatus.kStop;
	}

	/**
	 * Passes the raw rating to ThumbsFlag.isSet, which is null until a rating has arrived.
	 */
	public boolean isThumbsUp() {
		return ThumbsStatusHandler.ThumbsFlag.kThumbsUp.isSet(rating);
	}

	public boolean isThumbsDown() {
		return ThumbsStatusHandler.ThumbsFlag.kThumbsDown.isSet(rating);
	}

	/**
	 * Before any rating arrives this returns 0, the same as a received zero rating.
	 */
	public Byte getRating() {
		return rating != null ? rating : 0;
	}

	/**
	 * Not gated by isActive, so the stored length is still reported after playback stops;
	 * ElapsedTimeHandler compares this result with unknownValue.
	 */
	public Integer getTrackLength() {
		return trackLength != null ? trackLength : unknownValue;
	}

	/**
	 * Returns an empty string both when no artist arrived and while inactive; the stored value
	 * survives and reappears once playback is active again.
	 */
	public String getArtist() {
		return artist != null && (isActive()) ? artist : "";
	}

	public String getAlbum() {
		return album != null && (isActive()) ? album : "";
	}

	/**
	 * Example: trackNumber 3 with play state kStop yields unknownValue (-1), not 3.
	 */
	public Integer getTrackNumber() {
		return trackNumber != null && (isActive()) ? trackNumber : unknownValue;
	}

	public Integer getTrackCount() {
		return trackCount != null && (isActive()) ? trackCount : unknownValue;
	}

	/**
	 * Matching is exact and case-sensitive: "MQA Studio" gives MQA_STUDIO and "MQA" gives
	 * MQA_AUTHORIZED, while "mqa" or any other string gives OTHER; a null format or an inactive
	 * state gives NONE.
	 */
	public MqaType getMqaType() {
		if (inputFormat != null && (isActive())) {
			if ("MQA Studio".compareTo(inputFormat) == 0) {
				return MqaType.MQA_STUDIO;
			} else if ("MQA".compareTo(inputFormat) == 0) {
				return MqaType.MQA_AUTHORIZED;
			} else {
				return MqaType.OTHER;
			}
		} else {
			return MqaType.NONE;
		}
	}

	/**
	 * The six format getters share the rule of getArtist: empty string when not received or
	 * inactive.
	 */
	public String getInputFormat() {
		return (inputFormat != null) && (isActive()) ? inputFormat : "";
	}

	public String getOutputFormat() {
		return (outputFormat != null) && (isActive()) ? outputFormat : "";
	}

	public String getInputSampleRate() {
		return (inputSampleRate != null) && (isActive()) ? inputSampleRate : "";
	}

	public String getOutputSampleRate() {
		return (outputSampleRate != null) && (isActive()) ? outputSampleRate : "";
	}

	public String getInputBitDepth() {
		return (inputBitDepth != null) && (isActive()) ? inputBitDepth : "";
	}

	public String getOutputBitDepth() {
		return (outputBitDepth != null) && (isActive()) ? outputBitDepth : "";
	}

	public boolean isVolumeRangeValid() {
		// All three conditions must hold. For example, step 1, max 10, min 1 is valid, while step 0
		// or max equal to min is not.
		return (volumeRange != null) && (volumeRange.getMax() > volumeRange.getMin()) && (volumeRange.getStep() != 0);
	}

	/**
	 * Never returns null; the fallback has every value 0, so isVolumeRangeValid tells whether the
	 * bounds can be used.
	 */
	public VolumeRangeParser.Range getVolumeRange() {
		return volumeRange != null ? volumeRange : defaultVolumeRange;
	}

	/**
	 * Not gated by isActive; -1 means no volume has arrived.
	 */
	public Integer getVolume() {
		return volume != null ? volume : unknownValue;
	}

	public Integer getBatteryLevel() {
		return batteryLevel != null ? batteryLevel : unknownValue;
	}

	/**
	 * Reports kDischarge until a status arrives, so a charging device reads as discharging before
	 * its first status notification.
	 */
	public BatteryStatusHandler.BatteryState getBatteryState() {
		return batteryState != null ? batteryState : BatteryStatusHandler.BatteryState.kDischarge;
	}

	/**
	 * The default is a new object on each call, so results are compared with matches rather than
	 * ==.
	 */
	public KeyboardHandler.KeyboardInput getKeyboardInput() {
		return keyboardInput != null ? keyboardInput : new KeyboardHandler.KeyboardInput(KeyboardHandler.KeyboardKind.kClose, KeyboardHandler.KeyboardCharset.kDefault);
	}

	public AlertHandler.AlertType getAlertType() {
		return alertType != null ? alertType : AlertHandler.AlertType.kNa;
	}

	/**
	 * Afterwards getAlertType reports kNa, and a repeat of the earlier alert code counts as a
	 * change again in setAlertType.
	 */
	public void clearAlert() {
		alertType = null;
	}

	public PlaybackState.ScreenType getScreenType() {
		return screenType != null ? screenType : PlaybackState.ScreenType.PLAYBACK;
	}

	/**
	 * Clears source, track count, both times, track info and format info, but keeps play state,
	 * availability, repeat, shuffle, rating, volume and its range, battery, keyboard, alert and
	 * screen values.
	 */
	void reset() {
		sourceType = null;
		trackCount = null;
		clearTimes();
		clearTrackInfo();
		clearFormatInfo();
	}

	/**
	 * A null range is ignored and the stored one kept.
	 */
	boolean setVolumeRange(VolumeRangeParser.Range newValue) {
		if (newValue != null) {
			if (volumeRange == null || !volumeRange.matches(newValue)) {
				volumeRange = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * This and the other enum setters compare by identity; a null argument never clears the field.
	 */
	public boolean setScreenType(ScreenType newValue) {
		if (newValue != null && this.screenType != newValue) {
			this.screenType = newValue;
			return true;
		}
		return false;
	}

	boolean setAlertType(AlertHandler.AlertType newValue) {
		if (newValue != null && this.alertType != newValue) {
			this.alertType = newValue;
			return true;
		}
		return false;
	}

	boolean setBatteryState(BatteryStatusHandler.BatteryState newValue) {
		if (newValue != null) {
			if (batteryState == null || batteryState != newValue) {
				batteryState = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * A new object with the same kind and charset returns false, and the object already stored is
	 * kept.
	 */
	boolean setKeyboardInput(KeyboardHandler.KeyboardInput newValue) {
		if (newValue != null) {
			if (keyboardInput == null || !keyboardInput.matches(newValue)) {
				keyboardInput = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setRepeatMode(RepeatHandler.RepeatMode newValue) {
		if (newValue != null && this.repeatMode != newValue) {
			this.repeatMode = newValue;
			return true;
		}
		return false;
	}

	boolean setShuffleMode(ShuffleHandler.ShuffleMode newValue) {
		if (newValue != null && this.shuffleMode != newValue) {
			this.shuffleMode = newValue;
			return true;
		}
		return false;
	}

	boolean setSourceType(PlaybackSourceHandler.SourceType newValue) {
		if (newValue != null && this.sourceType != newValue) {
			this.sourceType = newValue;
			return true;
		}
		return false;
	}

	/**
	 * Changing the play state can flip isActive and so show or hide the gated values without
	 * touching them.
	 */
	boolean setPlayState(PlaybackStatusHandler.PlayStatus newValue) {
		if (newValue != null && this.playState != newValue) {
			this.playState = newValue;
			return true;
		}
		return false;
	}

	/**
	 * Compared with equals because the field is a boxed Byte.
	 */
	boolean setRating(Byte newValue) {
		if (newValue != null) {
			if (rating == null || !this.rating.equals(newValue)) {
				this.rating = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setAvailabilityFlags(Integer newValue) {
		if (newValue != null) {
			if (availabilityFlags == null || !availabilityFlags.equals(newValue)) {
				this.availabilityFlags = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setTitle(String newValue) {
		if (newValue != null) {
			if (title == null || !title.equals(newValue)) {
				this.title = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Afterwards getTrackLength reports unknownValue, which holds back elapsed time updates in
	 * ElapsedTimeHandler until a length arrives again.
	 */
	void clearTimes() {
		elapsedTime = null;
		trackLength = null;
	}

	/**
	 * Returns false for a repeat of the stored time, so ElapsedTimeHandler sends no update for it.
	 */
	boolean setElapsedTime(Integer newValue) {
		if (newValue != null) {
			if (elapsedTime == null || !elapsedTime.equals(newValue)) {
				this.elapsedTime = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setArtist(String newValue) {
		if (newValue != null) {
			if (artist == null || !artist.equals(newValue)) {
				this.artist = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears only the elapsed time. The track length is cleared separately by clearTimes.
	 */
	void clearElapsedTime() {
		this.elapsedTime = null;
	}

	boolean setTrackLength(Integer newValue) {
		if (newValue != null) {
			if (trackLength == null || !trackLength.equals(newValue)) {
				this.trackLength = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setAlbum(String newValue) {
		if (newValue != null) {
			if (album == null || !album.equals(newValue)) {
				this.album = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves trackCount alone; reset clears that separately.
	 */
	void clearTrackInfo() {
		title = null;
		artist = null;
		album = null;
		trackNumber = null;
	}

	boolean setTrackNumber(Integer newValue) {
		if (newValue != null) {
			if (trackNumber == null || !trackNumber.equals(newValue)) {
				this.trackNumber = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setInputFormat(String newValue) {
		if (newValue != null) {
			if (inputFormat == null || !inputFormat.equals(newValue)) {
				this.inputFormat = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Afterwards hasFormatInfo is false and getMqaType reports NONE.
	 */
	void clearFormatInfo() {
		inputFormat = null;
		outputFormat = null;
		inputSampleRate = null;
		outputSampleRate = null;
		inputBitDepth = null;
		outputBitDepth = null;
	}

	boolean setTrackCount(Integer newValue) {
		if (newValue != null) {
			if (trackCount == null || !trackCount.equals(newValue)) {
				this.trackCount = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setOutputFormat(String newValue) {
		if (newValue != null) {
			if (outputFormat == null || !outputFormat.equals(newValue)) {
				this.outputFormat = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the raw fields and ignores isActive, so it can be true while getTitle returns an empty
	 * string.
	 */
	boolean hasTrackInfo() {
		// The track number is not required for this to be true.
		return title != null && artist != null && album != null;
	}

	boolean setVolume(Integer newValue) {
		if (newValue != null) {
			if (volume == null || !volume.equals(newValue)) {
				this.volume = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setInputSampleRate(String newValue) {
		if (newValue != null) {
			if (inputSampleRate == null || !inputSampleRate.equals(newValue)) {
				this.inputSampleRate = newValue;
				return true;
			}
		}
		return false;
	}

	/**
	 * All six strings must have arrived; like hasTrackInfo it ignores isActive.
	 */
	boolean hasFormatInfo() {
		return inputFormat != null && outputFormat != null && inputSampleRate != null && outputSampleRate != null && inputBitDepth != null && outputBitDepth != null;
	}

	boolean setBatteryLevel(Integer newValue) {
		if (newValue != null) {
			if (batteryLevel == null || !batteryLevel.equals(newValue)) {
				this.batteryLevel = newValue;
				return true;
			}
		}
		return false;
	}

	boolean setOutputSampleRate(String newValue) {
		if (newValue != null) {
			if (outputSampleRate == null || !outputSampleRate.equals(newValue)) {
				this.outputSampleRate = newValue;
				return true;
			}
		}
		return false;
	}

	public PlaybackStatusHandler.PlayStatus getPlayState() {
		return playState != null ? playState : PlaybackStatusHandler.PlayStatus.kPlayNone;
	}

	boolean setInputBitDepth(String newValue) {
		if (newValue != null) {
			if (inputBitDepth == null || !inputBitDepth.equals(newValue)) {
				this.inputBitDepth = newValue;
				return true;
			}
		}
		return false;
	}

	public RepeatHandler.RepeatMode getRepeatMode() {
		return repeatMode != null ? repeatMode : RepeatHandler.RepeatMode.kRepeatNone;
	}

	boolean setOutputBitDepth(String newValue) {
		if (newValue != null) {
			if (outputBitDepth == null || !outputBitDepth.equals(newValue)) {
				this.outputBitDepth = newValue;
				return true;
			}
		}
		return false;
	}

	public ShuffleHandler.ShuffleMode getShuffleMode() {
		return shuffleMode != null ? shuffleMode : ShuffleHandler.ShuffleMode.kShuffleNone;
	}

	/**
	 * kSourceNone covers both no source received and inactive playback.
	 */
	public PlaybackSourceHandler.SourceType getSourceType() {
		return sourceType != null && (isActive()) ? sourceType : PlaybackSourceHandler.SourceType.kSourceNone;
	}

	/**
	 * Each availability check tests one bit of the raw mask; with no mask received, isSet gets
	 * null and reports false.
	 */
	public boolean isPauseAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kPauseAvailable.isSet(availabilityFlags);
	}

	public boolean isPlayAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kPlayAvailable.isSet(availabilityFlags);
	}

	public boolean isPrevAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kPrevAvailable.isSet(availabilityFlags);
	}

	public boolean isNextAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kNextAvailable.isSet(availabilityFlags);
	}

	public boolean isFastForwardAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kFastForwardAvailable.isSet(availabilityFlags);
	}

	public boolean isFastReverseAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kFastReverseAvailable.isSet(availabilityFlags);
	}

	public boolean isTimeSeekAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kTimeSeekAvailable.isSet(availabilityFlags);
	}

	public boolean isRepeatAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kRepeatAvailable.isSet(availabilityFlags);
	}

	public boolean isShuffleAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kShuffleAvailable.isSet(availabilityFlags);
	}

	public boolean isThumbsUpAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kThumbsUpAvailable.isSet(availabilityFlags);
	}

	public boolean isThumbsDownAvailable() {
		return AvailabilityHandler.AvailabilityFlag.kThumbsDownAvailable.isSet(availabilityFlags);
	}

	/**
	 * Returns 0 rather than null, so the first old value AvailabilityHandler logs reads 0000.
	 */
	Integer getAvailabilityFlags() {
		return availabilityFlags != null ? availabilityFlags : 0;
	}

	public String getTitle() {
		return title != null && (isActive()) ? title : "";
	}

	/**
	 * Not gated by isActive.
	 */
	public Integer getElapsedTime() {
		return elapsedTime != null ? elapsedTime : unknownValue;
	}

	/**
	 * Increments the stored time and returns the new value. With no time stored, it returns 0
	 * and leaves the field null.
	 */
	public Integer nextElapsedTime() {
		// Example: a stored 41 becomes 42 and 42 is returned.
		return elapsedTime != null ? ++elapsedTime : 0;
	}
}
