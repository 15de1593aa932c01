package com.obmelio.jp.bleapp;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.main.PlaybackActivity;
import com.obmelio.jp.onkyodapcontroller.R;

/**
 * The connection screen as a user meets it (a test helper): reach it from the launcher, find the
 * device list's rows by their text, tap a row (the rows act on touch release), and connect a real
 * player up to the playback screen.
 */
public final class ConnectScreen {
    private ConnectScreen() {
    }

    /** Launches the app (phone with BLE, Bluetooth, permission and location) up to the connection screen. */
    public static ConnectionActivity open() {
        AppHost.phone(true, true, true, true);
        Activity screen = AppHost.launch();
        // If the launch lands on another screen first, this follows the screens it asks for, for
        // up to 5000 ms.
        return screen instanceof ConnectionActivity ? (ConnectionActivity) screen
                : reach(ConnectionActivity.class, 5000);
    }

    /**
     * Follows the screens the app asks for until one of this type shows (others asked for on the
     * way, e.g. the same screen asked twice, are passed through); null if none within maxMillis.
     */
    public static <T extends Activity> T reach(Class<T> type, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        Activity next;
        // The wait left is worked out again on each pass and never goes below 0. The loop ends
        // once follow returns null.
        while ((next = AppHost.follow(Math.max(0, end - System.currentTimeMillis()))) != null) {
            if (type.isInstance(next)) {
                return type.cast(next);
            }
        }
        return null;
    }

    /** The device list's row (a laid-out child of the list) showing this text, or null. */
    public static View row(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.device_list);
        if (list == null || !list.isShown()) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Spaces on both sides make the text match only as whole words. "Player-1" does not
            // match a row reading "Player-10".
            if ((" " + AppHost.texts(row) + " ").contains(" " + text + " ")) {
                return row;
            }
        }
        return null;
    }

    /** Waits up to maxMillis for the row showing text; null if it does not appear. */
    public static View awaitRow(Activity screen, String text, long maxMillis) {
        AppHost.runUntil(() -> row(screen, text) != null, maxMillis);
        // The row is looked up again rather than trusting the wait, so a row that never appeared
        // gives null.
        return row(screen, text);
    }

    /** A finger's tap: press and release on the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Release comes 50 ms after the press, at the same point (1, 1) in the view's coordinates.
        // The rows act on the release, so both events are needed.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Obtained events come from a shared pool; they are returned only after both have been
        // dispatched.
        down.recycle();
        up.recycle();
    }

    /**
     * From the launcher to the playback screen with a real player: it advertises, its row is
     * tapped, and it allows the activation when the app asks (a player the app remembers as
     * activated is not asked). Null if a step does not happen.
     */
    public static PlaybackActivity connect(RealPlayer player) {
        ConnectionActivity screen = open();
        // At -50 the player is heard well enough to be listed.
        player.advertise(-50);
        View row = awaitRow(screen, player.name, 3000);
        if (row == null) {
            return null;
        }
        tap(row);
        // This stops at the first of two writes. A request (0x01) needs the player's answer; a 0
        // write means no question is asked.
        AppHost.runUntil(() -> player.activationRequested()
                || player.wrote(GattCharacteristicUuid.ACTIVATION_REQUEST, 0), 10000);
        if (player.activationRequested()) {
            player.activation(1);
        }
        return reach(PlaybackActivity.class, 10000);
    }
}
