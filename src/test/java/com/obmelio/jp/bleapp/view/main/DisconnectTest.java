/*
 * Checks that a connected real player dropping while PlaybackActivity is shown brings up a dialog
 * reporting the disconnection, and that its OK button leads back to ConnectionActivity.
 */
package com.obmelio.jp.bleapp.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.obmelio.jp.bleapp.AppHost;
import com.obmelio.jp.bleapp.ConnectScreen;
import com.obmelio.jp.bleapp.RealPlayer;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A real player that drops while the playback screen shows. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void droppedPlayerShowsTheDialogThenTheConnectionScreen() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        PlaybackActivity screen = ConnectScreen.connect(player);
        assertNotNull(screen);
        // There is no dialog before the drop, so the one found afterwards can only come from the
        // drop.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        player.drop();
        // Polls for both existence and showing, since a dialog that has been created need not be
        // showing yet.
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's whole text is its message followed by its one button.
        assertEquals("The player was disconnected. OK", AppHost.texts(dialog.getWindow().getDecorView()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(ConnectScreen.reach(ConnectionActivity.class, 3000));
    }
}
