/*
 * Drives the device list through scan results delivered by RealPlayer on Robolectric's shadowed
 * BLE scanner. The tests cover which records get a player listed, how the row's signal icon
 * follows RSSI and hides after silence, and how BleScanner's starts and stops line up with what
 * the shadow scanner holds. The helpers build raw advertising records and end the platform's scans
 * from outside the app. tearDown resets AppHost after each test.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.view.View;
import android.widget.ImageView;

import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Scan results and the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /** The service UUID's AD structure as a player sends it: 128-bit UUIDs, least significant byte first. */
    private static final byte[] SERVICE = {17, 0x06, (byte) 0xE7, (byte) 0xB3, 0x37, (byte) 0x84, 0x15, 0x1E,
            0x41, (byte) 0x9D, 0x2E, 0x4A, (byte) 0x9F, 0x47, 0x60, 0x1E, (byte) 0x97, 0x0B};

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * Concatenates AD structures into one advertising record, in argument order.
     */
    private static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void playersWithTheServiceAreListedWithASignalThatDropsAfterTenSilentSeconds() {
        ConnectionActivity screen = ConnectScreen.open();
        // Flags {2, 0x01, 0x06} and a name structure of length 8 (type 0x09 plus seven letters),
        // but no service UUID, so this device must stay off the list.
        new RealPlayer("Speaker", "00:11:22:33:44:77").advertise(-40, new byte[]{2, 0x01, 0x06, 8, 0x09,
                'S', 'p', 'e', 'a', 'k', 'e', 'r'});
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        player.advertise(-50);
        View row = ConnectScreen.awaitRow(screen, "Player-1", 2000);
        assertNotNull(row);
        // The list reads as the found-players heading with the real player, then the Demo section
        // with its zero address.
        assertEquals("Found players Player-1 00:11:22:33:44:55 Demo DEMO 00:00:00:00:00:00",
                AppHost.texts(screen.findViewById(R.id.device_list)));
        ImageView signal = row.findViewById(R.id.rssi_image);
        assertTrue(signal.isShown());
        // An RSSI of -50 is drawn as strength 2.
        assertEquals(R.drawable.cmn_ble_strength_2, shadowOf(signal.getDrawable()).getCreatedFromResId());
        assertNull(ConnectScreen.row(screen, "Speaker"));

        // -95 is drawn as strength 4. The time of this last result starts the silence count.
        player.advertise(-95);
        long heard = System.currentTimeMillis();
        assertTrue(AppHost.runUntil(() -> shadowOf(signal.getDrawable()).getCreatedFromResId()
                == R.drawable.cmn_ble_strength_4, 1000));
        // The icon must hide within 12 s, yet the next check requires that at least 9 s passed
        // since the last result.
        assertTrue(AppHost.runUntil(() -> !signal.isShown(), 12000));
        assertTrue(System.currentTimeMillis() - heard >= 9000);
    }

    @Test
    public void serviceUuidIsFoundByWalkingTheRecordAndAMalformedOneEndsTheWalk() {
        ConnectScreen.open();
        byte[] otherUuid = SERVICE.clone();
        // A different 128-bit UUID, still well formed, so the walk goes on to the real service
        // structure after it and the player is found.
        otherUuid[2] = 0x00;
        byte[] tooLong = SERVICE.clone();
        // A length of 18 claims one byte more than the 17 that follow, so the structure overruns
        // the record.
        tooLong[0] = 18;
        new RealPlayer("After-other", "00:11:22:33:44:01").advertise(-50, join(otherUuid, SERVICE));
        // Length 0x90 runs far past the record's end, so the walk stops before the service
        // structure.
        new RealPlayer("After-bad", "00:11:22:33:44:02").advertise(-50, join(new byte[]{(byte) 0x90, 0x09, 'x'}, SERVICE));
        new RealPlayer("Too-long", "00:11:22:33:44:03").advertise(-50, tooLong);
        // A zero-length structure ends the walk, so the service after it is never reached.
        new RealPlayer("After-zero", "00:11:22:33:44:04").advertise(-50, join(new byte[]{0, 0}, SERVICE));
        // 100 ms lets the app handle the results before the scanned devices, keyed by address, are
        // read.
        AppHost.run(100);
        java.util.Set<String> found = BleScanner.getInstance().getScannedDevices().keySet();
        assertTrue(found.contains("00:11:22:33:44:01"));
        assertFalse(found.contains("00:11:22:33:44:02"));
        assertFalse(found.contains("00:11:22:33:44:03"));
        assertFalse(found.contains("00:11:22:33:44:04"));
    }

    @Test
    public void scanStartsAreDroppedByAQuickStopAndMayFollowAnEndedOrFailedScan() {
        ConnectScreen.open();
        BleScanner scanner = BleScanner.getInstance();
        BluetoothLeScanner le = AppHost.adapter().getBluetoothLeScanner();
        assertTrue(AppHost.runUntil(() -> scanning(le), 1000));

        // back to the list and away again within the start's 100 ms: no scan is left running
        AppHost.home();
        AppHost.comeBack();
        AppHost.home();
        // 300 ms is well past the start's 100 ms delay, so a start that was not dropped would have
        // registered a callback by now.
        AppHost.run(300);
        assertFalse(scanning(le));

        // Bluetooth goes off (the radio ends its scans) under a scan that no screen hears; on
        // again, the screen's start scans
        scanner.startScan();
        assertTrue(AppHost.runUntil(() -> scanning(le), 1000));
        // The radio ends the scan while BleScanner still counts it as running. The off/on toggle
        // must not leave that stale state blocking the next start.
        drop(le);
        BluetoothTest.bluetooth(false);
        BluetoothTest.bluetooth(true);
        AppHost.run(100);
        AppHost.comeBack();
        assertTrue(AppHost.runUntil(() -> scanning(le), 1000));

        // the platform refuses the scan and holds none; the next start scans
        for (ScanCallback callback : drop(le)) {
            // The callbacks are already removed, so the failure arrives while the platform holds
            // no scan.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        scanner.startScan();
        assertTrue(AppHost.runUntil(() -> scanning(le), 1000));
    }

    /**
     * Scanning means the shadow scanner holds any callback at all.
     */
    private static boolean scanning(BluetoothLeScanner le) {
        return !shadowOf(le).getScanCallbacks().isEmpty();
    }

    /** The platform's side: the scans it holds end. */
    private static ArrayList<ScanCallback> drop(BluetoothLeScanner le) {
        // Copied before stopping, so the returned list still holds the callbacks after the
        // shadow's own are gone.
        ArrayList<ScanCallback> callbacks = new ArrayList<>(shadowOf(le).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            le.stopScan(callback);
        }
        return callbacks;
    }
}
