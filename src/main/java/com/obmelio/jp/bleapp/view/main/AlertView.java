/*
 * Builds the content view for one device alert. The constructor stores the device name, alert kind
 * and listener. createView inflates the alert layout, looks up its child views and then calls
 * populate, which uses the alert kind to choose the title, the message, an optional icon and
 * whether the cancel button is shown. The OK and cancel buttons pass their clicks to the listener.
 */
package com.obmelio.jp.bleapp.view.main;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.demo.AlertHandler;
import com.obmelio.jp.bleapp.view.ViewHolder;
import com.obmelio.jp.onkyodapcontroller.R;

public class AlertView extends ViewHolder
{
private final String deviceName;
private final AlertHandler.AlertType alertType;
private TextView deviceNameLabel;
private TextView titleLabel;
private TextView messageLabel;
private ImageView iconImage;
private FrameLayout okButton;
private FrameLayout cancelButton;
private View iconSpace;
private View textSpace;
private AlertListener listener;

public AlertView(final Activity activity,
		final String deviceName,
		final AlertHandler.AlertType alertType,
		final AlertListener listener)
{
	// Only the activity's application context goes to the base class; the activity itself is not
	// kept by this object.
	super(activity.getApplicationContext());
	
	this.deviceName = deviceName;
	this.alertType = alertType;
	this.listener = listener;
}

/**
 * Reads the views looked up in createView, so it must only run after those lookups. Strings and
 * drawables are gathered first and applied to the views afterwards.
 */
private void populate()
{
	String title = null;
	String message = null;
	boolean showCancel = false;
	boolean showTextSpace = true;
	Drawable icon = null;

	// Only kVolumeOver turns on the cancel button. kPlaybackError sets a title but no message.
	// Only the three shutdown kinds set an icon, and those same kinds hide the text spacer.
	switch (alertType)
	{
		case kVolumeOver:
			title = getContext().getString(R.string.alert_volume_over_title);
			message = getContext().getString(R.string.alert_volume_over_message);
			showCancel = true;
			break;

		case kVolumeExpose:
			title = getContext().getString(R.string.alert_volume_expose_title);
			message = getContext().getString(R.string.alert_volume_expose_message);
			break;
		case kLowTemp:
			title = getContext().getString(R.string.alert_lotemp_title);
			message = getContext().getString(R.string.alert_lotemp_message);
			break;

		case kHighTemp:
			title = getContext().getString(R.string.alert_hitemp_title);
			message = getContext().getString(R.string.alert_hitemp_message);
			break;

		case kLowBattery:
			title = getContext().getString(R.string.alert_low_battery_title);
			message = getContext().getString(R.string.alert_low_battery_message);
			break;

		case kPlaybackError:
			title = getContext().getString(R.string.alert_playbackerr_title);
			break;

		case kLowTempShutdown:
			title = getContext().getString(R.string.alert_lotemp_shutdown_title);
			message = getContext().getString(R.string.alert_lotemp_shutdown_message);
			icon = getContext().getResources().getDrawable(R.drawable.poweroff_toocold);
			showTextSpace = false;
			break;

		case kHighTempShutdown:
			title = getContext().getString(R.string.alert_hitemp_shutdown_title);
			message = getContext().getString(R.string.alert_hitemp_shutdown_message);
			icon = getContext().getResources().getDrawable(R.drawable.poweroff_toohot);
			showTextSpace = false;
			break;

		case kNoBatteryShutdown:
			title = getContext().getString(R.string.alert_no_battery_title);
			message = getContext().getString(R.string.alert_no_battery_message);
			icon = getContext().getResources().getDrawable(R.drawable.poweroff_outofcharge);
			showTextSpace = false;
			break;
		// For kNa the method returns before any view is touched, so the layout keeps its inflated
		// defaults and neither button gets a click handler.
		case kNa:
			return;
	}

	deviceNameLabel.setText(deviceName);
		
		
		// The icon and its spacer are shown or hidden together, so a non-icon alert leaves no gap
		// where the icon would be.
		if (icon == null)
		{
			iconImage.setVisibility(View.GONE);
			iconSpace.setVisibility(View.GONE);
		}
		else
		{
			iconImage.setVisibility(View.VISIBLE);
			iconImage.setImageDrawable(icon);
			iconSpace.setVisibility(View.VISIBLE);
		}
		
		// A null or empty title hides the label instead of showing a blank line.
		if (title == null || title.length() == 0)
		{
			titleLabel.setVisibility(View.GONE);
		}
		else
		{
			titleLabel.setVisibility(View.VISIBLE);
			titleLabel.setText(title);
		}

		// The text spacer is hidden exactly for the alerts that show an icon, because every case
		// that sets an icon also clears showTextSpace.
		if (showTextSpace == true)
		{
			textSpace.setVisibility(View.VISIBLE);
		}
		else
		{
			textSpace.setVisibility(View.GONE);
		}
		
		// kPlaybackError reaches this point with a null message, so its message label is hidden.
		if (message == null || message.length() == 0)
		{
			messageLabel.setVisibility(View.GONE);
		}
		else
		{
			messageLabel.setVisibility(View.VISIBLE);
			messageLabel.setText(message);
		}
		
		if (showCancel)
		{
			cancelButton.setVisibility(View.VISIBLE);
		}
		else
		{
			cancelButton.setVisibility(View.GONE);
		}
		
		// The listener is called on every click without a null check, so callers must pass a
		// non-null listener.
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				listener.onOkClicked();
			}
		});
		
		// The handler is attached even when the cancel button is hidden.
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				listener.onCancelClicked();
			}
		});
	}
	
	/**
	 * The child views are looked up before populate runs, because populate writes to all of them.
	 */
	@Override
	public View createView()
	{
		View view = inflateView(R.layout.layout_alert);
		
		deviceNameLabel = (TextView) view.findViewById(R.id.device_name_label);
		iconImage    = (ImageView) view.findViewById(R.id.icon_image);
		titleLabel   = (TextView) view.findViewById(R.id.title_label);
		messageLabel = (TextView) view.findViewById(R.id.message_label);
		okButton     = (FrameLayout) view.findViewById(R.id.ok_button);
		cancelButton = (FrameLayout) view.findViewById(R.id.cancel_button);
		iconSpace = view.findViewById(R.id.icon_space);
		textSpace = view.findViewById(R.id.text_space);
		populate();
		
		return (view);
	}
	
	
	/**
	 * Receives the two button presses of the alert; only kVolumeOver shows the cancel button that
	 * triggers onCancelClicked.
	 */
	public interface AlertListener
	{
		void onOkClicked();

		void onCancelClicked();
	}
}
