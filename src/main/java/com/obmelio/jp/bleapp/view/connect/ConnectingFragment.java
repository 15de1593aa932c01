/*
 * Waiting screen for the device chosen in BleScanner. onViewReady finds the labels and wires
 * cancel, and onAppReady then uses those labels, so it must run after onViewReady; it subscribes
 * to the device's connection and activation changes, which onPause removes again. Every state goes
 * through handleConnectionState: ACTIVE opens the playback or menu activity, DISCONNECTED sends
 * the host ConnectionActivity to its search or list screen. A disconnect the user did not ask for
 * first shows an alert and routes only once that alert is dismissed.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.demo.PlaybackState;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.jp.onkyodapcontroller.R;

public class ConnectingFragment extends ConnectBaseFragment implements BleDevice.ActivationListener, BleDevice.StateListener {
    private BleScanner deviceManager;
    private BleDevice device;
    private TextView deviceNameLabel;
    private TextView activationLabel;
    /**
     * Set by the cancel button and cleared on each onAppReady; when set, a disconnect routes at
     * once with no alert.
     */
    private boolean cancelRequested;

    @Override
    public void onAppReady() {
        cancelRequested = false;
        deviceManager = BleScanner.getInstance();
        device = deviceManager.getSelectedDevice();
        BleDevice.ConnectionState state = BleDevice.ConnectionState.DISCONNECTED;

        // With no selected device, or when BleApplication.isActive is true, nothing is subscribed
        // and state stays DISCONNECTED, so the screen routes straight to search or list.
        if (device != null && !BleApplication.isActive()) {
            deviceNameLabel.setText(device.getName());
            device.addStateListener(this);
            updateActivationLabel(device);
            device.addActivationListener(this);
            state = device.getState();
        }

        handleConnectionState(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_connecting, container, false);
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        deviceNameLabel = (TextView)view.findViewById(R.id.device_name_label);
        activationLabel = (TextView)view.findViewById(R.id.activation_label);
        final View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second tap from disconnecting again; the resulting
                // DISCONNECTED arrives in onStateChanged.
                cancelRequested = true;
                cancelButton.setEnabled(false);
                if (device != null) {
                    device.disconnect();
                }
            }
        });
    }

    @Override
    public void onActivationChanged(BleDevice device, BleDevice.ActivationState state) {
        updateActivationLabel(device);
    }

    @Override
    public void onPause() {
        if (device != null) {
            device.removeStateListener(this);
            device.removeActivationListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStateChanged(BleDevice device, BleDevice.ConnectionState state) {
        if (state == BleDevice.ConnectionState.DISCONNECTED) {
            // Clearing the selection first keeps ConnectionActivity.updateState from choosing the
            // connect screen again, since that branch needs a selected device.
            deviceManager.selectDevice(null);
            if (!cancelRequested) {
                final Activity activity = getActivity();

                if (activity != null) {
                    String title;
                    String content;

                    // For OLD_FW the message is two lines naming the device, a blank line, then a
                    // line given "Android"; any other activation gets the generic failure text.
                    switch (device.getActivation()) {
                        case OLD_FW:
                            title = activity.getString(R.string.alert_connect_not_compatible_title);
                            content = String.format(
                                "%s\n%s\n\n%s",
                                String.format(activity.getString(R.string.alert_connect_not_compatible_message1), device.getName()),
                                String.format(activity.getString(R.string.alert_connect_not_compatible_message2), device.getName()),
                                String.format(activity.getString(R.string.alert_connect_not_compatible_message3), "Android")
                            );
                            break;
                        default:
                            title = activity.getString(R.string.alert_connection_fail_title);
                            content = String.format(activity.getString(R.string.alert_connection_fail_message), device.getName());
                            break;
                    }
                    // Both OK and cancelling the alert route as DISCONNECTED, and the return below
                    // holds off routing until then; with no activity, nothing routes at all.
                    new TitledAlertBuilder(activity)
                            .setTitleText(title)
                            .setMessage(content)
                            .setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleConnectionState(BleDevice.ConnectionState.DISCONNECTED);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    handleConnectionState(BleDevice.ConnectionState.DISCONNECTED);
                                }
                            })
                            .show();
                }
                return;
            }
        }
        // Reached for every state but DISCONNECTED, and for a disconnect after cancel.
        handleConnectionState(state);
    }

    private void handleConnectionState(BleDevice.ConnectionState state) {
        switch (state) {
            case ACTIVE:
                // Only a PlayerDevice leaves this screen on ACTIVE, and only while
                // BleApplication.isActive is false: screen type PLAYBACK opens the playback
                // activity, any other type the menu activity.
                if (!BleApplication.isActive() && getActivity() != null && device instanceof PlayerDevice) {
                    if (((PlayerDevice) device).getPlaybackState().getScreenType() == PlaybackState.ScreenType.PLAYBACK) {
                        BleApplication.startPlaybackActivity(getActivity());
                    } else {
                        BleApplication.startMenuActivity(getActivity());
                    }
                }
                break;
            case DISCONNECTED:
                if (getActivity() != null) {
                    // For example, no known and no scanned devices shows search, while one scanned
                    // device shows the list. The cast needs the host to be a ConnectionActivity.
                    if (BleScanner.getInstance().getKnownDevices().size() == 0 && BleScanner.getInstance().getScannedDevices().size() == 0) {
                        ((ConnectionActivity)getActivity()).showSearch();
                    } else {
                        ((ConnectionActivity)getActivity()).showList();
                    }
                }
                break;
            // Other states leave this screen showing.
            default:
                break;
        }
    }


    /**
     * ACTIVATE_WAIT shows the allow-on-player text for a PlayerDevice and empty text for other
     * kinds; every other activation hides the label with INVISIBLE.
     */
    private void updateActivationLabel(BleDevice device) {

        switch (device.getActivation()) {
            default:
                activationLabel.setVisibility(View.INVISIBLE);
                break;
            case ACTIVATE_WAIT: {
                activationLabel.setText(device instanceof PlayerDevice
                        ? String.format(getString(R.string.connect_allow_dap), device.getName())
                        : "");
                activationLabel.setVisibility(View.VISIBLE);
            }
            break;
        }
    }
}
