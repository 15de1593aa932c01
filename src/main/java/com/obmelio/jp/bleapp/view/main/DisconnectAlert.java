/*
 * Shows a titled dialog saying the device has disconnected, with a single OK button. Pressing OK
 * and cancelling the dialog both call the listener's onDisconnected, so the caller gets one
 * notification whichever way the dialog is closed.
 */
package com.obmelio.jp.bleapp.view.main;

import android.app.Activity;
import android.content.DialogInterface;

import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.jp.onkyodapcontroller.R;

public abstract class DisconnectAlert
{
	public interface DisconnectListener
	{
		void onDisconnected();
	}
	
	public static void showDisconnectAlert(final Activity parent, final DisconnectListener listener)
	{
		new TitledAlertBuilder(parent)
			.setTitleText(parent.getString(R.string.alert_disconnected_title))
			.setPositiveButton(parent.getString(R.string.alert_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialogInterface, int which)
				{
					listener.onDisconnected();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialogInterface)
				{
					listener.onDisconnected();
				}
			})
			.show();
	}
}
