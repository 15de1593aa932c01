/*
 * Tests the volume controls. With the demo player it covers the plus and minus buttons, the
 * short-lived bubble read through bubble() and the slider's getUiValue. With a RealPlayer it
 * covers range notifications that enable the controls, clicks held at the range's ends and the
 * battery icon. Two further tests work on the widgets alone: TaskTimers dropping a run posted by a
 * replaced timer, and VolumeSlideBar's drawing, step rounding and ticking after reattachment.
 * Checks wait on AppHost, and tearDown calls AppHost.reset after each test.
 */
package com.obmelio.jp.bleapp.view.main;

import static com.obmelio.jp.bleapp.view.main.Screens.click;
import static com.obmelio.jp.bleapp.view.main.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.AppHost;
import com.obmelio.jp.bleapp.ConnectScreen;
import com.obmelio.jp.bleapp.RealPlayer;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.util.TaskTimers;
import com.obmelio.jp.bleapp.view.widget.BubbleLayout;
import com.obmelio.jp.bleapp.view.widget.VolumeSlideBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The volume buttons, the bubble and the slider with the demo player; with a real player
 * the range's bounds, the level it reports and the battery icon.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
    /**
     * Notifications on this characteristic carry the level, which the slider follows.
     */
    private static final GattCharacteristicUuid VOLUME = GattCharacteristicUuid.VOLUME_CURRENT_STATUS;

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void plusAndMinusStepTheVolume() {
        PlaybackActivity screen = Screens.openDemo();
        VolumeSlideBar slider = (VolumeSlideBar) view(screen, "volume_slider");
        assertTrue(slider.isEnabled());
        // A delta of 0 demands an exact match; the demo starts at level 0.
        assertEquals(0, slider.getUiValue(), 0);

        click(screen, "volume_plus_button");
        // The bubble shows the new level at once, while the slider is given up to 5 s to catch up.
        assertEquals("1", bubble(screen));
        assertTrue(AppHost.runUntil(() -> slider.getUiValue() == 1, 5000));
        // The demo device's volume of 1 confirms that the click reached the player and did not
        // only change the screen.
        assertEquals(1, (int) Screens.device().getPlaybackState().getVolume());
        assertTrue("the bubble goes", AppHost.runUntil(() -> bubble(screen) == null, 2000));

        // the bubble stays half a second, then goes
        click(screen, "volume_minus_button");
        assertEquals("0", bubble(screen));
        // The bubble still shows after 500 ms plus bubble()'s own 50 ms run, and must then be gone
        // within 1500 ms.
        AppHost.run(500);
        assertEquals("0", bubble(screen));
        assertTrue("the bubble goes", AppHost.runUntil(() -> bubble(screen) == null, 1500));
        assertTrue(AppHost.runUntil(() -> slider.getUiValue() == 0, 5000));
    }

    @Test
    public void realPlayerRangeBoundsLevelAndBattery() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        // A range of all zeros leaves no usable range.
        player.set(GattCharacteristicUuid.VOLUME_RANGE, new byte[] {0, 0, 0});
        PlaybackActivity screen = ConnectScreen.connect(player);
        assertNotNull(screen);
        View plus = view(screen, "volume_plus_button");
        View minus = view(screen, "volume_minus_button");
        VolumeSlideBar slider = (VolumeSlideBar) view(screen, "volume_slider");
        // no usable range: all disabled
        AppHost.run(500);
        assertFalse(plus.isEnabled() || minus.isEnabled() || slider.isEnabled());

        // a range of step 1 from 0 to 30 (the bytes: step, maximum, minimum); the slider follows the level
        assertTrue(player.notify(GattCharacteristicUuid.VOLUME_RANGE, new byte[] {1, 30, 0}));
        assertTrue(AppHost.runUntil(() -> plus.isEnabled() && minus.isEnabled() && slider.isEnabled(), 3000));
        assertTrue(player.notify(VOLUME, new byte[] {30}));
        assertTrue(AppHost.runUntil(() -> slider.getUiValue() == 30, 3000));
        // At the maximum of 30, plus leaves the bubble at 30: the level does not pass the top.
        plus.performClick();
        assertEquals("30", bubble(screen));
        assertTrue(player.notify(VOLUME, new byte[] {0}));
        assertTrue(AppHost.runUntil(() -> slider.getUiValue() == 0, 3000));
        // At 0, minus leaves the bubble at 0.
        minus.performClick();
        assertEquals("0", bubble(screen));
        plus.performClick();
        assertEquals("1", bubble(screen));
        // Of the three clicks, only the step from 0 to 1 may be written; after the first write the
        // extra 300 ms wait and the count of one confirm that the clicks at the ends wrote
        // nothing.
        assertTrue(AppHost.runUntil(() -> player.writes(GattCharacteristicUuid.VOLUME_CONTROL).size() == 1, 3000));
        AppHost.run(300);
        assertTrue(player.wrote(GattCharacteristicUuid.VOLUME_CONTROL, 1));
        assertEquals(1, player.writes(GattCharacteristicUuid.VOLUME_CONTROL).size());

        // the battery icon follows the level and the charging state
        assertTrue(player.notify(GattCharacteristicUuid.BATTERY_LEVEL, new byte[] {50}));
        Screens.expectIcon("cmn_battery_4", screen, "battey_image");
        assertTrue(player.notify(GattCharacteristicUuid.BATTERY_STATUS, new byte[] {1}));
        Screens.expectIcon("cmn_battery_connected_4", screen, "battey_image");
    }

    @Test
    public void aRescheduledBubbleTimerDropsTheRunItsOldTimerPosted() throws InterruptedException {
        // Timer 0 is first scheduled with no delay; its run is posted to the main looper, and in
        // Robolectric that looper runs nothing until it is idled.
        TaskTimers timers = new TaskTimers(new Handler(Looper.getMainLooper()), 1);
        int[] runs = {0, 0};
        timers.scheduleOnce(0, 0, () -> runs[0]++);
        // the timer thread posts its run; the main thread has not run it yet
        Thread.sleep(200);
        // Replacing timer 0 with a 60 s timer before the looper runs means the earlier post must
        // be dropped when idle runs it.
        timers.scheduleOnce(0, 60000, () -> runs[1]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runs[0]);
        // Still running, because the 60 s replacement is pending; cancelAll stops it so that it
        // does not outlive the test.
        assertTrue(timers.isRunning(0));
        timers.cancelAll();
    }

    @Test
    public void sliderDrawsWithoutALimitImageRoundsToItsStepAndTicksAgainWhenReattached() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VolumeSlideBar bar = new VolumeSlideBar(host);
        bar.setBarDrawable(host.getResources().getDrawable(Screens.res("drawable", "pb_volume_bar_base")));
        bar.setValueDrawable(host.getResources().getDrawable(Screens.res("drawable", "pb_volume_bar_value")));
        bar.setThumb(host.getResources().getDrawable(Screens.res("drawable", "pb_volume_bar_value")));
        bar.setRange(0, 0, 100, 5);
        int[] committed = {-1};
        bar.setListener(new VolumeSlideBar.Listener() {
            @Override
            public void onPress(float position) {
            }

            @Override
            public void onRelease(float position) {
            }

            @Override
            public void onCommit(int position) {
                committed[0] = position;
            }

            @Override
            public void onChange(float position) {
            }
        });
        // the bar runs from half the thumb's 44 dp touch width, 5 px a level
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                host.getResources().getDisplayMetrics()) / 2;
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        // A width of 2 * left + 500 leaves left pixels on each side, so the track spans 500 px.
        frame.addView(bar, new FrameLayout.LayoutParams(2 * left + 500, 48));
        AppHost.run(50);
        // drawn without a limit image
        bar.draw(new Canvas(Bitmap.createBitmap(2 * left + 500, 48, Bitmap.Config.ARGB_8888)));

        // dragged from the thumb to 12.4: the nearest step, 10, is committed
        Screens.touch(bar, MotionEvent.ACTION_DOWN, left);
        // Moving 62 px at 5 px a level gives 12.4, and the nearest step of 5 is 10; the commit is
        // checked before the finger lifts.
        Screens.touch(bar, MotionEvent.ACTION_MOVE, left + 62);
        assertEquals(10, committed[0]);
        Screens.touch(bar, MotionEvent.ACTION_UP, left + 62);

        // off the window and back: held on the thumb and pulled to the end, the level climbs
        // with the limit
        frame.removeView(bar);
        frame.addView(bar, new FrameLayout.LayoutParams(2 * left + 500, 48));
        AppHost.run(50);
        Screens.touch(bar, MotionEvent.ACTION_DOWN, left + 62);
        Screens.touch(bar, MotionEvent.ACTION_MOVE, left + 500);
        // held is the value at the end of the drag; with the finger still at the end, the value
        // must rise within 500 ms, which shows the ticking restarted after the view was re-added.
        float held = bar.getUiValue();
        AppHost.run(500);
        assertTrue(bar.getUiValue() > held);
        Screens.touch(bar, MotionEvent.ACTION_UP, left + 500);
    }

    /** The level the volume bubble shows; null while there is no bubble. */
    static String bubble(PlaybackActivity screen) {
        // Runs 50 ms first so a pending show or hide is applied; find then returns the first
        // BubbleLayout in a depth-first walk of root_frame.
        AppHost.run(50);
        BubbleLayout bubble = Screens.find(view(screen, "root_frame"), BubbleLayout.class);
        if (bubble == null || bubble.getVisibility() != View.VISIBLE) {
            return null;
        }
        return Screens.text(view(bubble, "volume_label"));
    }
}
