/*
 * Checks the crash handler the application installs as the default. It swaps the handler's private
 * defaultHandler through reflection for a recording lambda, then crashes two threads. It checks
 * that both exceptions were passed on and that the log file holds a header before each stack
 * trace, in order.
 */
package com.obmelio.jp.bleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An uncaught exception on any thread appends the version, the date line and the stack
 * trace to "<label>-crash.log" in the external files folder, then reaches the handler that was
 * there before (here a recording one, put in its place since the application is created first).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void uncaughtExceptionsAreAppendedThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The enclosing class proves the installed handler is nested in BleApplication.
        assertEquals(BleApplication.class, installed.getClass().getEnclosingClass());
        // The field is found by its name, so renaming defaultHandler breaks this test.
        Field previous = installed.getClass().getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        List<Throwable> passedOn = new ArrayList<>();
        previous.set(installed, (Thread.UncaughtExceptionHandler) (thread, e) -> passedOn.add(e));
        File log = new File(AppHost.app().getExternalFilesDir(null), "BLE Remote-crash.log");
        // Deleted first because crashes are appended, so the file holds only these two.
        log.delete();

        Calendar today = Calendar.getInstance();
        crash("first failure");
        crash("second failure");

        assertEquals(2, passedOn.size());
        assertEquals("second failure", passedOn.get(1).getMessage());
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Version 1.0, two spaces, month/day, an hour padded to two characters with a space, then
        // a carriage return. For example "1.0  3/7  9:05:02\r" gives month 3 and day 7.
        Matcher header = Pattern.compile("1\\.0  (\\d+)/(\\d+) [ \\d]\\d:\\d\\d:\\d\\d\r").matcher(text);
        // lookingAt anchors the first header at the very start of the file.
        assertTrue(text, header.lookingAt());
        assertEquals(today.get(Calendar.MONTH) + 1, Integer.parseInt(header.group(1)));
        assertEquals(today.get(Calendar.DATE), Integer.parseInt(header.group(2)));
        int second = text.indexOf("java.lang.IllegalStateException: second failure");
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: first failure", header.end()));
        assertTrue(text, text.indexOf("at " + CrashLogTest.class.getName()) > 0);
        // The next header must come before the second trace, so each crash writes its own header.
        assertTrue(text, header.find(header.end()) && header.start() < second);
    }

    /**
     * join lets the handler finish before the next crash, which keeps the two entries in order in
     * the file.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }
}
