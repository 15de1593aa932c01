/*
 * Tests the application's start and StartupActivity's checks before the connection screen, with
 * AppHost.phone setting four boolean capabilities of the imitated phone for each case. A fully
 * capable phone passes straight to ConnectionActivity with the demo row, while one without BLE
 * gets a toast and the launcher finishes. Without location permission, a page's button requests
 * coarse location with code 100, and a denial brings a dialog that opens the app details settings
 * with code 101. With location off, a page opens the location settings with code 102, and coming
 * back with location on lets the launch go on.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.obmelio.jp.bleapp.view.StartupActivity;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The application's start and the launcher screen's steps. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Only coarse location is requested; the request check and the grant below both use this
     * one-element array.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Matched as a substring because the location page holds other text besides this.
     */
    private static final String LOCATION_OFF = "Location is off";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static String page(Activity screen) {
        // Joined texts of the permission frame; an empty result means no page is shown, which the
        // return path checks.
        return AppHost.texts(screen.findViewById(R.id.permission_frame));
    }

    /** The screen the activity asked for with this request code (system screens asked for are consumed). */
    private static Intent asked(Activity screen, int requestCode) {
        // Drains every activity started for a result and keeps the intent with the matching code.
        // It then drains the plain starts as well, so no later check picks up a system settings
        // screen.
        Intent found = null;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            // A later match replaces an earlier one, and a request with another code keeps the
            // earlier result.
            found = next.requestCode == requestCode ? next.intent : found;
        }
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // consumed
        }
        return found;
    }

    @Test
    public void launchPollsTheManagerThenOpensTheConnectionScreen() {
        AppHost.phone(true, true, true, true);
        BleApplication app = (BleApplication) AppHost.app();
        // The application's onCreate has already installed its crash handler as the default before
        // any activity launches.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof BleApplication.CrashHandler);
        assertTrue(AppHost.launch() instanceof StartupActivity);
        Activity next = AppHost.follow(3000);
        assertTrue(next instanceof ConnectionActivity);
        // The manager exists by the time the connection screen shows, and that screen lists the
        // demo player.
        assertNotNull(app.getManager());
        assertNotNull(ConnectScreen.awaitRow(next, "DEMO", 2000));
    }

    @Test
    public void withoutBleItToastsAndFinishes() {
        AppHost.phone(false, true, true, true);
        Activity screen = AppHost.launch();
        // Without BLE the launcher toasts this text and finishes, without showing any page.
        assertEquals("BLE not support device", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void permissionPageThenLocationPageThenConnectionScreen() {
        AppHost.phone(true, true, false, false);
        Activity screen = AppHost.launch();
        // Text of the permission page; once it is absent, the page has changed.
        String ask = screen.getString(R.string.location_access_explain_3);
        assertTrue(AppHost.runUntil(() -> page(screen).contains(ask), 2000));
        screen.findViewById(R.id.button_frame).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Code 100 marks the permission request, and the result below is delivered with the same
        // code.
        assertEquals(100, request.requestCode);
        assertEquals(LOCATION[0], request.requestedPermissions[0]);

        // Granted while location is off: the location page, whose button opens the location settings.
        shadowOf(AppHost.app()).grantPermissions(LOCATION);
        // Robolectric does not deliver permission results itself, so the handler is called
        // directly.
        screen.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.runUntil(() -> page(screen).contains(LOCATION_OFF) && !page(screen).contains(ask), 2000));
        screen.findViewById(R.id.button_frame).performClick();
        Intent settings = asked(screen, 102);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The user turns location on there and comes back: the page goes, the connection screen opens.
        AppHost.home();
        AppHost.phone(true, true, true, true);
        // The settings screen returns RESULT_CANCELED, so the launcher's check on return cannot
        // depend on the result code. It has to look at location again.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.comeBack();
        // The page empties first, then the launch continues to the connection screen within 3000.
        assertTrue(AppHost.runUntil(() -> page(screen).isEmpty(), 1000));
        assertTrue(AppHost.follow(3000) instanceof ConnectionActivity);
    }

    @Test
    public void deniedForGoodOffersTheAppSettings() {
        AppHost.phone(true, true, false, true);
        Activity screen = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> screen.findViewById(R.id.button_frame) != null, 2000));
        screen.findViewById(R.id.button_frame).performClick();
        // The denial comes back with the same code 100 that the button's request used.
        screen.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(
                screen.getString(R.string.location_access_explain_5)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(10);
        // The positive button both closes the dialog and starts the settings screen, which is
        // found below with code 101.
        assertTrue(!dialog.isShowing());
        Intent settings = asked(screen, 101);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the settings open on this app's details.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }

    @Test
    public void locationOffShowsTheLocationPage() {
        AppHost.phone(true, true, true, false);
        Activity screen = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> page(screen).contains(LOCATION_OFF), 2000));
        // With location off the launch stops on the page, and no next screen appears within 1000.
        assertNull(AppHost.follow(1000));
        // Either provider is enough.
        LocationManager locations = (LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        screen.findViewById(R.id.button_frame).performClick();
        Intent settings = asked(screen, 102);
        AppHost.home();
        // The screen is sent to the background before the result arrives and is brought back
        // after, the same order as for the permission case.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.comeBack();
        assertTrue(AppHost.follow(3000) instanceof ConnectionActivity);
    }
}
