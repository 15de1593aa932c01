package com.obmelio.jp.bleapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app on a phone with Bluetooth LE, Bluetooth on, the location
 * permission granted and location on, the way the phone's launcher does, lets time run until the
 * connection screen shows its device list, and prints each screen reached and the list's rows.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void start() {
        AppHost.phone(true, true, true, true);
        Activity screen = AppHost.launch();
        // Each screen gets 2 s to show a visible list with rows; if none appears, up to 5 s for
        // the screen it starts next. A null next screen ends the loop.
        while (screen != null) {
            System.out.println("screen: " + screen.getClass().getSimpleName());
            // An effectively final copy for the lambda, since screen is reassigned.
            Activity current = screen;
            final ListView[] list = new ListView[1];
            AppHost.runUntil(() -> (list[0] = findList(current.getWindow().getDecorView())) != null
                    && list[0].getCount() > 0, 2000);
            if (list[0] != null && list[0].getCount() > 0) {
                for (int i = 0; i < list[0].getCount(); i++) {
                    // A null convertView makes the adapter build a fresh row for each position.
                    View row = list[0].getAdapter().getView(i, null, list[0]);
                    System.out.println("  row: " + AppHost.texts(row));
                }
                break;
            }
            screen = AppHost.follow(5000);
        }
    }

    private static ListView findList(View view) {
        // Hidden branches are not searched; the first visible list in depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
