/*
 * Drives one real player through a full cycle of being remembered and then forgotten. The player
 * is connected, and the test checks that DeviceStore's two serialized files each hold exactly that
 * player. It then imitates a process restart that reruns the application's onCreate over the files
 * that survive. After the restart the scanner must already have the player selected, and launching
 * must reach playback without showing the activation label, with a 0 written to the activation
 * request instead of a 1. Forgetting the row through its dialog must leave both files empty.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.device.DeviceStore;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.main.PlaybackActivity;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.List;

/** An activated real player is remembered across launches, and forgotten on request. */
@RunWith(RobolectricTestRunner.class)
public class RememberTest {
    /**
     * Every saved-file check compares the first entry with this address, so the real player is
     * created with the same value.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @After
    public void tearDown() {
        // Runs after each test so that the host state built up here is reset before the next test
        // starts.
        AppHost.reset();
    }

    /** The players saved in one of DeviceStore's files. */
    private static List<DeviceStore.SavedDevice> saved(String file) throws Exception {
        // Reads the whole file back as one serialized object, so a missing or unreadable file
        // throws instead of returning a partial list.
        try (ObjectInputStream in = new ObjectInputStream(AppHost.app().openFileInput(file))) {
            // Erasure means the cast cannot be checked at run time, so a wrong element type would
            // only fail when an element is used.
            @SuppressWarnings("unchecked")
            List<DeviceStore.SavedDevice> devices = (List<DeviceStore.SavedDevice>) in.readObject();
            return devices;
        }
    }

    /**
     * True only when the file holds exactly count players and, for a count above zero, the first
     * one has ADDRESS. Any read failure counts as false, so runUntil keeps polling until the file
     * exists and matches.
     */
    private static boolean savedAs(String file, int count) {
        try {
            List<DeviceStore.SavedDevice> devices = saved(file);
            // With count 0 the address is never looked at, so an empty list passes, as it must
            // after the player is forgotten.
            return devices.size() == count && (count == 0 || devices.get(0).getAddress().equals(ADDRESS));
        } catch (Exception e) {
            return false;
        }
    }

    /** The process ends and starts anew (its files stay): the application's onCreate runs again. */
    private static void newProcess() throws Exception {
        // Clears the host first so the first run's activities are gone before the application
        // starts again.
        AppHost.reset();
        // The JVM stays alive between the two imitated processes, so the application's static
        // state is undone by hand before onCreate runs again.
        BleApplication.deactivate();
        BleApplication app = (BleApplication) AppHost.app();
        // The field is private, so reflection fetches the registered callbacks object in order to
        // unregister it before onCreate registers its own again, as a new process would start with
        // none registered.
        Field callbacks = BleApplication.class.getDeclaredField("lifecycleCallbacks");
        callbacks.setAccessible(true);
        app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks.get(app));
        // Reruns start-up on the same application object, which then reads the files the first run
        // left behind.
        app.onCreate();
    }

    @Test
    public void activatedPlayerIsSavedSelectedAtNextLaunchWithoutAskingAndForgotten() throws Exception {
        RealPlayer player = new RealPlayer("Player-1", ADDRESS);
        PlaybackActivity playback = ConnectScreen.connect(player);
        assertNotNull(playback);
        // Both files are polled because the saves can complete after the playback screen appears,
        // and each must list exactly this player.
        assertTrue(AppHost.runUntil(() -> savedAs("serialize_last_devices.dat", 1)
                && savedAs("serialize_activated_devices.dat", 1), 2000));
        playback.onBackPressed();
        ConnectionActivity screen = ConnectScreen.reach(ConnectionActivity.class, 2000);
        assertNotNull(ConnectScreen.awaitRow(screen, "Player-1", 2000));
        // The remembered player is listed under My players, ahead of the found players, which
        // include the demo entry.
        assertEquals("My players Player-1 " + ADDRESS + " Found players Demo DEMO 00:00:00:00:00:00",
                AppHost.texts(screen.findViewById(R.id.device_list)));

        newProcess();
        // Checked before any launch: the selection already comes back from the saved files during
        // onCreate alone.
        assertEquals(ADDRESS, BleScanner.getInstance().getSelectedDevice().getAddress());
        // All four flags are true, the set-up in which StartupActivity passes straight through to
        // the connection screen.
        AppHost.phone(true, true, true, true);
        AppHost.launch();
        screen = ConnectScreen.reach(ConnectionActivity.class, 3000);
        // A one-element array lets the lambda record, across every poll, whether the activation
        // label was ever shown, since a plain local could not be assigned inside it.
        boolean[] asked = new boolean[1];
        ConnectionActivity connecting = screen;
        assertTrue(AppHost.runUntil(() -> {
            asked[0] |= connecting.findViewById(R.id.activation_label) != null
                    && connecting.findViewById(R.id.activation_label).isShown();
            // Polling ends once the player has received a write of 0 to the activation request.
            return player.wrote(GattCharacteristicUuid.ACTIVATION_REQUEST, 0);
        }, 10000));
        playback = ConnectScreen.reach(PlaybackActivity.class, 10000);
        assertNotNull(playback);
        // The label never appeared during the whole reconnection, so the user was not asked a
        // second time.
        assertFalse(asked[0]);
        // Asked once (first launch), then only told (0x00) at the second.
        assertEquals("[[1], [0]]", player.writes(GattCharacteristicUuid.ACTIVATION_REQUEST).stream()
                .map(java.util.Arrays::toString).collect(java.util.stream.Collectors.toList()).toString());

        playback.onBackPressed();
        screen = ConnectScreen.reach(ConnectionActivity.class, 2000);
        // The image on the remembered row is what opens the forget dialog, whose text starts with
        // the player's name.
        ConnectScreen.awaitRow(screen, "Player-1", 2000).findViewById(R.id.dive_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).startsWith("Player-1 Forget this player?"));
        // Confirming removes the My players section at once and rewrites both files as empty
        // lists.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued work run briefly so the list redraws before its text is read.
        AppHost.run(10);
        assertFalse(AppHost.texts(screen.findViewById(R.id.device_list)).contains("My players"));
        assertTrue(AppHost.runUntil(() -> savedAs("serialize_last_devices.dat", 0)
                && savedAs("serialize_activated_devices.dat", 0), 2000));
    }
}
