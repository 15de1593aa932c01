/*
 * Builds the keyboard entry popup that BaseMainActivity shows while the device asks for text. The
 * popup gets its title and masking from the keyboard kind, gets its input type from the charset,
 * and sends the typed text through sendKeyboardText when the user taps Send or the Done action.
 * From attach to detach it listens to the device, but only to refresh the battery icon.
 * passwordMasked is tri-state and controls both the input type and whether the show/hide toggle
 * appears. The activity is held through a WeakReference, while the ViewHolder itself gets the
 * application context.
 */
package com.obmelio.jp.bleapp.view.main;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.view.ViewHolder;
import com.obmelio.jp.onkyodapcontroller.R;

import java.lang.ref.WeakReference;

public class InputPopup extends ViewHolder implements PlayerDevice.Listener
{
    final private WeakReference<Activity>   activityRef;
    final private PlayerDevice              device;
    private EditText                        textEdit;
    private TextView                        titleLabel;
    private TextView                        inputTitleLabel;
    private ImageView                       batteryIcon;
    private ImageView                       passwordButton;

    /**
     * null means no mask toggle and an unmasked field. true or false means a password kind, shown
     * hidden or visible.
     */
    private Boolean                         passwordMasked = null;         // null: no switch, no masking


    public InputPopup( final Activity activity, final PlayerDevice device )
    {
        super( activity.getApplicationContext() );
        this.activityRef = new WeakReference<Activity>( activity );
        this.device = device;
        this.passwordMasked = null;
    }

    /**
     * Rebuilds the toggle icon and the EditText input type. For kNumber with null, the field
     * becomes a plain number field. For other charsets, null gives plain text, true gives
     * TYPE_TEXT_VARIATION_PASSWORD and false gives TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. The
     * cursor position is saved first and restored last, so switching the mask keeps the caret
     * where it was.
     */
    private void updateInputType( Boolean passwordMasked )
    {
        final int   selection = textEdit.getSelectionEnd();

        if ( passwordMasked != null )
        {
            passwordButton.setImageDrawable(passwordMasked ?
                    getContext().getResources().getDrawable(R.drawable.btn_kb_hide_pw) :
                    getContext().getResources().getDrawable(R.drawable.btn_kb_show_pw));
            passwordButton.setVisibility(View.VISIBLE);
        }
        else
            passwordButton.setVisibility( View.INVISIBLE );

        switch ( device.getPlaybackState().getKeyboardInput().getCharset() )
        {
            case kNumber:
                if ( passwordMasked == null )
                    passwordMasked = false;
                textEdit.setInputType( InputType.TYPE_CLASS_NUMBER | (passwordMasked ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0 ) );
                break;
            default:
                if ( passwordMasked == null )
                    textEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                else
                    textEdit.setInputType(InputType.TYPE_CLASS_TEXT | ( passwordMasked ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ) );
                break;
        }

        textEdit.setSelection(selection);
    }

    //
    // Generic
    //
    @Override
    protected void onViewAttached( View holder )
    {
        super.onViewAttached(holder);
        // Paired with removeListener in onViewDetached.
        device.addListener( this );

        // bring up the soft keyboard
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        // Overrides the ALWAYS_HIDDEN mode that BaseMainActivity set in onSetup, then asks the
        // input method to show the keyboard.
        activityRef.get().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS );
        textEdit.requestFocus();

        // send the text on the done action
        textEdit.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                boolean handled = false;

                // Only the Done action sends. Any other action returns false so its default
                // handling still runs. The text is not cleared after sending.
                if ( actionId == EditorInfo.IME_ACTION_DONE )
                {
                    device.sendKeyboardText( textEdit.getText().toString() );
                    handled = true;
                }

                return handled;
            }
        } );
    }

    @Override
    public void onUpdate(PlayerDevice device, PlayerDevice.UpdateType type)
    {
        switch ( type )
        {
            // Only battery updates matter here. Keyboard and alert changes are handled by the
            // activity, which replaces or removes this popup.
            case BATTERY_LEVEL:
                PlaybackActivity.updateBatteryIcon(activityRef.get(), batteryIcon, this.device.getPlaybackState());
                break;
        }

    }

    @Override
    protected void onViewDetached( View holder )
    {
        super.onViewDetached(holder);
        // Pairs with addListener in onViewAttached so the device does not keep calling a hidden
        // popup.
        device.removeListener( this );
    }


    //
    // Views
    //
    @Override
    public View createView()
    {
        // Called before the view is attached, so the fields set here are ready when onViewAttached
        // uses textEdit.
        final View      view = inflateView( R.layout.layout_input );

        textEdit = (EditText)view.findViewById( R.id.text_edit );
        inputTitleLabel = (TextView)view.findViewById( R.id.input_title_label );
        titleLabel = (TextView)view.findViewById( R.id.title_label );
        batteryIcon = (ImageView)view.findViewById( R.id.battey_image );
        passwordButton = (ImageView)view.findViewById( R.id.pw_button );

        titleLabel.setText( device.getName() );

        // battery icon
        batteryIcon.setVisibility( View.VISIBLE );
        PlaybackActivity.updateBatteryIcon( activityRef.get(), batteryIcon, device.getPlaybackState() );

        // buttons
        final ImageButton leftButton = (ImageButton)view.findViewById( R.id.left_button );
        final ImageButton deleteButton = (ImageButton)view.findViewById( R.id.delete_button );

        leftButton.setImageDrawable( getContext().getResources().getDrawable( R.drawable.cmn_home ) );
        leftButton.setVisibility( View.VISIBLE );
        leftButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Home leaves the popup entirely for the connection screen rather than just
                // closing it.
                BleApplication.activate();
                BleApplication.startConnectionActivity( activityRef.get() );
            }
        } );
        deleteButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Clears only the local text. Nothing is sent to the device.
                textEdit.setText("");
            }
        } );
        passwordButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The toggle works only for pin, passcode and password kinds, the only kinds for
                // which createView sets passwordMasked.
                if ( passwordMasked != null )
                {
                    passwordMasked = !passwordMasked;
                    updateInputType( passwordMasked );
                }
            }
        });

        // send button
        final View sendButton = view.findViewById( R.id.send_button );
        sendButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                device.sendKeyboardText(textEdit.getText().toString());
            }
        } );

        // set the title
        String title = "";
        // Password-like kinds start masked. Playlist and SSID inputs, and any kind not listed,
        // keep passwordMasked null. Unlisted kinds also get an empty title.
        switch ( device.getPlaybackState().getKeyboardInput().getKind() )
        {
            case kPin:
                title = getContext().getResources().getString( R.string.input_pincode );
                this.passwordMasked = true;
                break;
            case kPasscode:
                title = getContext().getResources().getString( R.string.input_passcode );
                this.passwordMasked = true;
                break;
            case kPassword:
                title = getContext().getResources().getString( R.string.input_password );
                this.passwordMasked = true;
                break;
            case kPlaylist:
                title = getContext().getResources().getString( R.string.input_playlistname );
                break;
            case kSsid:
                title = getContext().getResources().getString( R.string.input_ssid );
                break;
        }
        inputTitleLabel.setText( title );

        // keyboard type
	    updateInputType( passwordMasked );

        return view;
    }
}
