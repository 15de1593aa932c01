/*
 * Exercises the playback screen under Robolectric in two ways. The demo tests open the screen
 * through the connection list and drive it with the Screens helpers. The real-player tests connect
 * a RealPlayer, push characteristic notifications and check the operation bytes the app writes
 * back. Screen updates land asynchronously, so every check waits on AppHost.run or runUntil
 * instead of asserting at once. A ScrollLabel check runs on its own in a bare Activity, and
 * tearDown calls AppHost.reset after each test.
 */
package com.obmelio.jp.bleapp.view.main;

import static com.obmelio.jp.bleapp.view.main.Screens.click;
import static com.obmelio.jp.bleapp.view.main.Screens.expectIcon;
import static com.obmelio.jp.bleapp.view.main.Screens.expectText;
import static com.obmelio.jp.bleapp.view.main.Screens.tap;
import static com.obmelio.jp.bleapp.view.main.Screens.text;
import static com.obmelio.jp.bleapp.view.main.Screens.touch;
import static com.obmelio.jp.bleapp.view.main.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.bleapp.AppHost;
import com.obmelio.jp.bleapp.ConnectScreen;
import com.obmelio.jp.bleapp.DeviceModel;
import com.obmelio.jp.bleapp.RealPlayer;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.view.widget.ScrollLabel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * The playback screen with the demo player, in both model views; with a real player the
 * rules of previous/restart and holding, love/ban, the MQA badge and the availability flags.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * lastOperation reads the writes to this characteristic; the first byte of the newest write is
     * the operation code that the tests compare with 0x0C, 0x04, 0x06, 0x07, 0x01, 0x0A and 0x0B.
     */
    private static final GattCharacteristicUuid OPERATION = GattCharacteristicUuid.PLAYBACK_OPERATION;
    /**
     * Both model layouts must show this same format line for the demo track.
     */
    private static final String FORMAT = "MP3 44.1kHz 16bit / PCM 44.1kHz 16bit";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void demoTrackAndControls() {
        // openDemo returns only once the total time reads 05:00 and the title reads Track-01, so
        // every check below starts from the first track at zero.
        PlaybackActivity screen = Screens.openDemo();
        expectText("Album", screen, "album_label");
        expectText("Artist", screen, "artist_label");
        expectText("Library", screen, "source_label");
        expectText(FORMAT, screen, "format_label");
        expectText("00:00", screen, "current_time_label");
        expectIcon("cmn_battery_7", screen, "battey_image");
        expectIcon("pb_play", screen, "play_button");

        // repeat cycles off, one, all, off; shuffle toggles; thumbs up lights
        for (String mode : new String[] {"pb_repeat_one", "pb_repeat_all", "pb_repeat_off"}) {
            click(screen, "repeat_button");
            expectIcon(mode, screen, "repeat_button");
        }
        click(screen, "random_button");
        expectIcon("pb_shuffle_on", screen, "random_button");
        click(screen, "random_button");
        expectIcon("pb_shuffle_off", screen, "random_button");
        click(screen, "menu2_button");
        expectIcon("pb_thumbsup_on", screen, "menu2_button");

        // dragging the seek bar to its middle seeks the player to 150 s
        View seek = view(screen, "seek_bar");
        // The demo track's total is 05:00, or 300 s, so half the bar's width is 150 s, shown as
        // 02:30; the label follows the finger on ACTION_DOWN, while the device is checked only
        // after the release.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f);
        expectText("02:30", screen, "current_time_label");
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f);
        // runUntil polls for up to 3000 ms and returns whether the condition came true; asserting
        // its result turns a timeout into a failure.
        assertTrue(AppHost.runUntil(() -> Screens.device().getPlaybackState().getElapsedTime() == 150, 3000));
        expectText("02:30", screen, "current_time_label");

        // play counts up each second and shows pause; pause stops the count
        click(screen, "play_button");
        // expectText waits up to 8 s each time, so seeing 02:31 and then 02:32 shows the clock
        // ticking upward from the seek position.
        expectText("02:31", screen, "current_time_label");
        expectText("02:32", screen, "current_time_label");
        expectIcon("pb_pause", screen, "play_button");
        click(screen, "play_button");
        expectIcon("pb_play", screen, "play_button");
        // Reads the time just after the pause; after 1500 ms a clock that still ran would have
        // moved at least one second.
        String stopped = text(screen, "current_time_label");
        AppHost.run(1500);
        assertEquals(stopped, text(screen, "current_time_label"));

        // next and previous change the track
        tap(view(screen, "next_button"));
        expectText("Track-02", screen, "track_title_label");
        tap(view(screen, "prev_button"));
        expectText("Track-01", screen, "track_title_label");

        // a stop leaves no track number: a restart (the demo goes back) then loads the first track
        tap(view(screen, "next_button"));
        expectText("Track-02", screen, "track_title_label");
        Screens.device().stop();
        // Lets the stop reach the screen before the restart is issued.
        AppHost.run(200);
        Screens.device().restartTrack();
        expectText("Track-01", screen, "track_title_label");
    }

    @Test
    public void aLabelHiddenWhileItScrollsScrollsNoMore() {
        // A bare Activity hosts the label alone, so the redraw check does not depend on the
        // playback screen's own updates.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollLabel label = new ScrollLabel(host);
        label.setText("A title far too long for the narrow label that shows it");
        // A 100 px width is far narrower than the text, so the label has to scroll.
        host.setContentView(label, new ViewGroup.LayoutParams(100, 40));
        // hidden 300 ms into the scroll, which starts after a five-second pause
        new Handler(Looper.getMainLooper()).postDelayed(() -> label.setVisibility(View.GONE), 5300);
        // Idling 5500 ms runs the hide at 5300 ms and 200 ms beyond it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        // Clears the flag so that only redraws requested after the hide count.
        shadowOf(label).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Twelve more seconds with no invalidation means the hidden label no longer animates.
        assertFalse(shadowOf(label).wasInvalidated());
    }

    @Test
    public void secondModelShowsTheSameData() {
        // The model is set before the screen opens; the scroll_frame check then confirms which
        // layout was used.
        DeviceModel.setModel("pioneer");
        PlaybackActivity screen = Screens.openDemo();
        assertTrue("the second model's layout", view(screen, "scroll_frame") != null);
        expectText("Album", screen, "album_label");
        expectText("Artist", screen, "artist_label");
        // The second layout holds scrolling copies of the title, album and artist next to the
        // plain labels, and each copy must carry the same text.
        expectText("Track-01", screen, "track_title_scroll_label");
        expectText("Album", screen, "album_scroll_label");
        expectText("Artist", screen, "artist_scroll_label");
        expectText("Library", screen, "source_label");
        expectText(FORMAT, screen, "format_label");
        expectText("00:00", screen, "current_time_label");
        click(screen, "play_button");
        expectText("00:01", screen, "current_time_label");
        expectIcon("pb_pause", screen, "play_button");
    }

    /** The player's status changes (play, then pause): the app reads its availability and unlocks the buttons. */
    private static void unlock(PlaybackActivity screen, RealPlayer player) {
        // A status of 1 followed by 2 is the play-then-pause change; the 50 ms run gives the first
        // notification time to reach the app before the second.
        assertTrue(player.notify(GattCharacteristicUuid.PLAYBACK_STATUS, new byte[] {1}));
        AppHost.run(50);
        assertTrue(player.notify(GattCharacteristicUuid.PLAYBACK_STATUS, new byte[] {2}));
        // An enabled play button is taken as the sign that availability was read; later press and
        // click calls wait on isEnabled.
        assertTrue(AppHost.runUntil(() -> view(screen, "play_button").isEnabled(), 3000));
    }

    private static int lastOperation(RealPlayer player) {
        List<byte[]> writes = player.writes(OPERATION);
        // -1 stands for nothing written yet and matches no operation code, so runUntil callers
        // keep waiting; for example, writes [0x0C] then [0x04] yield 4.
        return writes.isEmpty() ? -1 : writes.get(writes.size() - 1)[0];
    }

    @Test
    public void realPlayerPreviousRestartAndHolds() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        PlaybackActivity screen = ConnectScreen.connect(player);
        assertNotNull(screen);
        // a tap on previous: "previous" (0x0C) up to 5 s into the track, "restart" (0x04) after
        for (int[] c : new int[][] {{5, 0x0C}, {6, 0x04}}) {
            // The elapsed time goes as four little-endian bytes; {5, 0, 0, 0} is 5 s.
            assertTrue(player.notify(GattCharacteristicUuid.PLAYBACK_ELASPED_TIME, new byte[] {(byte) c[0], 0, 0, 0}));
            // Waiting for "00:05" or "00:06" makes sure the app holds the new time before the tap.
            expectText(String.format("00:%02d", c[0]), screen, "current_time_label");
            tap(view(screen, "prev_button"));
            assertTrue(AppHost.runUntil(() -> lastOperation(player) == c[1], 3000));
            // Unlocks again so that the next tap's wait for an enabled button succeeds.
            unlock(screen, player);
        }
        // holding next fast-forwards (0x06), holding previous rewinds (0x07); each release plays (0x01)
        for (String[] hold : new String[][] {{"next_button", "6"}, {"prev_button", "7"}}) {
            View button = view(screen, hold[0]);
            // press sends only ACTION_DOWN, so the button stays held through the 1000 ms run
            // before the code is read.
            Screens.press(button);
            AppHost.run(1000);
            assertEquals(Integer.parseInt(hold[1]), lastOperation(player));
            touch(button, MotionEvent.ACTION_UP, button.getWidth() / 2f);
            assertTrue(AppHost.runUntil(() -> lastOperation(player) == 1, 3000));
            unlock(screen, player);
        }
    }

    @Test
    public void realPlayerLengthMqaLoveBanAndAvailability() {
        RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
        // Values set before connect are the ones the app reads on connection; source 3 is the
        // source that shows love and ban below.
        player.set(GattCharacteristicUuid.PLAYBACK_SOURCE, new byte[] {3});
        player.set(GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT, "MQA".getBytes(StandardCharsets.UTF_8));
        player.set(GattCharacteristicUuid.TRACKNINFO_INPUT_SAMPLING_FREQ, "352.8kHz".getBytes(StandardCharsets.UTF_8));
        // 0x0E * 256 + 0x8D = 3584 + 141 = 3725 s, and 3725 = 3600 + 120 + 5, which is the "
        // 1:02:05" expected.
        player.set(GattCharacteristicUuid.TRACKNINFO_TOTALTIME, new byte[] {(byte) 0x8D, 0x0E, 0, 0});
        PlaybackActivity screen = ConnectScreen.connect(player);
        assertNotNull(screen);
        // a track of 3725 s (little-endian)
        expectText(" 1:02:05", screen, "total_time_label");
        // an MQA input shows the badge with the rate instead of the format line
        expectIcon("pb_mqa_valid", screen, "format_mqa_dot");
        assertTrue(view(screen, "format_mqa").isShown());
        expectText("352.8kHz", screen, "format_mqa_label");
        // text returns null for a view that is not VISIBLE, so this asserts that the plain format
        // line is hidden.
        assertEquals(null, text(screen, "format_label"));
        player.set(GattCharacteristicUuid.TRACKNINFO_INPUT_AUDIO_FORMAT, "MQA Studio".getBytes(StandardCharsets.UTF_8));
        // set alone only changes the stored value; the source notification is how the test gets
        // the app to read the new format.
        assertTrue(player.notify(GattCharacteristicUuid.PLAYBACK_SOURCE, new byte[] {3}));
        expectIcon("pb_mqa_studio", screen, "format_mqa_dot");

        // the source that uses love and ban
        expectIcon("pb_love_off", screen, "menu2_button");
        expectIcon("pb_ban_off", screen, "menu1_button");
        click(screen, "menu2_button");
        // Love writes 0x0A and ban writes 0x0B.
        assertTrue(AppHost.runUntil(() -> lastOperation(player) == 0x0A, 3000));
        click(screen, "menu1_button");
        assertTrue(AppHost.runUntil(() -> lastOperation(player) == 0x0B, 3000));
        // A thumbs status of 1 must light the love icon.
        assertTrue(player.notify(GattCharacteristicUuid.PLAYBACK_THUMBS_STATUS, new byte[] {1}));
        expectIcon("pb_love_on", screen, "menu2_button");

        // only play and pause available: the other buttons go
        player.set(GattCharacteristicUuid.PLAYBACK_OPERATION_AVAILABILITY, new byte[] {0x03, 0x00});
        unlock(screen, player);
        // Waits for next to hide before checking each button's visibility directly.
        assertTrue(AppHost.runUntil(() -> !view(screen, "next_button").isShown(), 3000));
        for (String id : new String[] {"prev_button", "next_button", "repeat_button", "random_button",
                "menu1_button", "menu2_button"}) {
            // INVISIBLE rather than GONE, so the hidden buttons keep their place in the layout.
            assertEquals(id, View.INVISIBLE, view(screen, id).getVisibility());
        }
        assertTrue(view(screen, "play_button").isShown());
    }
}
