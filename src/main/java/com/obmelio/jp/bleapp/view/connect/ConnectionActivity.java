/*
 * Connection flow screen that swaps one of four fragments into fragment_container: Bluetooth off,
 * searching, device list and connecting, tracked by its own ConnectionState, separate from
 * BleDevice.ConnectionState. updateState picks the screen from BleScanner's Bluetooth flag, its
 * selected device and its known and scanned lists, and runs from onPostReady and on each scan
 * event; the fragments themselves call showSearch, showList and showConnect. onAppReady sets
 * deviceManager and registers the scan listener, so it must come before onPostReady and onPause,
 * which use deviceManager; onPause stops scanning and unregisters.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.view.BaseActivity;
import com.obmelio.jp.bleapp.view.ViewUtils;
import com.obmelio.jp.onkyodapcontroller.R;

public final class ConnectionActivity extends BaseActivity {
    /***********************************************
     * TYPE DECLARATIONS
     ***********************************************/
    private enum ConnectionState {
        OFF_BLUETOOTH,
        DEVICE_SEARCH,
        DEVICE_LIST,
        DEVICE_CONNECT,
    }

    /***********************************************
     * INSTANCE FIELDS
     ***********************************************/
    private ConnectionState currentState;
    private BleScanner deviceManager;
    private TextView titleLabel;
    private ImageButton leftButton;
    private ImageButton rightButton;

    /***********************************************
     * SCAN LISTENER
     ***********************************************/
    private BleScanner.ScanListener deviceListener = new BleScanner.ScanListener() {
        @Override
        public void onDeviceFound(BleScanner manager, BleDevice device) {
            // Each found device re-evaluates the shown screen.
            updateState();
        }

        @Override
        public void onBluetoothStateChanged(BleScanner manager, boolean enabled) {
            if (enabled) {
                // Mirrors the Bluetooth state change into startScan or stopScan before
                // refreshing the shown state.
                BleScanner.getInstance().startScan();
            } else {
                BleScanner.getInstance().stopScan();
            }
            updateState();
        }
    };

    /***********************************************
     * ACTIONBAR SETTINGS
     ***********************************************/
    private void setupActionBar() {
        // The support action bar is hidden and the actionbar_frame views are used instead, whose
        // right button opens settings.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        View view = findViewById(R.id.actionbar_frame);
        leftButton = (ImageButton)view.findViewById(R.id.left_button);
        rightButton = (ImageButton)view.findViewById(R.id.right_button);
        titleLabel = (TextView)view.findViewById(R.id.title_label);

        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_setup));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleApplication.startSettingActivity(ConnectionActivity.this);
            }
        });
    }

    /***********************************************
     * LIFECYCLE
     ***********************************************/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent when this activity receives one without
        // being recreated.
        setIntent(intent);
    }

    @Override
    protected void onAppReady() {
        deviceManager = BleScanner.getInstance();
        deviceManager.addListener(deviceListener);
    }

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        ViewUtils.lockPortrait(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_connection);
        setupActionBar();
        // null means no screen is known yet, so the next showState always replaces the fragment.
        currentState = null;
    }

    @Override
    protected void onPostReady() {
        LogHelper.Logger.log("ACTIVITY_CONNECT: #################################");
        LogHelper.Logger.log("ACTIVITY_CONNECT: onPostResumeSafe");
        LogHelper.Logger.log("ACTIVITY_CONNECT: #################################");
        // Resetting to null forces updateState to rebuild the screen on each onPostReady even when
        // the state matches, and scanning starts after it is shown.
        currentState = null;
        updateState();
        deviceManager.startScan();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onPause() {
        LogHelper.Logger.log("ACTIVITY_CONNECT: #################################");
        LogHelper.Logger.log("ACTIVITY_CONNECT: onPause");
        LogHelper.Logger.log("ACTIVITY_CONNECT: #################################");
        // Scanning stops before the listener is removed.
        deviceManager.stopScan();
        deviceManager.removeListener(deviceListener);
        super.onPause();
    }

    /***********************************************
     * PUBLIC METHODS
     ***********************************************/
    public void showSearch() {
        if (currentState != ConnectionState.DEVICE_SEARCH) {
            showState(ConnectionState.DEVICE_SEARCH);
        }
    }

    /**
     * Calls connect on the selected device each time the connect screen is entered, so callers
     * must have selected a device first; updateState only gets here with one selected.
     */
    public void showConnect() {
        if (currentState != ConnectionState.DEVICE_CONNECT) {
            BleDevice device = deviceManager.getSelectedDevice();
            device.connect();
            showState(ConnectionState.DEVICE_CONNECT);
        }
    }

    public void showList() {
        if (currentState != ConnectionState.DEVICE_LIST) {
            showState(ConnectionState.DEVICE_LIST);
        }
    }

    /***********************************************
     * PRIVATE METHODS
     ***********************************************/
    private void showState(ConnectionState state) {
        // Repeated requests for the shown state do nothing, so a fresh fragment is built only on a
        // real change.
        if (currentState == state) {
            return;
        }
        ConnectBaseFragment nextFragment = null;
        switch (state) {
            case OFF_BLUETOOTH:
                LogHelper.Logger.log("fragment <OFF_BLUETOOTH>");
                titleLabel.setText("");
                rightButton.setVisibility(View.INVISIBLE);
                nextFragment = new BluetoothOffFragment();
                break;
            case DEVICE_SEARCH:
                LogHelper.Logger.log("fragment <DEVICE_SEARCH>");
                titleLabel.setText("");
                rightButton.setVisibility(View.INVISIBLE);
                nextFragment = new SearchingFragment();
                // Search and list restart scanning; the off and connect screens do not.
                deviceManager.startScan();
                break;
            case DEVICE_LIST:
                LogHelper.Logger.log("fragment <DEVICE_LIST>");
                titleLabel.setText(getResources().getText(R.string.list_title));
                rightButton.setVisibility(View.VISIBLE);
                nextFragment = new DeviceListFragment();
                deviceManager.startScan();
                break;
            case DEVICE_CONNECT:
                LogHelper.Logger.log("fragment <DEVICE_CONNECT>");
                titleLabel.setText("");
                rightButton.setVisibility(View.INVISIBLE);
                nextFragment = new ConnectingFragment();
                break;
        }
        // Each switch replaces the fragment with no back stack entry and no transition, and
        // currentState is updated only after the commit is queued.
        getSupportFragmentManager().beginTransaction().disallowAddToBackStack().setTransition(FragmentTransaction.TRANSIT_NONE).replace(R.id.fragment_container, nextFragment).commit();
        currentState = state;
    }

    /**
     * Bluetooth off wins over everything. Otherwise a selected device that is not DISCONNECTED
     * goes to the connect screen while BleApplication.isActive is false. Once on the connect
     * screen, the last branch never leaves it, so only Bluetooth turning off or
     * ConnectingFragment's routing moves on; for example a DISCONNECTED device there changes
     * nothing here. Elsewhere, zero known and zero scanned devices shows search, and two scanned
     * devices shows the list.
     */
    private void updateState() {
        BleScanner scanManager;
        BleDevice selectedDevice;
        scanManager = BleScanner.getInstance();
        if (!scanManager.isBluetoothEnabled()) {
            showState(ConnectionState.OFF_BLUETOOTH);
        } else if ((selectedDevice = deviceManager.getSelectedDevice()) != null && selectedDevice.getState() != BleDevice.ConnectionState.DISCONNECTED && !BleApplication.isActive() && deviceManager.isBluetoothEnabled()) {
            showConnect();
        } else if (currentState != ConnectionState.DEVICE_CONNECT) {
            if (scanManager.getKnownDevices().size() == 0 && scanManager.getScannedDevices().size() == 0) {
                showSearch();
            } else {
                showList();
            }
        }
    }
}
