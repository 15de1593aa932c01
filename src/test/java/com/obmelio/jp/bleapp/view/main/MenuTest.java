/*
 * Opens the demo player's playback screen and follows its right button to MenuActivity. It checks
 * the menu's title and list rows, then returns with the left button and checks that the playback
 * screen still shows the demo's track.
 */
package com.obmelio.jp.bleapp.view.main;

import static com.obmelio.jp.bleapp.view.main.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.obmelio.jp.bleapp.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu screen from the playback screen's right button, and back. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void menuShowsTheDemoAndGoesBack() {
        PlaybackActivity playback = Screens.openDemo();
        click(playback, "right_button");
        Activity menu = AppHost.follow(3000);
        assertTrue("menu screen: " + menu, menu instanceof MenuActivity);
        assertEquals("Menu", Screens.text(menu, "title_label"));
        ListView list = Screens.find(menu.getWindow().getDecorView(), ListView.class);
        // Lets the list lay out its rows before the children are read.
        AppHost.run(100);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row ends with '|', so the empty row after the header shows up as two bars in a
            // row.
            rows.append(AppHost.texts(list.getChildAt(i))).append('|');
        }
        assertEquals("Player information||Name DEMO|Address 00:00:00:00:00:00|Software version 0.00|",
                rows.toString());

        click(menu, "left_button");
        Activity back = AppHost.follow(3000);
        assertTrue("playback screen: " + back, back instanceof PlaybackActivity);
        Screens.expectText("Track-01", back, "track_title_label");
    }
}
