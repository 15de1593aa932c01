/*
 * Playback screen that shows the device's now-playing view, a battery icon and a volume slider
 * with plus and minus buttons. Device updates arrive through onStateChanged and refresh the volume
 * range, the volume value or the battery icon. refreshPopups rebuilds the screen and registers the
 * slider, button and router listeners, and onPause tears that work down again. A bubble popup
 * showing the volume is shared by the buttons and the router listener. Showing or updating it
 * cancels the pending hide in timer slot 0, and hideVolumePopupLater schedules the hide again one
 * second later.
 */
package com.obmelio.jp.bleapp.view.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.DeviceModel;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.demo.PlaybackState;
import com.obmelio.jp.bleapp.demo.VolumeRangeParser;
import com.obmelio.jp.bleapp.util.TaskTimers;
import com.obmelio.jp.bleapp.view.ViewRouter;
import com.obmelio.jp.bleapp.view.widget.BubbleLayout;
import com.obmelio.jp.bleapp.view.widget.VolumeSlideBar;
import com.obmelio.jp.onkyodapcontroller.R;

public final class PlaybackActivity extends BaseMainActivity
{
	private BubbleLayout volumePopup;
	
	protected FrameLayout contentFrame;
	private FrameLayout rootFrame;
	private ImageView    batteryImage;
	
	private VolumeSlideBar volumeSlider;
	private ImageView volumePlusButton;
	private ImageView volumeMinusButton;
	private TaskTimers hideTimer;
	
	/**
	 * Only onCommit acts: it sends the committed slider value to the device, narrowed to a byte.
	 */
	private VolumeSlideBar.Listener volumeListener = new VolumeSlideBar.Listener()
	{
		@Override public void onPress(final float current) {}
		@Override public void onChange (final float current) {}
		@Override public void onRelease (final float current) {}
		
		@Override
		public void onCommit(final int current)
		{
			device.setVolume((byte) current);
		}
	};
	
	private BaseInfoView playbackView = null;
	
	/**
	 * Lets routed controls drive the same volume popup as the buttons. It is registered in
	 * refreshPopups and cleared in onPause.
	 */
	private ViewRouter.RouterListener controlListener = new ViewRouter.RouterListener()
	{
		@Override
		public void onHide()
		{
			hideVolumePopupLater();
		}
		
		@Override
		public void onShow(final View target, final String message)
		{
			showVolumePopup(target, message);
		}
		
		@Override
		public void onMessage(final String msg)
		{
			updateVolumeLabel(msg);
		}
	};
	
	/**
	 * Writes the sign by hand for negative values; for example -5 gives "-5", 12 gives "12" and 0
	 * gives "0".
	 */
	private String formatVolume(final int value)
	{
		if (value == 0)
		{
			return "0";
		}
		else if (value > 0)
		{
			return String.format("%d", value);
		}
		else
		{
			return String.format("-%d", (-value));
		}
	}
	
	/**
	 * An unknown level makes the icon INVISIBLE, which keeps its layout space. Otherwise the level
	 * picks one of seven images, and charging selects the connected set. The boundaries are
	 * exclusive: a level of 70 while charging gives cmn_battery_connected_6, and exactly 15 falls
	 * through to image 1.
	 */
	static void updateBatteryIcon(final Context context, final ImageView image, final PlaybackState state)
	{
		final int level = state.getBatteryLevel();
		
		if (level != PlaybackState.unknownValue)
		{
			final int resId;
			
			image.setVisibility(View.VISIBLE);
			
			switch (state.getBatteryState())
			{
				case kCharging:
					if (level > 80)
					{
						resId = R.drawable.cmn_battery_connected_7;
					}
					else if (level > 65)
					{
						resId = R.drawable.cmn_battery_connected_6;
					}
					else if (level > 50)
					{
						resId = R.drawable.cmn_battery_connected_5;
					}
					else if (level > 35)
					{
						resId = R.drawable.cmn_battery_connected_4;
					}
					else if (level > 25)
					{
						resId = R.drawable.cmn_battery_connected_3;
					}
					else if (level > 15)
					{
						resId = R.drawable.cmn_battery_connected_2;
					}
					else
					{
						resId = R.drawable.cmn_battery_connected_1;
					}
					break;
				
				default:
					if (level > 80)
					{
						resId = R.drawable.cmn_battery_7;
					}
					else if (level > 65)
					{
						resId = R.drawable.cmn_battery_6;
					}
					else if (level > 50)
					{
						resId = R.drawable.cmn_battery_5;
					}
					else if (level > 35)
					{
						resId = R.drawable.cmn_battery_4;
					}
					else if (level > 25)
					{
						resId = R.drawable.cmn_battery_3;
					}
					else if (level > 15)
					{
						resId = R.drawable.cmn_battery_2;
					}
					else
					{
						resId = R.drawable.cmn_battery_1;
					}
					break;
			}
			image.setImageDrawable(context.getResources().getDrawable(resId));
		}
		else
		{
			image.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showVolumePopup(final View target, final String text)
	{
		// Does nothing until onSetup has found the root frame.
		if (rootFrame == null) return;
		
		// Cancels a pending hide so that the popup stays up while the volume is changing.
		hideTimer.cancel(0);
		
		// An existing popup is reused and only its label text changes; a new bubble is built only
		// when none is showing.
		if (volumePopup != null)
		{
			updateVolumeLabel(text);
		}
		else
		{
			final LayoutInflater inflater;
			final FrameLayout layout;
			final TextView volumeLabel;
			
			volumePopup = new BubbleLayout(this);
			
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The popup layout depends on the device model: pioneer gets the _p layout and every
			// other model gets _o.
			layout   = (FrameLayout) inflater.inflate((DeviceModel.getModel() == DeviceModel.pioneer)
														? R.layout.layout_popup_volume_p
														: R.layout.layout_popup_volume_o, null);
			
			volumeLabel = (TextView) layout.findViewById(R.id.volume_label);
			if (volumeLabel != null)
			{
				volumeLabel.setText(text);
			}
			volumePopup.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			volumePopup.setDelegate(new BubbleLayout.Callback()
			{
				@Override
				public void onDismissed(final BubbleLayout bubble, final boolean animated)
				{
					// Detaches the bubble when it is dismissed and clears the field only if
					// it still points at this bubble, leaving any newer popup alone.
					rootFrame.removeView(bubble);
					if (volumePopup == bubble)
					{
						volumePopup = null;
					}
				}
			});
			
			// The bubble is attached to the root frame and placed over the target view; its
			// dismiss callback removes it from there again.
			volumePopup.showOver(rootFrame, target);
		}
	}
	
	/**
	 * Changes only the label of a popup that is already showing, and never creates one. It also
	 * cancels any pending hide.
	 */
	private void updateVolumeLabel(final String text)
	{
		if (rootFrame == null) return;
		
		hideTimer.cancel(0);
		if (volumePopup != null)
		{
			final TextView volumeLabel = (TextView) volumePopup.findViewById(R.id.volume_label);
			
			if (volumeLabel != null)
			{
				volumeLabel.setText(text);
			}
		}
	}
	
	// for VOL Range
	private void updateVolumeRange()
	{
		// Volume range comes from getVolumeRange: max, step and min.
		final VolumeRangeParser.Range range = device.getPlaybackState().getVolumeRange();
		
		// The slider and both buttons are disabled when any bound is unknown or when step is 0;
		// setRange is only reached with all three known and step nonzero.
		if ((range.getMax()  == PlaybackState.unknownValue)
				|| (range.getMin()  == PlaybackState.unknownValue)
				|| (range.getStep() == PlaybackState.unknownValue) || (range.getStep() == 0))
		{
			// A disabled range greys out the bar, disables both buttons and schedules the popup to
			// close.
			volumeSlider.setEnabled(false);
			volumeSlider.setBarDrawable(getResources().getDrawable(R.drawable.pb_volume_bar_disable));
			volumePlusButton.setEnabled(false);
			volumeMinusButton.setEnabled(false);
			hideVolumePopupLater();
		}
		else
		{
			// The current volume is passed together with the bounds, so the slider is positioned
			// inside the new range.
			volumeSlider.setRange(device.getPlaybackState().getVolume(),
					range.getMin(), range.getMax(), range.getStep());
			volumeSlider.setEnabled(true);
			volumeSlider.setBarDrawable(getResources().getDrawable(R.drawable.pb_volume_bar_base));
			volumePlusButton.setEnabled(true);
			volumeMinusButton.setEnabled(true);
		}
	}

	//for Volume Current Status
	private void updateVolumeValue()
	{
		final PlaybackState state = device.getPlaybackState();
		final int volume = state.getVolume();
		final VolumeRangeParser.Range range = state.getVolumeRange();
		
		// Unlike updateVolumeRange, this check does not look at a step of 0; it only skips the
		// update when a value or bound is unknown.
		if ((volume           == PlaybackState.unknownValue)
				|| (range.getMax()  == PlaybackState.unknownValue)
				|| (range.getMin()  == PlaybackState.unknownValue)
				|| (range.getStep() == PlaybackState.unknownValue))
		{
			return;
		}
		
		volumeSlider.setReceiveValue(volume);
	}
	
	private void setupPlaybackView()
	{
		// pioneer devices get NowPlayingView and all other models get ObmelioPlaybackView.
		if (DeviceModel.getModel() == DeviceModel.pioneer)
		{
			playbackView = new NowPlayingView(this, device);
		}
		else
		{
			playbackView = new ObmelioPlaybackView(this, device);
		}

		// Inserted at index 0, so it sits beneath any other children of the content frame. onPause
		// removes all views from that frame, which is why refreshPopups adds the view again each
		// time.
		contentFrame.addView(playbackView.createView(), 0,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
	}

	// Dismisses the volume popup after a short delay
	private void hideVolumePopupLater()
	{
		// Like showVolumePopup, this is a no-op before onSetup.
		if (rootFrame == null) return;
		
		hideTimer.cancel(0);
		// Slot 0 is the only slot this class uses. Any show or update cancels it, so the popup
		// closes one second after the last scheduling call.
		hideTimer.scheduleOnce(0, 1000, new Runnable()
		{
			@Override
			public void run()
			{
				if (volumePopup != null)
				{
					volumePopup.dismiss(true);
					volumePopup = null;
				}
			}
		});
	}

	@Override
	protected void onSetup(final Bundle savedInstanceState)
	{
		super.onSetup(savedInstanceState);
		
		rootFrame = (FrameLayout)findViewById(R.id.root_frame);
		contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		volumeSlider = (VolumeSlideBar)findViewById(R.id.volume_slider);
		volumeSlider.setInteractive(false); //sliderによる音量の変更を禁止
		volumePlusButton = (ImageView) findViewById(R.id.volume_plus_button);
		volumeMinusButton = (ImageView) findViewById(R.id.volume_minus_button);

		// The Handler is bound to the looper of the thread that runs onSetup, so the hide task
		// runs on that thread.
		hideTimer    = new TaskTimers(new Handler(), 1);
	}

	@Override
	protected void onStateChanged(final PlayerDevice.UpdateType type)
	{
		// Update types other than volume status, volume range and battery level are ignored here.
		switch (type)
		{
			case VOLUME_CURRENT_STATUS:
				updateVolumeValue();
				break;
			
			case VOLUME_RANGE:
				updateVolumeRange();
				break;
			
			case BATTERY_LEVEL:
				updateBatteryIcon(this, batteryImage, device.getPlaybackState());
				break;
			
			default:
				break;
		}
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_playback;
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();
		
		batteryImage = (ImageView) view.findViewById(R.id.battey_image);
		
		return(view);
	}
	
	@Override
	protected void onMenuPressed()
	{
		// The screen type is set to MENU before the menu activity is started; MenuActivity sets it
		// to PLAYBACK again on back.
		device.getPlaybackState().setScreenType(PlaybackState.ScreenType.MENU);
		BleApplication.startMenuActivity(this);
	}
	
	@Override
	protected void refreshPopups()
	{
		super.refreshPopups();
		
		device.getPlaybackState().setScreenType(PlaybackState.ScreenType.PLAYBACK);
		
		// The title shows the device name. The left button shows the home icon and the right
		// button shows the menu icon.
		titleLabel.setText(device.getName());
		leftButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_home));
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_menu));
		rightButton.setVisibility(View.VISIBLE);
		batteryImage.setVisibility(View.VISIBLE);
		
		setupPlaybackView();

		// The range is applied before the value, so the slider's bounds are set before the current
		// volume is passed in.
		updateVolumeRange();
		updateVolumeValue();
		
		updateBatteryIcon(this, batteryImage, device.getPlaybackState());
		ViewRouter.getInstance().setListener(controlListener);
		
		volumeSlider.setListener(volumeListener);
		volumeSlider.setValueIndicator(new VolumeSlideBar.ValueFormatter()
		{
			@Override
			public String format(final int current)
			{
				return(formatVolume(current));
			}
		});
		
		volumePlusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// volumeUp returns the level that is displayed. The popup is shown and then closed
				// one second later unless another change arrives first.
				int level = device.volumeUp();
				showVolumePopup(volumeSlider, formatVolume(level));
				hideVolumePopupLater();
			}
		});

		
		volumeMinusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				int level = device.volumeDown();
				showVolumePopup(volumeSlider, formatVolume(level));
				hideVolumePopupLater();
			}
		});

	}

	@Override
	public void onBackPressed()
	{
		// Back from playback always activates the application and returns to the connection
		// screen.
		BleApplication.activate();
		BleApplication.startConnectionActivity(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Cancels pending hides and closes the popup, so no timer task touches the popup after the
		// pause.
		hideTimer.cancelAll();
		if (volumePopup != null)
		{
			volumePopup.dismiss(true);
			volumePopup = null;
		}
		
		// Unregistering the router listener and emptying the content frame undo what refreshPopups
		// set up.
		ViewRouter.getInstance().setListener(null);
		contentFrame.removeAllViews();
	}
	
		@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// playbackView is null until setupPlaybackView has run.
		if (playbackView != null)
		{
			playbackView.onWindowFocusChanged(hasFocus);
		}
	}
}
