package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleDevice.ConnectionState;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.view.main.PlaybackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/**
 * Ten idle minutes in the background suspend the player, coming back reconnects it, the
 * last screen destroyed stops and drops the scanner. The count is started near its end (598 s).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void idleSuspendsComingBackReconnectsLastScreenStopsScanner() throws Exception {
        BleDevice demo = connectDemo();
        BleApplication app = (BleApplication) AppHost.app();

        AppHost.home();
        nearEnd();
        // The 4 s wait covers the 2 s left of the count, with slack.
        assertTrue("suspended at the end of the count",
                AppHost.runUntil(() -> demo.getState() == ConnectionState.SLEEP, 4000));

        AppHost.comeBack();
        assertTrue("reconnected on resume",
                AppHost.runUntil(() -> demo.getState() == ConnectionState.ACTIVE, 10000));

        // Closing destroys every started screen, the last one included.
        AppHost.close();
        assertNull("scanner dropped", app.getManager());
        assertEquals(ConnectionState.DISCONNECTED, demo.getState());
        for (ShadowApplication.Wrapper receiver : shadowOf(AppHost.app()).getRegisteredReceivers()) {
            assertFalse("state receiver unregistered",
                    receiver.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    @Test
    public void resumeBeforeTheEndStopsTheCount() throws Exception {
        BleDevice demo = connectDemo();

        AppHost.home();
        nearEnd();
        // Comes back before the 2 s run out.
        AppHost.comeBack();
        // Runs past the point where the count would have ended; the player must still be ACTIVE.
        AppHost.run(3000);
        assertEquals(ConnectionState.ACTIVE, demo.getState());
    }

    /** Two seconds before the ten minutes, as if the app had been away that long. */
    private static void nearEnd() throws ReflectiveOperationException {
        // This reflects on a private field, so renaming idleSeconds breaks these tests with
        // NoSuchFieldException.
        Field idle = BleApplication.class.getDeclaredField("idleSeconds");
        idle.setAccessible(true);
        // 598 of the ten minutes' 600 seconds leaves 2 s.
        idle.setInt(AppHost.app(), 598);
    }

    /** Launches, taps the DEMO row as a user does and waits for the playback screen and ACTIVE. */
    static BleDevice connectDemo() {
        // Allows up to 3 s for the DEMO row, 10 s for the next screen and 5 s for ACTIVE.
        ConnectScreen.tap(ConnectScreen.awaitRow(ConnectScreen.open(), "DEMO", 3000));
        assertTrue(AppHost.follow(10000) instanceof PlaybackActivity);
        BleDevice demo = BleScanner.getInstance().getSelectedDevice();
        assertNotNull(demo);
        assertTrue(AppHost.runUntil(() -> demo.getState() == ConnectionState.ACTIVE, 5000));
        return demo;
    }
}
