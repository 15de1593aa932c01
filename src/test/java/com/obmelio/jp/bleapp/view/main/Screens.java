package com.obmelio.jp.bleapp.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppHost;
import com.obmelio.jp.bleapp.ConnectScreen;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.widget.ScrollLabel;

/** The user's side of the main screens for the tests of jobs 6 to 11: reach them, touch, read. */
final class Screens {
    private Screens() {
    }

    /** Launches the app, taps the DEMO row and waits until the playback screen shows its track. */
    static PlaybackActivity openDemo() {
        ConnectionActivity connection = ConnectScreen.open();
        ConnectScreen.tap(ConnectScreen.awaitRow(connection, "DEMO", 3000));
        PlaybackActivity screen = ConnectScreen.reach(PlaybackActivity.class, 10000);
        assertNotNull("playback screen", screen);
        // Both labels are checked, so the screen is past its first empty draw before the tests
        // read it.
        assertTrue(AppHost.runUntil(() -> "05:00".equals(text(screen, "total_time_label"))
                && "Track-01".equals(text(screen, "track_title_label")), 5000));
        return screen;
    }

    static PlayerDevice device() {
        return (PlayerDevice) BleScanner.getInstance().getSelectedDevice();
    }

    /** A finger down and up on the view, once the view is enabled. */
    static void tap(View view) {
        press(view);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f);
    }

    static void press(View view) {
        // A disabled view would ignore the touch, so wait up to 6 s for it to be enabled and fail
        // otherwise.
        assertTrue("enabled", AppHost.runUntil(view::isEnabled, 6000));
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f);
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; a hold is made by separate down and up
        // calls with time run between them.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Recycled at once, since dispatch has already used the event.
        event.recycle();
        // 20 ms of run time lets handlers posted by the touch run before the next step.
        AppHost.run(20);
    }

    /** The app's resource id of this type by its name. */
    static int res(String type, String name) {
        // Gives 0 for an unknown name, and the lookup then finds no view.
        return AppHost.app().getResources().getIdentifier(name, type, AppHost.app().getPackageName());
    }

    /** A view of the screen by its id's name. */
    static View view(Activity screen, String id) {
        return screen.findViewById(res("id", id));
    }

    static View view(View root, String id) {
        return root.findViewById(res("id", id));
    }

    /** performClick once the view is enabled. */
    static void click(Activity screen, String id) {
        View view = view(screen, id);
        assertTrue("enabled", AppHost.runUntil(view::isEnabled, 6000));
        view.performClick();
    }

    /** The text the view shows (TextView or ScrollLabel); null when it is not visible. */
    static String text(Activity screen, String id) {
        return text(view(screen, id));
    }

    static String text(View view) {
        // A hidden view reads as null. expectText cannot assert a hidden view, because
        // expected.equals(null) is false.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ScrollLabel) {
            return ((ScrollLabel) view).getText();
        }
        return ((TextView) view).getText().toString();
    }

    /** Waits up to 8 s for the view to show the text, then asserts it. */
    static void expectText(String expected, Activity screen, String id) {
        // The wait's result is ignored; the assert below reports the view's id and the text it
        // found.
        AppHost.runUntil(() -> expected.equals(text(screen, id)), 8000);
        assertEquals(id, expected, text(screen, id));
    }

    /** Waits up to 8 s for the image view to show the drawable, then asserts it. */
    static void expectIcon(String expected, Activity screen, String id) {
        AppHost.runUntil(() -> expected.equals(icon(screen, id)), 8000);
        assertEquals(id, expected, icon(screen, id));
    }

    /** The name of the drawable the image view shows; null when it shows none or is not visible. */
    static String icon(Activity screen, String id) {
        return icon(view(screen, id));
    }

    static String icon(View view) {
        ImageView image = (ImageView) view;
        if (image.getVisibility() != View.VISIBLE || image.getDrawable() == null) {
            return null;
        }
        // Works only for a drawable created from a resource id.
        return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * Depth-first search returning the first match, the root included; null if there is none.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
