/*
 * Tests what happens when Bluetooth goes off and on under a running app, by setting Robolectric's
 * adapter state and sending the system's state broadcast through bluetooth(). Each test checks the
 * connection screen for the turn-on text with shown(), then the selected device's connection
 * state, the player's link and the scanner's device map. The tests cover Bluetooth off during
 * playback, off and on while the app is in the background, and off at launch. tearDown resets the
 * host after each test so the singletons start anew.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.main.PlaybackActivity;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Bluetooth turned off and on under the app. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @After
    public void tearDown() {
        // Clears BleScanner, DeviceStore and AppFileStore after closing the screens; without it
        // one test's scanner and selected device would carry into the next.
        AppHost.reset();
    }

    /** The adapter changes state and the system broadcasts it. */
    static void bluetooth(boolean on) {
        // Setting the shadow adapter alone notifies no receiver, so the broadcast follows it; the
        // previous-state extra is always the opposite of the new state.
        shadowOf(AppHost.adapter()).setEnabled(on);
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
    }

    /**
     * Only visible views count, so a page that is hidden does not match.
     */
    private static String shown(Activity screen) {
        return AppHost.texts(screen.getWindow().getDecorView());
    }

    @Test
    public void offShowsItsPageSuspendsThePlayerAndEmptiesTheListOnReconnects() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        RealPlayer other = new RealPlayer("Player-2", "00:11:22:33:44:66");
        other.advertise(-70);
        assertNotNull(ConnectScreen.connect(player));
        BleScanner scanner = BleScanner.getInstance();
        BleDevice selected = scanner.getSelectedDevice();
        // The second player is in the map before Bluetooth goes off, so seeing it again after
        // turning on shows that scanning refilled the map.
        assertTrue(scanner.getScannedDevices().containsKey(other.address));

        bluetooth(false);
        Activity screen = ConnectScreen.reach(ConnectionActivity.class, 2000);
        assertTrue(AppHost.runUntil(() -> shown(screen).contains(
                screen.getString(R.string.connect_bluetooth_turnon)), 1000));
        assertEquals(BleDevice.ConnectionState.SLEEP, selected.getState());
        assertTrue(!player.connected());
        assertEquals(Collections.singleton("00:00:00:00:00:00"), scanner.getScannedDevices().keySet());

        bluetooth(true);
        assertTrue(AppHost.runUntil(() -> scanner.getScannedDevices().containsKey(other.address), 2000));
        assertNotNull(ConnectScreen.reach(PlaybackActivity.class, 10000));
        assertTrue(player.connected());
        assertEquals(BleDevice.ConnectionState.ACTIVE, selected.getState());
    }

    @Test
    public void onWhileNoScreenIsInFrontWaitsForTheScreen() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        assertNotNull(ConnectScreen.connect(player));
        BleDevice selected = BleScanner.getInstance().getSelectedDevice();
        // The toggle happens while every screen is paused and stopped; after three seconds the
        // device must still sleep, and only comeBack() lets the reconnect run.
        AppHost.home();
        bluetooth(false);
        bluetooth(true);
        AppHost.run(3000);
        assertEquals(BleDevice.ConnectionState.SLEEP, selected.getState());
        assertTrue(!player.connected());
        AppHost.comeBack();
        // Back in front: the connection screen, the player reconnects, playback again.
        assertNotNull(ConnectScreen.reach(PlaybackActivity.class, 10000));
        assertTrue(player.connected());
        assertEquals(BleDevice.ConnectionState.ACTIVE, selected.getState());
    }

    @Test
    public void offAtLaunchShowsItsPageUntilOn() {
        // The phone has BLE, the permission and location, but Bluetooth is off at launch.
        AppHost.phone(true, false, true, true);
        AppHost.launch();
        Activity screen = ConnectScreen.reach(ConnectionActivity.class, 3000);
        String off = screen.getString(R.string.connect_bluetooth_turnon);
        assertTrue(AppHost.runUntil(() -> shown(screen).contains(off), 1000));
        bluetooth(true);
        // The DEMO row shows on the same screen once Bluetooth is on, with no second launch.
        assertNotNull(ConnectScreen.awaitRow(screen, "DEMO", 2000));
        assertTrue(!shown(screen).contains(off));
    }
}
