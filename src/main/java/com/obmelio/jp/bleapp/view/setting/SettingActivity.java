/*
 * onSetup inflates the settings layout, finds the list, the reset button and the Bluetooth frames,
 * and picks the guide text for the Bluetooth-off frame. onAppReady then fills the list and
 * registers a Bluetooth listener, which onPause removes. The list holds two TextSettingCell rows
 * backed by an ItemAdapter. The reset button opens a confirmation dialog; choosing yes shuts down
 * the application's manager and closes the screen. updateBluetoothViews swaps the on and off
 * frames from the scanner's current state and runs after loading and on each state change.
 */
package com.obmelio.jp.bleapp.view.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.view.BaseActivity;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.jp.bleapp.view.ListItems.Action;
import com.obmelio.jp.bleapp.view.ListItems.DetailItem;
import com.obmelio.jp.bleapp.view.ListItems.Item;
import com.obmelio.jp.bleapp.view.ListItems.ItemAdapter;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.jp.onkyodapcontroller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen with the version row, the license row and reset; the back button and title show
 * only while Bluetooth is on.
 */
public final class SettingActivity extends BaseActivity {
    
    private ListView settingsList;
    private FrameLayout resetButton;
    private ImageButton backButton;
    private TextView titleLabel;

    private View bluetoothOnFrame;
    private View bluetoothOffFrame;

    /**
     * Only Bluetooth state changes are used; device discoveries are ignored.
     */
    private BleScanner.ScanListener bluetoothListener = new BleScanner.ScanListener() {
        @Override
        public void onDeviceFound(BleScanner sender, BleDevice device) {
            // nop
        }

        @Override
        public void onBluetoothStateChanged(BleScanner sender, boolean enable) {
            updateBluetoothViews();
        }
    };
    
    /**
     * A DetailItem that only supplies the text-cell layout; the title, detail and action are
     * passed unchanged to DetailItem.
     */
    private class TextSettingCell extends DetailItem {
        TextSettingCell(String title, String detail, Action action) {
            super(title, detail, action);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_setting_cell_text;
        }
    }
    
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Hidden so the layout's own actionbar_frame acts as the bar.
        if (actionBar != null) {
            actionBar.hide();
        }

        View frame = findViewById(R.id.actionbar_frame);
        backButton = (ImageButton) frame.findViewById(R.id.left_button);
        titleLabel = (TextView) frame.findViewById(R.id.title_label);

        backButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_return));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        titleLabel = (TextView) frame.findViewById(R.id.title_label);
        titleLabel.setText(getResources().getText(R.string.info_title));
    }

    private void loadSettings() {
        // A new list and adapter are built on every call, so repeated onAppReady calls replace the
        // rows instead of adding to them.
        List<Item> items = new ArrayList<Item>();
        // Version row with a null action. Its detail joins the two version strings, so 1.2 and 5
        // give "1.2 (5)".
        items.add(new TextSettingCell(
                getString(R.string.info_version),
                String.format("%s (%s)", getString(R.string.appVersionNumber), getString(R.string.appVersionSub)),
                null));
        // License row: no detail text; tapping it opens the license screen.
        items.add(new TextSettingCell(
                getString(R.string.info_license_info),
                null,
                new Action() {
                    @Override
                    public void onAction() {
                        startActivity(new Intent(SettingActivity.this, LicenseActivity.class));
                    }
                }));
        
        ItemAdapter adapter = new ItemAdapter(this, items);
        settingsList.setAdapter(adapter);

        // Needs onSetup to have found resetButton and settingsList first.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog();
            }
        });
        
        // Sets the frames once for the current state; the listener handles later changes.
        updateBluetoothViews();
    }

    private void updateBluetoothViews() {
        // Nothing to do until onSetup has found the frames.
        if (bluetoothOnFrame == null || bluetoothOffFrame == null) {
            return;
        }

        if (BleScanner.getInstance().isBluetoothEnabled()) {
            bluetoothOnFrame.setVisibility(View.VISIBLE);
            bluetoothOffFrame.setVisibility(View.GONE);
            titleLabel.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            bluetoothOnFrame.setVisibility(View.GONE);
            bluetoothOffFrame.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * No and cancel only close the dialog; only yes acts.
     */
    private void showResetDialog() {
        TitledAlertBuilder builder = new TitledAlertBuilder(this);
        builder
                .setTitleText(getString(R.string.info_reset))
                .setMessage(getString(R.string.info_query_reset))
                .setNegativeButton(
                        getResources().getString(R.string.info_reset_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton( 
                        getResources().getString(R.string.info_reset_yes), 
                        new DialogInterface.OnClickListener() {
                            // Yes casts the application context to BleApplication, so the app must
                            // run as that class. It calls shutdownManager and then finishes this
                            // activity.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((BleApplication) getApplicationContext()).shutdownManager();
                                finish();
                            }
                                
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }
    
    @Override
    protected void onAppReady() {
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_SETTING: #################################");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_SETTING: onResume");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_SETTING: #################################");
        loadSettings();
        // onPause removes this listener.
        BleScanner.getInstance().addListener(bluetoothListener);
    }
    
    @Override
    protected void onSetup(Bundle savedInstanceState) {
        ViewUtils.lockPortrait(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_setting);
        setupActionBar();

        settingsList = (ListView) findViewById(R.id.settings_list);
        resetButton = (FrameLayout) findViewById(R.id.info_reset_button);

        bluetoothOnFrame = findViewById(R.id.bluetooth_on_frame);
        bluetoothOffFrame = findViewById(R.id.bluetooth_off_frame);

        // The guide label sits inside bluetoothOffFrame, so the frames must be found before this
        // line.
        TextView guideLabel = (TextView) bluetoothOffFrame.findViewById(R.id.message_label);
        String guideMsg = "";
        // Locale.JAPANESE.toString() is "ja", so the Japanese string is chosen only when the
        // htmlLang resource is exactly "ja". That string is a format string and gets "Android"
        // filled in; the other string is used as it is.
        if (Locale.JAPANESE.toString().equals(getResources().getString(R.string.htmlLang))) {
            guideMsg = getResources().getString(R.string.connect_bluetooth_turnon_ja);
            guideMsg = String.format(guideMsg, "Android");
        } else {
            guideMsg = getResources().getString(R.string.connect_bluetooth_turnon);
        }
        guideLabel.setText(guideMsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent now returns the newest intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_SETTING: #################################");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_SETTING: onPause");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_SETTING: #################################");
        // Removed before super.onPause, matching the add in onAppReady.
        BleScanner.getInstance().removeListener(bluetoothListener);
        super.onPause();
    }
}
