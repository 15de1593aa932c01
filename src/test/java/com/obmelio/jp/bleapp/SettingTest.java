/*
 * Tests the settings screen opened from the connection screen. It covers the two rows, the licence
 * row starting LicenseActivity, and the switch between the Bluetooth-off and Bluetooth-on frames
 * driven by the adapter's state broadcast. Before reset it stores a remembered, activated player
 * and an extra file, so the test can show that reset clears the scanner, DeviceStore and the
 * selection, deletes every file and finishes the screen. A second test checks that a recycled row
 * view, given a row with no action, no longer runs the earlier row's action.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.device.DeviceStore;
import com.obmelio.jp.bleapp.view.ListItems;
import com.obmelio.jp.bleapp.view.setting.LicenseActivity;
import com.obmelio.jp.bleapp.view.setting.SettingActivity;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The settings screen (the connection screen's right button): version and licence rows,
 * the Bluetooth-off frame, and reset, which forgets every player and deletes the app's files.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Address of the player saved before reset; the activation check after reset uses the same
     * value.
     */
    private static final String PLAYER = "11:22:33:44:55:66";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void versionLicenceBluetoothOffAndReset() throws Exception {
        Activity settings = openSettings();
        ListView list = settings.findViewById(R.id.settings_list);
        // ListView creates its children only when it lays out, so the two rows are awaited rather
        // than read at once.
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2, 2000));
        assertEquals("Version 1.0.0 (1)", AppHost.texts(list.getChildAt(0)));
        assertEquals("Licenses", AppHost.texts(list.getChildAt(1)));
        // Under Robolectric the click only records the started intent, which is then read back
        // from the application's shadow.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());

        // With Bluetooth off, the on frame, the left button and the title are all hidden, and only
        // the explanation frame stays visible.
        bluetooth(false);
        assertTrue(AppHost.runUntil(() -> shown(settings, R.id.bluetooth_off_frame), 2000));
        assertFalse(shown(settings, R.id.bluetooth_on_frame));
        assertFalse(shown(settings, R.id.left_button));
        assertFalse(shown(settings, R.id.title_label));
        assertEquals("Bluetooth is off. Turn on Bluetooth to connect to a player.",
                AppHost.texts(settings.findViewById(R.id.bluetooth_off_frame)));
        // Turning Bluetooth back on restores the on frame, the left button and the Settings title.
        bluetooth(true);
        assertTrue(AppHost.runUntil(() -> shown(settings, R.id.bluetooth_on_frame), 2000));
        assertTrue(shown(settings, R.id.left_button));
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.title_label)).getText().toString());

        // a saved, activated player and another file of the app's
        BleScanner.getInstance().rememberDevice(new PlayerDevice(AppHost.app(),
                AppHost.adapter().getRemoteDevice(PLAYER), "PLAYER"));
        // Also marks the same player as activated directly in DeviceStore, on top of the scanner's
        // remembered list.
        DeviceStore.getInstance().addActivatedDevice(PLAYER, "PLAYER");
        // Mode 0 is Context.MODE_PRIVATE; this empty extra file must be deleted by the reset as
        // well.
        AppHost.app().openFileOutput("other.txt", 0).close();
        // Three files are expected: the two written for the remembered and activated player, plus
        // other.txt. Polling waits for the saves to appear.
        assertTrue(AppHost.runUntil(() -> AppHost.app().fileList().length == 3, 2000));

        settings.findViewById(R.id.info_reset_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Forget all players and delete the app's data?",
                shadowOf(dialog).getMessage().toString());
        // Nothing has been reset before the positive button is clicked, so the player is still
        // known at this point.
        assertEquals(1, BleScanner.getInstance().getKnownDevices().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the reset's queued work run before its results are checked.
        AppHost.run(100);

        assertTrue(BleScanner.getInstance().getKnownDevices().isEmpty());
        assertTrue(DeviceStore.getInstance().getDevices().isEmpty());
        assertFalse(DeviceStore.getInstance().isActivated(PLAYER));
        assertNull(BleScanner.getInstance().getSelectedDevice());
        // Every file is gone, including other.txt, which no player list refers to.
        assertEquals("[]", Arrays.toString(AppHost.app().fileList()));
        // After reset the settings screen closes itself.
        assertTrue(settings.isFinishing());
    }

    /** Launches, reaches the connection screen's list and taps its right (settings) button. */
    static Activity openSettings() {
        Activity connection = ConnectScreen.open();
        // The right button is clicked only once it is visible, not merely present in the layout.
        assertTrue(AppHost.runUntil(() -> shown(connection, R.id.right_button), 3000));
        connection.findViewById(R.id.right_button).performClick();
        // Waits up to 2000 for the screen the click started; the check below fails if it is any
        // other screen.
        Activity settings = AppHost.follow(2000);
        assertTrue(settings instanceof SettingActivity);
        return settings;
    }

    /** Bluetooth switched in the phone's settings: the adapter and its state broadcast. */
    static void bluetooth(boolean on) {
        // Sets the adapter's enabled flag and also sends the system's state broadcast, with the
        // previous state set to the opposite one. Screens that listen for the broadcast would not
        // notice the flag change on its own.
        shadowOf(AppHost.adapter()).setEnabled(on);
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
    }

    /**
     * A missing view counts as not shown, and both INVISIBLE and GONE count as hidden. Unlike
     * isShown, the parents' visibility is not checked.
     */
    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void aRowWithoutActionDropsTheActionOfTheRowItsViewShowedBefore() {
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(Activity.class).setup().get());
        int[] runs = {0};
        // The first row, with an action that counts its runs, inflates a fresh view when there is
        // no view to reuse.
        View view = cell(() -> runs[0]++).inflateView(inflater, null, 0);
        // Passing that view back as the view to reuse, for a row with no action, must return the
        // same view rather than inflate a new one.
        assertSame(view, cell(null).inflateView(inflater, view, 1));
        view.performClick();
        // Zero runs proves that the click listener the first row set on the reused view was
        // removed.
        assertEquals(0, runs[0]);
    }

    /** A settings row as the settings screen makes it. */
    private static ListItems.DetailItem cell(ListItems.Action action) {
        // An anonymous subclass supplies the layout, using the settings text cell so the view
        // matches a real settings row.
        return new ListItems.DetailItem("Row", null, action) {
            @Override
            protected int getLayoutId() {
                return R.layout.layout_setting_cell_text;
            }
        };
    }
}
