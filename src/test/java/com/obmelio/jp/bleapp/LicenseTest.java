/*
 * Opens the licence screen from the second row of the settings list and compares its text with the
 * files under src/main/assets/licenses. The files are read in sorted name order, each line
 * followed by a newline and each file by a blank line. Turning Bluetooth off must show the off
 * frame and hide the on frame, the title and the left button.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.view.setting.LicenseActivity;
import com.obmelio.jp.onkyodapcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The licence screen, opened from the settings' licence row, shows the texts under
 * assets/licenses, each followed by a blank line; Bluetooth off swaps in its off frame.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void showsLicenceTextsAndBluetoothOffFrame() throws Exception {
        Activity settings = SettingTest.openSettings();
        ListView list = settings.findViewById(R.id.settings_list);
        // The settings list has two rows, and the second opens the licence screen.
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2, 2000));
        list.getChildAt(1).performClick();
        Activity licence = AppHost.follow(2000);
        assertTrue(licence instanceof LicenseActivity);

        StringBuilder expected = new StringBuilder();
        // The path is relative to the test's working directory, and sorting by name sets the
        // expected order of the texts.
        File[] files = new File("src/main/assets/licenses").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                expected.append(line).append('\n');
            }
            expected.append('\n');
        }
        // Makes sure real licence text was read, so an empty folder cannot match an empty label.
        assertTrue(expected.length() > 100);
        assertEquals(expected.toString(),
                ((TextView) licence.findViewById(R.id.license_label)).getText().toString());
        assertEquals("Licenses", ((TextView) licence.findViewById(R.id.title_label)).getText().toString());
        assertTrue(SettingTest.shown(licence, R.id.left_button));

        // With Bluetooth off, the title and the back button go along with the on frame.
        SettingTest.bluetooth(false);
        assertTrue(AppHost.runUntil(() -> SettingTest.shown(licence, R.id.bluetooth_off_frame), 2000));
        assertFalse(SettingTest.shown(licence, R.id.bluetooth_on_frame));
        assertFalse(SettingTest.shown(licence, R.id.left_button));
        assertFalse(SettingTest.shown(licence, R.id.title_label));
    }
}
