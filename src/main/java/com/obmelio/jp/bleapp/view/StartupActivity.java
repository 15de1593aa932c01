/*
 * Gatekeeper screen shown before the main UI. After resume it checks for Bluetooth LE support,
 * waits 500 ms, then polls every 100 ms until BleApplication.initManager succeeds. On Android 6.0
 * and later it then shows explanation pages for a missing location permission or disabled
 * location, sliding each in through PageAnimator; otherwise it opens the connection activity.
 * Results from the permission request and the settings screens come back through
 * onRequestPermissionsResult and onActivityResult, which switch pages or hide the page frame.
 */
package com.obmelio.jp.bleapp.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.LocationPermissionHelper;
import com.obmelio.jp.bleapp.util.TaskTimers;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.jp.onkyodapcontroller.R;

public class StartupActivity extends Activity {
    FrameLayout contentFrame;
    /**
     * The page last shown; showPage compares against it so the same page is not added twice.
     */
    DescriptionView currentPage = null;
    /**
     * Slot 0 holds the 500 ms startup delay, and slot 1 holds the manager polling loop.
     */
    private TaskTimers timers;
    private BleApplication app;

    /**
     * The new page is inserted at index 0, so it draws beneath the current page until replacePage
     * removes the old one after the slide. A null page does nothing, and the current page is left
     * in place.
     */
    private void showPage(DescriptionView page) {
        DescriptionView prev = currentPage;
        if (prev == page)
            return;

        if (page != null) {
            currentPage = page;
            contentFrame.addView(page.createView(), 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            contentFrame.setVisibility(View.VISIBLE);
            PageAnimator.replacePage(contentFrame,
                    (prev == null ? null : prev.getView()),
                    page.getView(),
                    null
            );
        }
    }

    /**
     * Starts at once, then repeats every 100 ms on the main Handler. Cancelling slot 1 before
     * proceed also makes any run already posted fail its owner check, so proceed runs once per
     * polling round.
     */
    private void startBluetoothPolling() {
        timers.scheduleRepeating(1, 0, 100, new Runnable() {
            @Override
            public void run() {
                if (StartupActivity.this.app.initManager()) {
                    timers.cancel(1);
                    proceed();
                }
            }
        });
    }

    private void proceed() {
        // Versions before 6.0 skip the setup pages and go straight to the connection activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needsSetup()) {
            showSetupPage();
        }
        else {
            startConnection();
        }
    }

    private void startConnection() {
        BleApplication.startConnectionActivity(this);
    }

    private boolean needsSetup() {
        return !hasLocationPermission() || !isLocationReady();
    }

    /**
     * A missing permission is handled before the location source; if both are fine, the frame is
     * hidden instead of a page being shown.
     */
    private void showSetupPage() {
        DescriptionView page;
        if (!hasLocationPermission()) {
            page = new DescriptionView.LocationPermissionDescription(this);
        } else if (!isLocationReady()) {
            page = new DescriptionView.LocationSourceDescription(this);
        } else {
            hideContent();
            return;
        }
        showPage(page);
    }

    private void hideContent() {
        contentFrame.setVisibility(View.GONE);
    }

    public boolean hasLocationPermission() {
        return LocationPermissionHelper.hasLocationPermission(this);
    }

    /**
     * Counts as ready on versions without runtime permissions, whatever the location setting is.
     */
    public boolean isLocationReady() {
        return !LocationPermissionHelper.isRuntimePermissionSupported()
                || LocationPermissionHelper.isLocationEnabled(this);
    }

    public void requestPermission() {
        LocationPermissionHelper.requestLocationPermission(this);
    }

    /**
     * The last dialog shown, kept so its buttons and onActivityResult can dismiss it.
     */
    AlertDialog permissionDialog;

    /**
     * Shown after a denial for which Android no longer offers the rationale. The positive button
     * opens this app's settings page, and the negative button only closes the dialog.
     */
    public void showPermissionDialog() {
        permissionDialog = new TitledAlertBuilder(this)
                .setMessage(
                        getString(R.string.location_access_explain_3) + "\n" +
                                getString(R.string.location_access_explain_5)
                )
                .setCancelable(false)
                .setPositiveButton(getString(R.string.goto_appinfo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (StartupActivity.this.permissionDialog != null) {
                            StartupActivity.this.permissionDialog.dismiss();
                        }
                        LocationPermissionHelper.openAppSettings(StartupActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (StartupActivity.this.permissionDialog != null) {
                            StartupActivity.this.permissionDialog.dismiss();
                        }

                    }
                })
                .show();
    }

    public void openLocationSettings() {
        LocationPermissionHelper.openLocationSettings(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.permissionDialog != null) {
            this.permissionDialog.dismiss();
        }
        // Request code 101 requires the permission and then location, and 102 requires only
        // location. Each returns early, leaving the current page, while its condition is unmet,
        // and any other code is ignored; the frame is hidden only when the checks pass.
        switch (requestCode) {
            case 101:
                if (!hasLocationPermission())
                    return;
                if (LocationPermissionHelper.isRuntimePermissionSupported() &&
                        !LocationPermissionHelper.isLocationEnabled(this)) {
                    showPage(new DescriptionView.LocationSourceDescription(this));
                    return;
                }
                break;
            case 102:
                if (!LocationPermissionHelper.isLocationEnabled(this))
                    return;
                break;
            default:
                return;
        }
        hideContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_startup);
        this.app = (BleApplication) getApplication();
        // new Handler() here binds to the main thread's looper, so both timer slots run their jobs
        // on the UI thread.
        this.timers = new TaskTimers(new Handler(), 2);
        this.contentFrame = (FrameLayout) findViewById(R.id.permission_frame);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the startup delay in slot 0 is cancelled; a polling loop already running in slot 1
        // continues while the activity is paused.
        this.timers.cancel(0);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On a device without the LE feature, the user is told and the activity finishes before
        // any timer is set.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE not support device", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Each resume reschedules slot 0, replacing any pending delay, and the later
        // scheduleRepeating restarts slot 1, so polling begins 500 ms after the latest resume.
        this.timers.scheduleOnce(0, 500, new Runnable() {
            @Override
            public void run() {
                startBluetoothPolling();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only the coarse-location entry sets granted. If it appears more than once the last
        // result wins, and if it is absent granted stays false.
        for (int i = 0, N = permissions.length; i < N; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                granted = (grantResult == PackageManager.PERMISSION_GRANTED);
            }
        }
        // For request code 100, a grant shows the location-source page when location is off, or
        // otherwise hides the frame. A denial opens the settings dialog only when the rationale
        // would no longer be shown; a plain denial leaves the current page.
        if (requestCode == 100) {
            if (granted) {
                if (LocationPermissionHelper.isRuntimePermissionSupported() &&
                        !LocationPermissionHelper.isLocationEnabled(this)) {
                    showPage(new DescriptionView.LocationSourceDescription(this));
                }
                else {
                    hideContent();
                }
            }
            else if (!LocationPermissionHelper.shouldShowLocationRationale(this)) {
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
