/*
 * Checks the playback screen's alert popup against a real player. For each alert code from 1 to 9
 * notified on ALERT, the popup must show the player's name, the alert's title and any message
 * string, its buttons and, for three shutdown codes, a power-off icon. It must hide again when the
 * player notifies 0. The test then checks the answers written to USER_RESPONSE: Cancel on code 2
 * writes 0, OK on code 4 writes 1, and OK on shutdown code 7 writes nothing but disconnects and
 * returns to the connection screen.
 */
package com.obmelio.jp.bleapp.view.main;

import static com.obmelio.jp.bleapp.view.main.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obmelio.jp.bleapp.AppHost;
import com.obmelio.jp.bleapp.ConnectScreen;
import com.obmelio.jp.bleapp.RealPlayer;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alert popup for each alert a real player raises, its answers and shutdowns. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private static final GattCharacteristicUuid ALERT = GattCharacteristicUuid.ALERT;
    private static final GattCharacteristicUuid RESPONSE = GattCharacteristicUuid.USER_RESPONSE;
    /** Alert codes 1 to 9: the strings' names and the icon of the shutdown alerts. */
    private static final String[][] ALERTS = {
        {"playbackerr", null}, {"volume_over", null}, {"volume_expose", null}, {"low_battery", null},
        {"no_battery", "poweroff_outofcharge"}, {"hitemp", null}, {"hitemp_shutdown", "poweroff_toohot"},
        {"lotemp", null}, {"lotemp_shutdown", "poweroff_toocold"},
    };

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static String string(String name) {
        // Looks a string up by name through Screens.res. A name without a resource gives id 0, and
        // then null is returned, so a message string that does not exist counts as absent.
        int id = Screens.res("string", name);
        return id == 0 ? null : AppHost.app().getString(id);
    }

    /** The player raises the alert; waits until the popup shows it. */
    private static View raise(RealPlayer player, View frame, int code) {
        // The notify must succeed, so a failed raise fails at once rather than after the 3000
        // wait.
        assertTrue(player.notify(ALERT, new byte[] {(byte) code}));
        // The code goes into the failure message so that a broken alert names its own code.
        assertTrue("alert " + code, AppHost.runUntil(() -> frame.getVisibility() == View.VISIBLE, 3000));
        return frame;
    }

    @Test
    public void eachAlertShowsAndIsAnswered() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        PlaybackActivity screen = ConnectScreen.connect(player);
        assertNotNull(screen);
        View frame = view(screen, "popup_alert_frame");
        // Codes run from 1 to ALERTS.length, and row code - 1 describes each code.
        for (int code = 1; code <= ALERTS.length; code++) {
            raise(player, frame, code);
            String name = ALERTS[code - 1][0];
            String message = string("alert_" + name + "_message");
            // For example, code 2 gives the name, the volume_over title, its message if that
            // string exists, then Cancel and OK, all joined by single spaces.
            String expected = "Player-1 " + string("alert_" + name + "_title") + (message == null ? "" : " " + message)
                    + (code == 2 ? " Cancel" : "") + " OK";
            assertEquals(expected, AppHost.texts(frame));
            // For the codes without a shutdown icon, Screens.icon is expected to return null.
            assertEquals(ALERTS[code - 1][1], Screens.icon(view(frame, "icon_image")));
            // the player takes the alert back: the popup goes
            assertTrue(player.notify(ALERT, new byte[] {0}));
            // Taking the alert back hides the popup with INVISIBLE, not GONE.
            assertTrue(AppHost.runUntil(() -> frame.getVisibility() == View.INVISIBLE, 3000));
        }

        // Cancel and OK answer the alerts that want an answer and clear them
        View cancel = view(raise(player, frame, 2), "cancel_button");
        cancel.performClick();
        // Cancel writes 0 and OK writes 1, and each answer also hides the popup.
        assertTrue(AppHost.runUntil(() -> player.wrote(RESPONSE, 0), 3000));
        assertEquals(View.INVISIBLE, frame.getVisibility());
        view(raise(player, frame, 4), "ok_button").performClick();
        assertTrue(AppHost.runUntil(() -> player.wrote(RESPONSE, 1), 3000));
        assertEquals(View.INVISIBLE, frame.getVisibility());
        // The answer count so far, used to show below that the shutdown alert adds no answer.
        int answers = player.writes(RESPONSE).size();

        // OK on a shutdown alert disconnects and returns to the connection screen, unanswered
        view(raise(player, frame, 7), "ok_button").performClick();
        assertTrue(ConnectScreen.reach(ConnectionActivity.class, 3000) != null);
        assertTrue(AppHost.runUntil(() -> !player.connected(), 3000));
        assertEquals(answers, player.writes(RESPONSE).size());
        // The popup is no longer shown, since its screen has been left.
        assertFalse(frame.isShown());
    }
}
