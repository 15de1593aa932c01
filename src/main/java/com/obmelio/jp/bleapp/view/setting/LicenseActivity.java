/*
 * Shows the text of every file under the licenses asset folder, joined into one label, under a
 * custom action bar whose back button returns. onSetup inflates the layout and finds the views.
 * onAppReady then loads the text and registers a Bluetooth listener, which onPause removes. While
 * Bluetooth is off, an off frame replaces the content and the title and back button are hidden.
 */
package com.obmelio.jp.bleapp.view.setting;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.view.BaseActivity;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.jp.onkyodapcontroller.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class LicenseActivity extends BaseActivity {
    
    private ImageButton backButton;
    private TextView titleLabel;

    private View bluetoothOnFrame;
    private View bluetoothOffFrame;

    /**
     * Only Bluetooth on/off changes matter on this screen; found devices are ignored.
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
     * Returns paths relative to the asset root, so an asset a.txt becomes licenses/a.txt. If
     * listing throws, the error is printed and the list built so far is returned, possibly empty.
     * loadLicenses then shows a blank label instead of failing.
     */
    private ArrayList<String> listLicenseFiles(AssetManager manager) {
        ArrayList<String> files = new ArrayList<String>();
        try {
            String[] assets = manager.list("licenses");
            for (String asset : assets) {
                files.add("licenses/" + asset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Every line gets "\n" after it; on a read error the text read so far stays in the builder.
     * The stream is closed here.
     */
    private void readStreamInto(StringBuilder builder, InputStream stream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setupActionBar() {
        // The support action bar is hidden because the layout's actionbar_frame provides the back
        // button and the title.
        ActionBar actionBar = getSupportActionBar();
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
        titleLabel.setText(getResources().getText(R.string.info_license_info));
     }

    private void loadLicenses() {
        StringBuilder builder = new StringBuilder();
        AssetManager manager = getResources().getAssets();
        // Each file's text is followed by one extra newline, so texts are separated by a blank
        // line. A file that fails to open is skipped and the remaining files still load.
        for (String file : listLicenseFiles(manager)) {
            try {
                readStreamInto(builder, manager.open(file));
                builder.append("\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        TextView licenseLabel = (TextView) findViewById(R.id.license_label);
        licenseLabel.setText(builder.toString());
        
        // Applies the current Bluetooth state once, because the listener only reports later
        // changes.
        updateBluetoothViews();
    }

    private void updateBluetoothViews() {
        // The frames are null until onSetup finds them, so a state callback that arrives earlier
        // changes nothing.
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
    
    @Override
    protected void onAppReady() {
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_LICENSE: #################################");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_LICENSE: onResume");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_LICENSE: #################################");
        loadLicenses();
        // Registered after the views are loaded. onPause removes this listener.
        BleScanner.getInstance().addListener(bluetoothListener);
    }
    
    @Override
    protected void onSetup(Bundle savedInstanceState) {
        ViewUtils.lockPortrait(this);
        // Keeps the soft keyboard hidden, and the window pans instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_license);
        setupActionBar();

        bluetoothOnFrame = findViewById(R.id.bluetooth_on_frame);
        bluetoothOffFrame = findViewById(R.id.bluetooth_off_frame);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent instead of the one that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_LICENSE: #################################");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_LICENSE: onPause");
        LogHelper.Logger.ACTIVITY.log("ACTIVITY_LICENSE: #################################");
        // Removed before super.onPause, matching the add in onAppReady, so no Bluetooth callback
        // updates this screen while it is paused.
        BleScanner.getInstance().removeListener(bluetoothListener);
        super.onPause();
    }
}
