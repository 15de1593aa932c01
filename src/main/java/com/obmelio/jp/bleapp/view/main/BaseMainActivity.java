/*
 * Base screen for the connected-player activities: when the app is ready it takes the scanner's
 * selected device, registers a scanner listener, a connection-state listener and a player
 * listener, and then decides whether to show the keyboard and alert popups. Each popup lives in
 * its own frame, which onSetup looks up from the subclass layout, so onSetup has to run before any
 * popup method. Player updates for keyboard input and alerts toggle those popups, and every other
 * update type goes to the subclass through onStateChanged. The listeners are removed again in
 * onPause. Turning Bluetooth off, or losing the connection, sends the user back to the connection
 * activity.
 */
package com.obmelio.jp.bleapp.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.demo.AlertHandler;
import com.obmelio.jp.bleapp.demo.KeyboardHandler;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.LogHelper.Logger;
import com.obmelio.jp.bleapp.view.BaseActivity;
import com.obmelio.jp.bleapp.view.ViewHolder;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.jp.onkyodapcontroller.R;

public abstract class BaseMainActivity extends BaseActivity
{
    /**
     * Holds the InputPopup view. A child is added only while the frame is not visible, and all
     * children are removed when it is hidden.
     */
    private FrameLayout             keyboardFrame;
    private FrameLayout             alertFrame;

    /**
     * Set in onAppReady from the scanner's selected device. It stays null if no device was ever
     * bound, which is why onPause checks it.
     */
    protected PlayerDevice          device;

    protected ImageButton           leftButton;
    protected ImageButton           rightButton;
    protected TextView              titleLabel;


    /**
     * The frame's visibility is the popup state. When hidden, a popup is built only if the
     * keyboard kind is not kClose. When visible, it is hidden and emptied only once the kind
     * becomes kClose. Any other combination does nothing, so repeated KEYBOAD_INPUT updates never
     * stack a second popup.
     */
    private void toggleKeyboardPopup()
    {
        if ( keyboardFrame.getVisibility() != View.VISIBLE )
        {   // show the keyboard
            if ( device.getPlaybackState().getKeyboardInput().getKind() != KeyboardHandler.KeyboardKind.kClose )
            {
                ViewHolder popup = new InputPopup( this, device );
                keyboardFrame.addView( popup.createView(), 0,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT ) );

                keyboardFrame.setVisibility( View.VISIBLE );
            }
        }
        else if ( device.getPlaybackState().getKeyboardInput().getKind() == KeyboardHandler.KeyboardKind.kClose )
        {   // hide the keyboard
            keyboardFrame.setVisibility( View.INVISIBLE );
            // Dropping the view means the next show builds a fresh InputPopup with the current
            // keyboard kind and charset.
            keyboardFrame.removeAllViews();
        }
    }

    /**
     * Uses the same visibility-driven toggle as the keyboard popup, keyed on the alert type, where
     * kNa means no alert. The name and type are read once, so both button handlers act on the
     * alert that was shown even if the playback state changes later.
     */
    private void toggleAlertPopup()
    {
        final String                    deviceName = device.getName();
        final AlertHandler.AlertType    alertType = device.getPlaybackState().getAlertType();

        if ( alertFrame.getVisibility() != View.VISIBLE )
        {   // show alert
            if ( alertType != AlertHandler.AlertType.kNa )
            {
                AlertView alert = new AlertView( this, deviceName, alertType, new AlertView.AlertListener()
                {
                    @Override
                    public void onOkClicked()
                    {
                        // Skipping clearAlert for shutdown alerts keeps isShutdown() true in the
                        // playback state. deviceListener checks this, so the disconnect below does
                        // not also raise a DisconnectAlert.
                        if ( !alertType.isShutdown() )
                            device.getPlaybackState().clearAlert();
                        // Only user-visible alert types get a reply: OK sends true and Cancel
                        // sends false.
                        if ( alertType.isUserVisible() )
                            device.sendUserResponse(true);
                        alertFrame.setVisibility( View.INVISIBLE );
                        alertFrame.removeAllViews();
                        if ( alertType.isShutdown() )
                        {
                            device.disconnect();
                            BleApplication.startConnectionActivity( BaseMainActivity.this );
                        }
                    }

                    @Override
                    public void onCancelClicked()
                    {
                        // Cancel clears the alert even for shutdown types and never disconnects.
                        device.getPlaybackState().clearAlert();
                        if ( alertType.isUserVisible() )
                            device.sendUserResponse(false);
                        alertFrame.setVisibility( View.INVISIBLE );
                        alertFrame.removeAllViews();
                    }
                } );
                alertFrame.addView( alert.createView(), 0,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT ) );

                alertFrame.setVisibility( View.VISIBLE );
            }
        }
        else if ( alertType == AlertHandler.AlertType.kNa )
        {   // hide the alert
            alertFrame.setVisibility( View.INVISIBLE );
            alertFrame.removeAllViews();
        }
    }


    //
    // Base activity
    //
    @Override
    protected void onAppReady()
    {
        Logger.log( "ACTIVITY_MAIN: #################################" );
        Logger.log( "ACTIVITY_MAIN: onResume" );
        Logger.log( "ACTIVITY_MAIN: #################################" );
        BleScanner scanner = BleScanner.getInstance();

        // The device is bound only when Bluetooth is on and the selected device is active.
        // Otherwise the user goes straight to the connection screen.
        if ( scanner.isBluetoothEnabled() && scanner.getSelectedDevice().isActive() )
        {
            // setup callbacks
            scanner.addListener( appListener );

            // The cast requires the selected device to be a PlayerDevice.
            device = (PlayerDevice)scanner.getSelectedDevice();
            device.addStateListener( deviceListener );
            device.addListener( playerListener );

            // Popups are re-evaluated on every resume, because updates that arrive while paused
            // reach no listener. Subclasses can override refreshPopups, but the alert check always
            // runs.
            refreshPopups();
            toggleAlertPopup();
        }
        else
        {
            BleApplication.startConnectionActivity( this );
        }
    }

    @Override
    protected void onSetup( Bundle savedInstanceState )
    {
        ViewUtils.lockPortrait( this );
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard down until InputPopup switches the
        // window to SOFT_INPUT_STATE_VISIBLE.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // createView() inflates the subclass screen's getLayoutId(); its view becomes the content.
        setContentView( createView() );

        // This must follow setContentView, because it looks up actionbar_frame in the inflated
        // content.
        setupActionBar();

        // setup fields
        keyboardFrame = (FrameLayout)findViewById( R.id.popup_keyboard_frame );
        alertFrame = (FrameLayout)findViewById( R.id.popup_alert_frame );
    }


    /**
     * Returns the layout id that createView inflates.
     */
    protected abstract int getLayoutId();

    protected View createView()
    {
        // With a null root the view is inflated unattached, and setContentView then attaches it as
        // the whole content.
        return getLayoutInflater().inflate( getLayoutId(), null );
    }

    /**
     * Receives every update type except KEYBOAD_INPUT and ALERT, which the base class handles.
     */
    protected abstract void onStateChanged( PlayerDevice.UpdateType type );

    /**
     * Hides the support action bar and wires the custom bar inside actionbar_frame. The left
     * button goes back and the right button calls onMenuPressed. The frame is returned so that
     * overriding subclasses can adjust it further.
     */
    protected View setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
            actionBar.hide();

        final View frame = findViewById( R.id.actionbar_frame);
        leftButton = (ImageButton)frame.findViewById( R.id.left_button );
        rightButton = (ImageButton)frame.findViewById( R.id.right_button );
        titleLabel = (TextView)frame.findViewById( R.id.title_label );

        leftButton.setImageDrawable( getResources().getDrawable( R.drawable.cmn_home ) );
        leftButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                onBackPressed();
            }
        } );

        rightButton.setImageDrawable( getResources().getDrawable( R.drawable.cmn_menu ) );
        rightButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                onMenuPressed();
            }
        } );

        return frame;
    }

    protected abstract void onMenuPressed();

    /**
     * A hook that subclasses may extend. The base version only re-checks the keyboard popup.
     */
    protected void refreshPopups()
    {
        toggleKeyboardPopup();
    }

    protected boolean isKeyboardPopupShown()
    {
        // The null check lets this be called before onSetup has looked up the frame.
        return (keyboardFrame != null) && (keyboardFrame.getVisibility() == View.VISIBLE);
    }


    //
    // Activity interface
    //
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Returning false suppresses the options menu, since the right action-bar button plays
        // that role.
        return false;
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        // Replacing the stored intent makes later getIntent() calls return this one rather than
        // the intent that first created the activity.
        super.onNewIntent( intent );
        // save the new intent
        setIntent( intent );
    }

    @Override
    protected void onPause()
    {
        Logger.log( "ACTIVITY_MAIN: #################################" );
        Logger.log( "ACTIVITY_MAIN: onPause" );
        Logger.log( "ACTIVITY_MAIN: #################################" );
        // Undoes the registrations made in onAppReady, so a paused screen receives no device
        // callbacks.
        BleScanner.getInstance().removeListener( appListener );
        if ( device != null )
        {
            device.removeStateListener( deviceListener );
            device.removeListener( playerListener );
        }

        super.onPause();
    }

    //
    // Listener
    //
    private BleScanner.ScanListener appListener = new BleScanner.ScanListener()
    {
        // Scan results are ignored on this screen.
        @Override
        public void onDeviceFound( BleScanner scanner, BleDevice newDevice )
        {
        }

        @Override
        public void onBluetoothStateChanged( BleScanner scanner, boolean active )
        {
            // Bluetooth turning off is treated as losing the app state and returns to connection.
            if ( !active )
            {
                BleApplication.startConnectionActivity( BaseMainActivity.this );
            }
        }
    };

    /**
     * ACTIVE needs no action. DISCONNECTED shows a DisconnectAlert that leads to the connection
     * screen, unless a shutdown alert is pending. Any other non-active state goes straight to the
     * connection screen.
     */
    BleDevice.StateListener deviceListener = new BleDevice.StateListener()
    {
        @Override
        public void onStateChanged( BleDevice device, BleDevice.ConnectionState connectionState )
        {
            if ( connectionState != BleDevice.ConnectionState.ACTIVE )
            {
                if ( connectionState == BleDevice.ConnectionState.DISCONNECTED )
                {
                    // The outer qualifier is needed because the callback's device parameter
                    // shadows the field.
                    if ( !BaseMainActivity.this.device.getPlaybackState().getAlertType().isShutdown() )
                    {
                        DisconnectAlert.showDisconnectAlert( BaseMainActivity.this, new DisconnectAlert.DisconnectListener()
                        {
                            @Override
                            public void onDisconnected()
                            {
                                BleApplication.startConnectionActivity( BaseMainActivity.this );
                            }
                        } );
                    }
                }
                else
                    BleApplication.startConnectionActivity( BaseMainActivity.this );
            }
        }
    };

    PlayerDevice.Listener playerListener = new PlayerDevice.Listener()
    {
        @Override
        public void onUpdate( PlayerDevice device, PlayerDevice.UpdateType type )
        {
            Logger.log( "State = " + type );

            // Keyboard and alert updates drive the popups here. Every other type is passed to the
            // subclass.
            switch ( type )
            {
                case KEYBOAD_INPUT:
                    toggleKeyboardPopup();
                    break;
                case ALERT:
                    toggleAlertPopup();
                    break;

                default:
                    onStateChanged( type );
                    break;
            }
        }
    };
}
