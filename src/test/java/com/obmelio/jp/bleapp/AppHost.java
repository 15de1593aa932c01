package com.obmelio.jp.bleapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.device.DeviceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone under the app, for the start and the tests: Robolectric's shadows set up as a phone
 * with or without BLE, Bluetooth, the location permission and location; time that runs for the
 * app's real timer threads and the main looper together; activities started the way Android
 * starts them.
 */
public final class AppHost {
    /**
     * These are static, so they outlive a test; reset() empties them through close() between
     * tests.
     */
    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Every pause in this class removes the controller from this set first, so no activity is
     * paused twice.
     */
    private static final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Location is on or off as a whole: the GPS and network providers are always set together.
     */
    public static void phone(boolean ble, boolean bluetoothOn, boolean permission, boolean locationOn) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        if (permission) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
    }

    /** Lets the app's timer threads and the main looper's clock run for the given time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs time in 10 ms steps until the condition holds; false if it still fails after maxMillis. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        // Each step runs what is due on the main looper and checks the condition. It then sleeps
        // 10 ms of real time for the timer threads and moves the looper clock 10 ms. maxMillis
        // 2000 gives 201 checks plus the final one.
        for (long t = 0; t <= maxMillis; t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; the loop still goes on.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checks once more after the last step, so a change made during that step still counts.
        return condition.getAsBoolean();
    }

    /** Creates, starts and resumes an activity for the intent, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent needs an explicit component; its class is loaded by name.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            resumed.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's start: the app's launcher activity from the manifest. */
    public static <T extends Activity> T launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /**
     * Waits until an activity of the app has asked for another one, then pauses the current one
     * and starts the next; null if none was asked for within maxMillis.
     */
    public static <T extends Activity> T follow(long maxMillis) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each request is followed only
        // once.
        runUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, maxMillis);
        // An intent without a component is consumed all the same, and nothing is started.
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            if (resumed.remove(controller)) {
                controller.pause().stop();
            }
        }
        return start(next[0]);
    }

    /** The home button: pauses and stops the activity in front; the app goes to the background. */
    public static void home() {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (resumed.remove(controller)) {
                controller.pause().stop();
            }
        }
    }

    /** Back to the app after home(): the last activity started restarts and resumes. */
    public static void comeBack() {
        // Needs at least one started activity; does nothing if the front one is already resumed.
        ActivityController<? extends Activity> front = controllers.get(controllers.size() - 1);
        if (resumed.add(front)) {
            front.restart().resume();
        }
    }

    /** Pauses, stops and destroys every activity started, as when the user leaves the app. */
    public static void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (resumed.remove(controller)) {
                controller.pause().stop();
            }
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        controllers.clear();
    }

    /** Ends the app's process state so that the next test's application starts anew. */
    public static void reset() {
        close();
        // The static fields named here must exist in those classes, or reset() throws
        // IllegalStateException.
        clear(BleScanner.class, "instance");
        clear(DeviceStore.class, "instance");
        clear(AppFileStore.class, "instance");
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a view shows, in layout order, visible ones only. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Each text gets a trailing space; texts() trims the last one.
                out.append(text).append(' ');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
