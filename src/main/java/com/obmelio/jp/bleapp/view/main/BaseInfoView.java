/*
 * Keeps a playback screen in step with a PlayerDevice and turns input on its controls into player
 * commands. Player updates arrive through playerListener, which routes each update type to a
 * narrow refresh such as the seek bars, the icons or the format badge. refreshAll redraws every
 * part when the view is attached. Three slots of one TaskTimers share the screen's timing: a 750
 * ms hold that turns prev/next into fast seeking, a 5 second lock that disables controls after a
 * command, and a repeating task that advances the elapsed time locally between player updates.
 * Listeners are added on attach; on detach they are removed and all timers are cancelled.
 */
package com.obmelio.jp.bleapp.view.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.LogHelper.Logger;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.demo.PlaybackSourceHandler;
import com.obmelio.jp.bleapp.demo.PlaybackState;
import com.obmelio.jp.bleapp.demo.PlaybackStatusHandler.PlayStatus;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.util.TaskTimers;
import com.obmelio.jp.bleapp.view.ViewHolder;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.jp.bleapp.view.widget.ScrollLabel;
import com.obmelio.jp.bleapp.view.widget.StepSlideBar;
import com.obmelio.jp.onkyodapcontroller.R;

/**
 * Base for playback screens: mirrors the PlayerDevice playback state into the widgets and sends
 * button input back to the player. Subclasses supply the layout, buildView and the
 * title/album/artist updates. createView must run before onViewAttached, because the timers and
 * widgets it creates are used by every update method.
 */
public abstract class BaseInfoView extends ViewHolder
{
    /**
     * Protected so subclasses read the same player; every update method reads getPlaybackState
     * afresh instead of caching it.
     */
    protected PlayerDevice player;

    /**
     * Set once a hold has turned into fast-forward or rewind, so that releasing the button calls
     * play instead of counting as a tap.
     */
    private boolean fastSeeking;
    /**
     * True from finger down until the hold timer fires or the finger lifts; its value at release
     * decides between a tap and a long press.
     */
    private boolean seekHeld;
    private TextView sourceLabel;
    private ImageView sourceImage;
    private ScrollLabel formatLabel;
    private View formatMqaContainer;
    private ImageView formatMqaDot;
    private TextView formatMqaLabel;
    private TextView currentTimeLabel;
    private TextView totalTimeLabel;
    private StepSlideBar seekBar;
    private StepSlideBar progressBar;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton thumbsDownButton;
    private ImageButton thumbsUpButton;
    /**
     * The three play-button drawables are loaded once in createView and swapped by updatePlayIcon.
     */
    private Drawable playIcon;
    private Drawable pauseIcon;
    private Drawable stopIcon;

    // Timer 0: long press on prev/next, 1: temporary control lock, 2: position polling
    private TaskTimers taskScheduler;

    /**
     * Only stores the player; the widgets and timers do not exist until createView runs.
     */
    public BaseInfoView(final Context context, final PlayerDevice player)
    {
        super(context);
        this.player = player;
    }
    private StepSlideBar.SlideBarListener seekBarListener = new StepSlideBar.SlideBarListener()
    {
        @Override
        public void onStopTracking()
        {
            // Polling stops before the seek so a tick cannot move the bar back to the locally
            // counted position; syncPositionFromTrack starts it again on the next elapsed-time
            // update in kPlay.
            BaseInfoView.this.stopPositionPolling();
            BaseInfoView.this.player.seekTo(BaseInfoView.this.seekBar.getUserValue());
        }

        @Override
        public void onValueChanged(final int value)
        {
            // While the user drags, only the current-time label follows the thumb; the player is
            // told nothing until tracking stops.
            BaseInfoView.this.currentTimeLabel.setText(BaseInfoView.this.formatTime(value));
        }

        @Override
        public void onStartTracking()
        {
        }
    };
    private View.OnClickListener playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // The lock starts before updateButtons so that call finds timer 1 running and disables
            // the play button at once, blocking repeat taps until the player reports availability
            // or the lock expires.
            BaseInfoView.this.lockControlsTemporarily();
            BaseInfoView.this.updateButtons();
            BaseInfoView.this.updateTitle();
            // In kPlay it pauses, or stops when pause is not offered. In any other state it plays
            // only if play is available, otherwise the tap does nothing.
            switch (BaseInfoView.this.player.getPlaybackState().getPlayState())
            {
                default:
                {
                    if (BaseInfoView.this.player.getPlaybackState().isPlayAvailable())
                    {
                        BaseInfoView.this.player.play();
                        break;
                    }
                    break;
                }
                case kPlay:
                {
                    if (BaseInfoView.this.player.getPlaybackState().isPauseAvailable())
                    {
                        BaseInfoView.this.player.pause();
                        break;
                    }
                    BaseInfoView.this.player.stop();
                    break;
                }
            }
        }
    };
    /**
     * Returning false leaves the event to the button's default handling.
     */
    private View.OnTouchListener prevTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent)
        {
            // DOWN arms the hold, UP treats the touch as a tap or as the end of a rewind, and
            // CANCEL resumes play after a rewind but never skips.
            switch (motionEvent.getAction())
            {
                default:
                {
                    return false;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    BaseInfoView.this.handleSeekRelease(false, true);
                    return false;
                }
                case MotionEvent.ACTION_UP:
                {
                    // The lock and the button refresh run before handleSeekRelease, so the next
                    // button that a rewind disabled is re-evaluated right away.
                    BaseInfoView.this.lockControlsTemporarily();
                    BaseInfoView.this.updateButtons();
                    BaseInfoView.this.handleSeekRelease(false, false);
                    return false;
                }
                case MotionEvent.ACTION_DOWN:
                {
                    BaseInfoView.this.startSeekHold(false);
                    return false;
                }
            }
        }
    };
    private View.OnTouchListener nextTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent)
        {
            // Same handling as prevTouchListener with forward set, so a tap skips to the next
            // track and a hold fast-forwards.
            switch (motionEvent.getAction())
            {
                default:
                {
                    return false;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    BaseInfoView.this.handleSeekRelease(true, true);
                    return false;
                }
                case MotionEvent.ACTION_UP:
                {
                    BaseInfoView.this.lockControlsTemporarily();
                    BaseInfoView.this.updateButtons();
                    BaseInfoView.this.handleSeekRelease(true, false);
                    return false;
                }
                case MotionEvent.ACTION_DOWN:
                {
                    BaseInfoView.this.startSeekHold(true);
                    return false;
                }
            }
        }
    };
    /**
     * Added in onViewAttached and removed in onViewDetached.
     */
    PlayerDevice.Listener playerListener = new PlayerDevice.Listener()
    {
        @Override
        public void onUpdate(final PlayerDevice playerDevice, final PlayerDevice.UpdateType updateType)
        {
            // Most update types refresh one part and return; only the elapsed-time and total-time
            // cases break out to the shared position refresh at the end.
            switch (updateType)
            {
                case PLAYBACK_STATUS:
                {
                    this.handleStatus();
                    return;
                }
                case PLAYBACK_SOURCE:
                {
                    BaseInfoView.this.updateSourceIcon();
                    return;
                }
                case PLAYBACK_OPERATION_AVAILABILITY:
                {
                    this.handleAvailability();
                    return;
                }
                case PLAYBACK_ELAPSED_TIME:
                {
                    // An unknown track length would blank the time label and stop polling, so the
                    // update is ignored.
                    if (BaseInfoView.this.player.getPlaybackState().getTrackLength() == PlaybackState.unknownValue) {
                        return;
                    }
                    break;
                }
                // A new total length redraws the bars at once, but the position refresh below also
                // needs a known elapsed time.
                case TRACKNINFO_TOTALTIME:
                {
                    BaseInfoView.this.updateSeekBars();
                    if (BaseInfoView.this.player.getPlaybackState().getElapsedTime() == PlaybackState.unknownValue) {
                        return;
                    }
                    break;
                }
                case PLAYBACK_REPEAT:
                {
                    BaseInfoView.this.updateRepeatIcon();
                    return;
                }
                case PLAYBACK_SHUFFLE:
                {
                    BaseInfoView.this.updateShuffleIcon();
                    return;
                }
                case PLAYBACK_THUMBS_STATUS:
                {
                    BaseInfoView.this.updateThumbIcons();
                    return;
                }
                case UPDATE_TRACKINFOS:
                {
                    BaseInfoView.this.updateTrackInfo();
                    return;
                }
                case UPDATE_FORMATS:
                {
                    BaseInfoView.this.updateFormatBadge();
                    return;
                }
                default:
                {
                    return;
                }
            }
            // Reached only from the elapsed-time and total-time cases; syncPositionFromTrack also
            // starts or stops polling by play state.
            BaseInfoView.this.updateCurrentTimeVisibility();
            BaseInfoView.this.syncPositionFromTrack();
            BaseInfoView.this.onPlaybackUpdated();
        }

        private void handleAvailability()
        {
            // Updates in kReadingWriting are ignored. Otherwise the control lock is cancelled
            // first, so updateButtons re-enables the controls at once instead of waiting out the 5
            // s timer.
            if (BaseInfoView.this.player.getPlaybackState().getPlayState() != PlayStatus.kReadingWriting)
            {
                BaseInfoView.this.taskScheduler.cancel(1);
                BaseInfoView.this.updatePlayIcon();
                BaseInfoView.this.updateShuffleIcon();
                BaseInfoView.this.updateRepeatIcon();
                BaseInfoView.this.updateButtons();
            }
        }

        private void handleStatus()
        {
            // In kReadingWriting only the buttons are refreshed. Otherwise, when playback is not
            // active, the bars, track text and format are redrawn, and any state other than kPlay
            // also stops polling and re-evaluates the current-time label.
            if (BaseInfoView.this.player.getPlaybackState().getPlayState() != PlayStatus.kReadingWriting)
            {
                if (!BaseInfoView.this.player.getPlaybackState().getPlayState().isPlaybackActive())
                {
                    BaseInfoView.this.updateSeekBars();
                    BaseInfoView.this.updateTrackInfo();
                    BaseInfoView.this.updateFormatBadge();
                }
                if (BaseInfoView.this.player.getPlaybackState().getPlayState() != PlayStatus.kPlay)
                {
                    BaseInfoView.this.onPlaybackUpdated();
                    BaseInfoView.this.stopPositionPolling();
                    BaseInfoView.this.updateCurrentTimeVisibility();
                }
            }
            else
            {
                BaseInfoView.this.updateButtons();
            }
        }
    };
    BleDevice.StateListener deviceListener = new BleDevice.StateListener()
    {
        @Override
        public void onStateChanged(final BleDevice bleDevice, final BleDevice.ConnectionState connectionState)
        {
            // Only DISCONNECTED acts: the subclass hook runs and polling stops so the local time
            // count does not keep running.
            if (connectionState != BleDevice.ConnectionState.ACTIVE && connectionState == BleDevice.ConnectionState.DISCONNECTED)
            {
                BaseInfoView.this.onDisconnected();
                BaseInfoView.this.stopPositionPolling();
            }
        }
    };

    /**
     * seekHeld still true means the finger lifted before the 750 ms hold fired, so the touch
     * counts as a tap.
     */
    private void handleSeekRelease(final boolean forward, final boolean cancelled)
    {
        // Cancelling timer 0 first means a hold that has not fired yet cannot start fast seeking
        // after the release.
        this.taskScheduler.cancel(0);
        if (this.seekHeld)
        {
            this.seekHeld = false;
            if (!cancelled)
            {
                if (forward)
                {
                    this.player.next();
                    return;
                }
                // Near the start of a track a tap goes to the previous track; later it restarts
                // the current one. With elapsed 3 it calls previousTrack; with elapsed 12 it calls
                // restartTrack.
                if (this.player.getPlaybackState().getElapsedTime() <= 5)
                {
                    this.player.previousTrack();
                    return;
                }
                this.player.restartTrack();
            }
        }
        else if (this.fastSeeking)
        {
            // a long press was active; resume normal playback
            this.player.play();
        }
    }

    /**
     * Negative input gives an empty label. Hours appear only when nonzero: 125 gives "02:05",
     * while 3725 gives hours 1 and remainder 125, so " 1:02:05", with the hour padded to width 2
     * by a space.
     */
    private String formatTime(int seconds)
    {
        if (seconds < 0)
        {
            return "";
        }
        final int hours = seconds / 3600;
        if (hours != 0)
        {
            seconds -= hours * 3600;
            return String.format("%2d:%02d:%02d", hours, seconds / 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    // Holding the button for 750 ms starts fast-forward or rewind
    private void startSeekHold(final boolean forward)
    {
        // Any pending hold is dropped so only one hold timer exists. seekHeld is set even when
        // fast seeking is unavailable; then no timer is scheduled and the release always counts as
        // a tap.
        this.taskScheduler.cancel(0);
        this.seekHeld = true;
        if ((forward && this.player.getPlaybackState().isFastForwardAvailable()) || (!forward && this.player.getPlaybackState().isFastReverseAvailable()))
        {
            this.fastSeeking = false;
            this.taskScheduler.scheduleOnce(0, 750, new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag check skips the action when the finger lifted in the meantime.
                    // Clearing seekHeld here makes the later release take the fastSeeking branch,
                    // and the opposite button stays disabled while seeking.
                    if (BaseInfoView.this.seekHeld)
                    {
                        BaseInfoView.this.seekHeld = false;
                        BaseInfoView.this.fastSeeking = true;
                        if (forward)
                        {
                            BaseInfoView.this.player.fastForward();
                            BaseInfoView.this.prevButton.setEnabled(false);
                            return;
                        }
                        BaseInfoView.this.player.fastReverse();
                        BaseInfoView.this.nextButton.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Redraws every part from the current state, as on attach, when no incremental update has been
     * handled yet. It ends with onPlaybackUpdated, so subclasses get the same final hook as after
     * position updates.
     */
    private void refreshAll()
    {
        this.updateButtons();
        this.updateSeekBars();
        this.updateCurrentTimeVisibility();
        this.updatePlayIcon();
        this.updateShuffleIcon();
        this.updateRepeatIcon();
        this.updateSourceIcon();
        this.updateTrackInfo();
        this.updateFormatBadge();
        this.onPlaybackUpdated();
    }

    private void updateButtons()
    {
        final PlaybackState state = this.player.getPlaybackState();
        // Every control is disabled when playback is not active or while the temporary lock (timer
        // 1) runs; the availability flags decide visibility and can only narrow enabling further.
        final boolean controlsEnabled = state.getPlayState().isPlaybackActive() && !this.taskScheduler.isRunning(1);
        this.playButton.setEnabled(controlsEnabled);
        // A kTunein source never shows prev/next, whatever the availability flags say.
        final boolean prevShown = state.getSourceType() != PlaybackSourceHandler.SourceType.kTunein && state.isPrevAvailable();
        int prevVisibility;
        if (prevShown)
        {
            // Invisible keeps the layout space, so the other buttons do not shift.
            prevVisibility = View.VISIBLE;
        }
        else
        {
            prevVisibility = View.INVISIBLE;
        }
        this.prevButton.setVisibility(prevVisibility);
        this.prevButton.setEnabled(prevShown && controlsEnabled);
        final boolean nextShown = state.getSourceType() != PlaybackSourceHandler.SourceType.kTunein && state.isNextAvailable();
        int nextVisibility;
        if (nextShown)
        {
            nextVisibility = View.VISIBLE;
        }
        else
        {
            nextVisibility = View.INVISIBLE;
        }
        this.nextButton.setVisibility(nextVisibility);
        this.nextButton.setEnabled(nextShown && controlsEnabled);
        int repeatVisibility;
        if (state.isRepeatAvailable())
        {
            repeatVisibility = View.VISIBLE;
        }
        else
        {
            repeatVisibility = View.INVISIBLE;
        }
        this.repeatButton.setVisibility(repeatVisibility);
        this.repeatButton.setEnabled(state.isRepeatAvailable() && controlsEnabled);
        int shuffleVisibility;
        if (state.isShuffleAvailable())
        {
            shuffleVisibility = View.VISIBLE;
        }
        else
        {
            shuffleVisibility = View.INVISIBLE;
        }
        this.shuffleButton.setVisibility(shuffleVisibility);
        this.shuffleButton.setEnabled(state.isShuffleAvailable() && controlsEnabled);
        // Thumb icons are refreshed here as well, so any button refresh also redraws their on/off
        // state.
        this.updateThumbIcons();
        int thumbsDownVisibility;
        if (state.isThumbsDownAvailable())
        {
            thumbsDownVisibility = View.VISIBLE;
        }
        else
        {
            thumbsDownVisibility = View.INVISIBLE;
        }
        this.thumbsDownButton.setVisibility(thumbsDownVisibility);
        this.thumbsDownButton.setEnabled(state.isThumbsDownAvailable() && controlsEnabled);
        int thumbsUpVisibility;
        if (state.isThumbsUpAvailable())
        {
            thumbsUpVisibility = View.VISIBLE;
        }
        else
        {
            thumbsUpVisibility = View.INVISIBLE;
        }
        this.thumbsUpButton.setVisibility(thumbsUpVisibility);
        this.thumbsUpButton.setEnabled(state.isThumbsUpAvailable() && controlsEnabled);
    }

    private void updateSeekBars()
    {
        final PlaybackState state = this.player.getPlaybackState();
        final Integer trackLength = state.getTrackLength();
        final Integer elapsedTime = state.getElapsedTime();
        // The bar maximum comes from getTrackLength. Zero or unknown means no usable length, so
        // both bars reset to 0.
        final boolean lengthShown = state.getPlayState().isPlaybackActive() && trackLength != PlaybackState.unknownValue && trackLength != 0;
        if (lengthShown)
        {
            // Both bars get the same range with step 1, so one value places them alike; with
            // length 240, elapsed 60 sits a quarter of the way along.
            this.seekBar.setRange(0, state.getTrackLength(), 1.0f);
            this.progressBar.setRange(0, state.getTrackLength(), 1.0f);
            if (elapsedTime != PlaybackState.unknownValue)
            {
                // The seek bar and its label are not moved while the user is dragging, so the
                // thumb stays where the user holds it; the progress bar always follows.
                if (!this.seekBar.isTracking())
                {
                    this.seekBar.setValue(elapsedTime);
                    this.currentTimeLabel.setText(this.formatTime(elapsedTime));
                }
                this.progressBar.setValue(elapsedTime);
            }
            this.totalTimeLabel.setText(this.formatTime(trackLength));
        }
        else
        {
            this.seekBar.setValue(0);
            this.progressBar.setValue(0);
        }
        // Any state other than kPlay stops polling here too, so the time of a paused track is not
        // advanced locally.
        if (state.getPlayState() != PlayStatus.kPlay)
        {
            this.stopPositionPolling();
        }
        this.totalTimeLabel.setVisibility(lengthShown ? View.VISIBLE : View.INVISIBLE);
        // Bar visibility depends only on a zero length. An unknown length still shows one bar,
        // reset to 0, and the seek bar is then disabled. The seek bar is shown when time seek is
        // available, the progress bar otherwise; with length 0 both are hidden.
        if (trackLength != 0)
        {
            this.seekBar.setVisibility(state.isTimeSeekAvailable() ? View.VISIBLE : View.INVISIBLE);
            this.seekBar.setEnabled(state.isTimeSeekAvailable() && lengthShown);
            this.progressBar.setVisibility(state.isTimeSeekAvailable() ? View.INVISIBLE : View.VISIBLE);
            this.progressBar.setEnabled(lengthShown);
            return;
        }
        this.seekBar.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the elapsed time only when playback is active, the length is known and nonzero, and
     * the elapsed time is known; syncPositionFromTrack applies the same test before writing the
     * value.
     */
    private void updateCurrentTimeVisibility()
    {
        final PlaybackState state = this.player.getPlaybackState();
        final Integer trackLength = state.getTrackLength();
        final Integer elapsedTime = state.getElapsedTime();
        final boolean visible = state.getPlayState().isPlaybackActive() && trackLength != PlaybackState.unknownValue && trackLength != 0 && elapsedTime != PlaybackState.unknownValue;
        this.currentTimeLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Copies the player's elapsed time into both bars and the label, then starts polling in kPlay
     * and stops it otherwise, so each elapsed update resets the local count to the player's value.
     */
    private void syncPositionFromTrack()
    {
        final PlaybackState state = this.player.getPlaybackState();
        final Integer trackLength = state.getTrackLength();
        final Integer elapsedTime = state.getElapsedTime();
        if (state.getPlayState().isPlaybackActive() && trackLength != PlaybackState.unknownValue && trackLength != 0 && elapsedTime != PlaybackState.unknownValue)
        {
            if (!this.seekBar.isTracking())
            {
                this.seekBar.setValue(elapsedTime);
                this.currentTimeLabel.setText(this.formatTime(elapsedTime));
            }
            this.progressBar.setValue(elapsedTime);
        }
        if (state.getPlayState() == PlayStatus.kPlay)
        {
            this.startPositionPolling();
            return;
        }
        this.stopPositionPolling();
    }

    private void startPositionPolling()
    {
        // Any running poll is cancelled first, so repeated elapsed updates never leave two
        // repeating tasks in slot 2.
        if (this.taskScheduler.isRunning(2))
        {
            this.taskScheduler.cancel(2);
        }
        this.taskScheduler.scheduleRepeating(2, 1000, 1000, new Runnable()
        {
            @Override
            public void run()
            {
                final PlaybackState state = BaseInfoView.this.player.getPlaybackState();
                final Integer trackLength = state.getTrackLength();
                // The task ends itself when playback stops, when the length is missing or zero, or
                // when the user is dragging; the next elapsed-time update in kPlay starts it
                // again.
                if (!state.getPlayState().isPlaybackActive() || trackLength == PlaybackState.unknownValue || trackLength == 0 || BaseInfoView.this.seekBar.isTracking())
                {
                    BaseInfoView.this.taskScheduler.cancel(2);
                    return;
                }
                int position;
                // nextElapsedTime supplies the next local position, clamped to the track length:
                // with length 240, a value of 241 shows as 240.
                final int nextPosition = position = state.nextElapsedTime();
                if (nextPosition > trackLength)
                {
                    position = trackLength;
                }
                BaseInfoView.this.seekBar.setValue(position);
                BaseInfoView.this.currentTimeLabel.setText(BaseInfoView.this.formatTime(position));
                BaseInfoView.this.progressBar.setValue(position);
            }
        });
    }

    private void stopPositionPolling()
    {
        this.taskScheduler.cancel(2);
    }

    private void updateShuffleIcon()
    {
        // Nothing changes when shuffle is unavailable, since updateButtons then hides the button;
        // modes not listed also keep the current icon.
        if (!this.player.getPlaybackState().isShuffleAvailable())
        {
            return;
        }
        switch (this.player.getPlaybackState().getShuffleMode())
        {
            default:
            {
                return;
            }
            case kShuffleNone:
            case kShuffleOff:
            {
                this.shuffleButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_shuffle_off));
                break;
            }
            case kShuffleAll:
            {
                this.shuffleButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_shuffle_on));
                break;
            }
        }
    }

    private void updateRepeatIcon()
    {
        // Same pattern as updateShuffleIcon: when repeat is unavailable, or for a mode not listed,
        // the icon is left as it is.
        if (!this.player.getPlaybackState().isRepeatAvailable())
        {
            return;
        }
        switch (this.player.getPlaybackState().getRepeatMode())
        {
            default:
            {
                return;
            }
            case kRepeatNone:
            case kRepeatOff:
            {
                this.repeatButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_repeat_off));
                break;
            }
            case kRepeatOne:
            {
                this.repeatButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_repeat_one));
                break;
            }
            case kRepeatAll:
            {
                this.repeatButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_repeat_all));
                break;
            }
        }
    }

    private void updateSourceIcon()
    {
        // The label is cleared on each call; only kMusic fills it, and it shows text instead of an
        // image.
        this.sourceLabel.setText("");
        switch (this.player.getPlaybackState().getSourceType())
        {
            case kMusic:
            {
                this.sourceLabel.setText(this.getContext().getResources().getText(R.string.playback_library));
                this.sourceImage.setImageDrawable(null);
                this.sourceImage.setVisibility(View.INVISIBLE);
                this.sourceLabel.setVisibility(View.VISIBLE);
                return;
            }
            case kTidal:
            {
                this.sourceImage.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_service_0x1b));
                this.sourceImage.setVisibility(View.VISIBLE);
                break;
            }
            case kDeezer:
            {
                this.sourceImage.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_service_0x12));
                this.sourceImage.setVisibility(View.VISIBLE);
                break;
            }
            // No break: unlisted sources clear the image and fall into the kPandora branch, which
            // only hides the image view, so kPandora keeps its old drawable while hidden.
            default:
            {
                this.sourceImage.setImageDrawable(null);
            }
            case kPandora:
            {
                this.sourceImage.setVisibility(View.INVISIBLE);
                break;
            }
            case kTunein:
            {
                this.sourceImage.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_service_0x0e));
                this.sourceImage.setVisibility(View.VISIBLE);
                break;
            }
            case kRadiko:
            {
                this.sourceImage.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_service_0x0c));
                this.sourceImage.setVisibility(View.VISIBLE);
                break;
            }
        }
        // Reached by every source except kMusic, which returns early.
        this.sourceLabel.setVisibility(View.INVISIBLE);
    }

    private void updateThumbIcons()
    {
        final PlaybackState state = this.player.getPlaybackState();
        // With no source, both icons are left as they were.
        if (state.getSourceType() == PlaybackSourceHandler.SourceType.kSourceNone)
        {
            return;
        }
        int upIcon;
        int downIcon;
        // kDeezer uses love/ban icons and every other source uses thumbs up/down; each starts from
        // its off icon and switches to on when its flag is set.
        if (state.getSourceType() == PlaybackSourceHandler.SourceType.kDeezer)
        {
            upIcon = R.drawable.pb_love_off;
            downIcon = R.drawable.pb_ban_off;
            if (state.isThumbsUp())
            {
                upIcon = R.drawable.pb_love_on;
            }
            if (state.isThumbsDown())
            {
                downIcon = R.drawable.pb_ban_on;
            }
        }
        else
        {
            upIcon = R.drawable.pb_thumbsup_off;
            downIcon = R.drawable.pb_thumbsdown_off;
            if (state.isThumbsUp())
            {
                upIcon = R.drawable.pb_thumbsup_on;
            }
            if (state.isThumbsDown())
            {
                downIcon = R.drawable.pb_thumbsdown_on;
            }
        }
        this.thumbsDownButton.setImageDrawable(this.getContext().getResources().getDrawable(downIcon));
        this.thumbsUpButton.setImageDrawable(this.getContext().getResources().getDrawable(upIcon));
    }

    private void updateTrackInfo()
    {
        this.updateTitle();
        this.updateAlbum();
        this.updateArtist();
    }

    /**
     * Only MQA_AUTHORIZED and MQA_STUDIO show the badge; every other type shows the plain format
     * text.
     */
    private void updateFormatBadge()
    {
        switch (this.player.getPlaybackState().getMqaType())
        {
            default:
            {
                this.updateFormatText();
                break;
            }
            case MQA_AUTHORIZED:
            case MQA_STUDIO:
            {
                this.showMqaBadge();
                break;
            }
        }
    }

    private void updateFormatText()
    {
        // Two groups joined by a slash: input format, sampling rate and bit depth; then output
        // format, sampling rate and bit depth.
        final String joinWithSpaces = ViewUtils.joinWithSpaces(this.player.getPlaybackState().getInputFormat(), this.player.getPlaybackState().getInputSampleRate(), this.player.getPlaybackState().getInputBitDepth());
        this.formatLabel.setText(ViewUtils.joinWithSlash(joinWithSpaces, ViewUtils.joinWithSpaces(this.player.getPlaybackState().getOutputFormat(), this.player.getPlaybackState().getOutputSampleRate(), this.player.getPlaybackState().getOutputBitDepth())));
        this.formatLabel.setVisibility(View.VISIBLE);
        this.formatMqaContainer.setVisibility(View.INVISIBLE);
    }

    private void showMqaBadge()
    {
        this.formatLabel.setText("");
        this.formatLabel.setVisibility(View.INVISIBLE);
        switch (this.player.getPlaybackState().getMqaType())
        {
            default:
            {
                this.formatMqaDot.setVisibility(View.INVISIBLE);
                break;
            }
            case MQA_AUTHORIZED:
            {
                this.formatMqaDot.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_mqa_valid));
                this.formatMqaDot.setVisibility(View.VISIBLE);
                break;
            }
            case MQA_STUDIO:
            {
                this.formatMqaDot.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.pb_mqa_studio));
                this.formatMqaDot.setVisibility(View.VISIBLE);
                break;
            }
        }
        // The badge text is the input sample rate alone, unlike the full format text.
        this.formatMqaLabel.setText(this.player.getPlaybackState().getInputSampleRate());
        this.formatMqaContainer.setVisibility(View.VISIBLE);
    }

    private void lockControlsTemporarily()
    {
        // Timer 1 runs for 5000 ms, and while it runs updateButtons keeps every control disabled.
        // On expiry the buttons are re-evaluated; handleAvailability cancels the lock earlier when
        // the player reports new availability.
        this.taskScheduler.scheduleOnce(1, 5000, new Runnable()
        {
            @Override
            public void run()
            {
                Logger.debug("CONTROL_DISABLE_TIMER_TIMEOUT");
                BaseInfoView.this.updateButtons();
            }
        });
    }

    @Override
    protected void onViewAttached(final View view)
    {
        // The listeners are added before refreshAll so an update that arrives right after the full
        // redraw is still handled. createView must already have run, because refreshAll touches
        // the widgets.
        super.onViewAttached(view);
        this.player.addStateListener(this.deviceListener);
        this.player.addListener(this.playerListener);
        this.refreshAll();
    }

    @Override
    protected void onViewDetached(final View view)
    {
        super.onViewDetached(view);
        // All three timers are cancelled before the listeners are removed, so no hold, lock or
        // poll task keeps running for a detached view.
        this.taskScheduler.cancelAll();
        if (this.player != null)
        {
            this.player.removeStateListener(this.deviceListener);
            this.player.removeListener(this.playerListener);
        }
        if (this.formatLabel != null)
        {
            // formatLabel is released and set to null, so createView has to run again before
            // format updates can work.
            this.formatLabel.release();
            this.formatLabel = null;
        }
    }

    @Override
    public View createView()
    {
        final View inflateView = this.inflateView(this.getLayoutId());
        // Three slots: 0 for the hold, 1 for the lock and 2 for polling. Handler() binds to the
        // looper of the thread that calls createView.
        this.taskScheduler = new TaskTimers(new Handler(), 3);
        this.sourceLabel = (TextView)inflateView.findViewById(R.id.source_label);
        this.sourceImage = (ImageView)inflateView.findViewById(R.id.source_image);
        this.formatLabel = (ScrollLabel)inflateView.findViewById(R.id.format_label);
        this.formatMqaContainer = inflateView.findViewById(R.id.format_mqa);
        this.formatMqaDot = (ImageView)inflateView.findViewById(R.id.format_mqa_dot);
        this.formatMqaLabel = (TextView)inflateView.findViewById(R.id.format_mqa_label);
        this.currentTimeLabel = (TextView)inflateView.findViewById(R.id.current_time_label);
        this.totalTimeLabel = (TextView)inflateView.findViewById(R.id.total_time_label);
        this.seekBar = (StepSlideBar)inflateView.findViewById(R.id.seek_bar);
        this.progressBar = (StepSlideBar)inflateView.findViewById(R.id.progress_bar);
        this.playButton = (ImageButton)inflateView.findViewById(R.id.play_button);
        this.prevButton = (ImageButton)inflateView.findViewById(R.id.prev_button);
        this.nextButton = (ImageButton)inflateView.findViewById(R.id.next_button);
        this.repeatButton = (ImageButton)inflateView.findViewById(R.id.repeat_button);
        this.shuffleButton = (ImageButton)inflateView.findViewById(R.id.random_button);
        // The layout's menu1 and menu2 buttons serve as thumbs down and thumbs up.
        this.thumbsDownButton = (ImageButton)inflateView.findViewById(R.id.menu1_button);
        this.thumbsUpButton = (ImageButton)inflateView.findViewById(R.id.menu2_button);
        this.playIcon = this.getContext().getResources().getDrawable(R.drawable.pb_play);
        this.pauseIcon = this.getContext().getResources().getDrawable(R.drawable.pb_pause);
        this.stopIcon = this.getContext().getResources().getDrawable(R.drawable.pb_stop);
        this.seekBar.setDelegate(this.seekBarListener);
        this.playButton.setOnClickListener(this.playClickListener);
        // Prev and next take touch listeners instead of click listeners because telling a tap from
        // a hold needs both the press and the release.
        this.prevButton.setOnTouchListener(this.prevTouchListener);
        this.nextButton.setOnTouchListener(this.nextTouchListener);
        this.repeatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                BaseInfoView.this.player.repeat();
            }
        });
        this.shuffleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                BaseInfoView.this.player.shuffle();
            }
        });
        this.thumbsDownButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                BaseInfoView.this.player.thumbsDown();
            }
        });
        this.thumbsUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                BaseInfoView.this.player.thumbsUp();
            }
        });
        // The subclass gets the inflated view to look up its own widgets; its return value becomes
        // the screen's view.
        return this.buildView(inflateView);
    }

    protected abstract View buildView(final View view);

    protected abstract int getLayoutId();

    /**
     * The default hooks do nothing. onPlaybackUpdated runs after refreshAll, after status changes
     * away from kPlay, and after position updates.
     */
    protected void onDisconnected()
    {
    }

    protected void onPlaybackUpdated()
    {
    }

    public void onWindowFocusChanged(final boolean hasFocus)
    {
    }

    protected abstract void updateAlbum();

    protected abstract void updateArtist();

    /**
     * Mirrors playClickListener: in kPlay the button shows pause when pause is available and stop
     * otherwise, matching what a tap would do; in every other state it shows play.
     */
    protected void updatePlayIcon()
    {
        if (this.player.getPlaybackState().getPlayState() == PlayStatus.kPlay)
        {
            if (this.player.getPlaybackState().isPauseAvailable())
            {
                this.playButton.setImageDrawable(this.pauseIcon);
                return;
            }
            this.playButton.setImageDrawable(this.stopIcon);
        }
        else
        {
            this.playButton.setImageDrawable(this.playIcon);
        }
    }

    protected abstract void updateTitle();
}
