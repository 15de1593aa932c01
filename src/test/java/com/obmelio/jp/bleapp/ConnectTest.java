/*
 * Robolectric tests that open the connection screen, tap a listed player and follow it either to
 * the playback screen or back to the list through an alert. Real players are RealPlayer instances
 * advertising on the shadowed scanner, and the demo player is listed without one. Every wait goes
 * through AppHost.runUntil, which lets looper time run so the app and the player move. The checks
 * look at views, the player's recorded writes and connection, and the latest alert dialog, and
 * tearDown resets the shared AppHost state after each test.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.main.PlaybackActivity;
import com.obmelio.jp.bleapp.view.widget.ScrollLabel;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** Connecting the demo and real players, activation and its failures. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    /**
     * A view counts only when it exists in this screen and isShown, which also needs every
     * ancestor visible, so a view under a hidden frame is reported as not shown.
     */
    private static boolean shows(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Returns null while the playback layout has no title label, so the equals checks inside
     * runUntil keep polling instead of throwing.
     */
    private static String title(Activity playback) {
        ScrollLabel title = playback.findViewById(R.id.track_title_label);
        return title == null ? null : title.getText();
    }

    /** Taps the player's row and waits until the app asks the player for activation. */
    private static void tapAndAwaitActivation(ConnectionActivity screen, RealPlayer player) {
        // The row must appear within 3 s. The activation wait then needs both the visible
        // activation label and the player's recorded 0x01 write to ACTIVATION_REQUEST.
        ConnectScreen.tap(ConnectScreen.awaitRow(screen, player.name, 3000));
        assertTrue(AppHost.runUntil(() -> shows(screen, R.id.activation_label)
                && player.activationRequested(), 10000));
    }

    /** Waits for the alert, checks its texts and taps OK; then the list shows again. */
    private static void alertThenList(ConnectionActivity screen, String title, String message) {
        // The dialog must also be showing, so a dialog dismissed in an earlier step does not end
        // the wait.
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String texts = AppHost.texts(alert.getWindow().getDecorView());
        // The collected texts are the failure message, so a mismatch prints everything the dialog
        // displays.
        assertTrue(texts, texts.contains(title) && texts.contains(message));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> shows(screen, R.id.device_list), 2000));
    }

    @Test
    public void demoShowsTheConnectingPageThenPlaybackWithItsData() {
        ConnectionActivity screen = ConnectScreen.open();
        // The DEMO row is listed without any advertisement. The connecting page names the device
        // before playback opens.
        ConnectScreen.tap(ConnectScreen.awaitRow(screen, "DEMO", 2000));
        assertTrue(AppHost.runUntil(() -> shows(screen, R.id.device_name_label), 1000));
        assertEquals("DEMO", ((TextView) screen.findViewById(R.id.device_name_label)).getText().toString());
        PlaybackActivity playback = ConnectScreen.reach(PlaybackActivity.class, 10000);
        assertNotNull(playback);
        assertTrue(AppHost.runUntil(() -> "Track-01".equals(title(playback)), 2000));
    }

    @Test
    public void realPlayerAllowedOnThePlayerOpensPlaybackWithItsData() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        // Set before connecting, so the app's first read of the title returns "Song" instead of
        // the demo value.
        player.set(GattCharacteristicUuid.PLAYBACK_TRACK_TITLE, "Song".getBytes(StandardCharsets.UTF_8));
        ConnectionActivity screen = ConnectScreen.open();
        player.advertise(-50);
        tapAndAwaitActivation(screen, player);
        assertEquals("Allow the connection on Player-1.",
                ((TextView) screen.findViewById(R.id.activation_label)).getText().toString());
        // activation returns true only when the app enabled ACTIVATION_RESULT notifications on the
        // current connection, so this also checks that the app subscribed.
        assertTrue(player.activation(1));
        PlaybackActivity playback = ConnectScreen.reach(PlaybackActivity.class, 10000);
        assertNotNull(playback);
        assertTrue(AppHost.runUntil(() -> "Song".equals(title(playback)), 2000));
    }

    @Test
    public void playerAnsweringBeforeTheAppWaitsStillGetsEveryCommand() {
        // With atOnce the player answers each command before the app's IO thread waits for it.
        // Connecting must still run from the launcher to the playback screen.
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55").atOnce();
        assertNotNull(ConnectScreen.connect(player));
    }

    @Test
    public void refusedOldFirmwareAndCancelEachReturnToTheList() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        // The old player serves neither ACTIVATION_REQUEST nor ACTIVATION_RESULT, so tapping it
        // must give the not-compatible alert instead of the activation page.
        RealPlayer old = new RealPlayer("Player-0", "00:11:22:33:44:66")
                .without(GattCharacteristicUuid.ACTIVATION_REQUEST, GattCharacteristicUuid.ACTIVATION_RESULT);
        ConnectionActivity screen = ConnectScreen.open();
        player.advertise(-50);
        old.advertise(-50);

        tapAndAwaitActivation(screen, player);
        // 0 refuses the connection on the player.
        assertTrue(player.activation(0));
        alertThenList(screen, screen.getString(R.string.alert_connection_fail_title),
                screen.getString(R.string.alert_connection_fail_message, "Player-1"));
        assertFalse(player.connected());

        ConnectScreen.tap(ConnectScreen.awaitRow(screen, "Player-0", 1000));
        alertThenList(screen, screen.getString(R.string.alert_connect_not_compatible_title),
                screen.getString(R.string.alert_connect_not_compatible_message1, "Player-0"));

        // Kept so that assertSame after the cancel proves no new alert was created.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        tapAndAwaitActivation(screen, player);
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(AppHost.runUntil(() -> shows(screen, R.id.device_list), 3000));
        // An extra 500 ms gives a late alert time to appear before the check.
        AppHost.run(500);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(player.connected());
    }
}
