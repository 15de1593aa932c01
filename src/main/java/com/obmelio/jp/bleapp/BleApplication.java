/*
 * Application subclass that owns process-wide state: the main-thread Handler, a crash logger, and
 * the BleScanner whose connection follows the activity lifecycle. onCreate installs the crash
 * handler, loads stored device data, initializes the scanner and registers lifecycle callbacks
 * that count created and resumed activities. When the last resumed activity pauses, a one-second
 * timer counts idle seconds and at 600 suspends the selected device on the main thread. Any resume
 * cancels that timer and reconnects if Bluetooth is on. When the last created activity is
 * destroyed, the scanner is stopped and dropped until initManager fetches it again. Static helpers
 * start the app's screens.
 */
package com.obmelio.jp.bleapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.appcompat.R;

import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.device.DeviceStore;
import com.obmelio.jp.bleapp.view.StartupActivity;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.main.MenuActivity;
import com.obmelio.jp.bleapp.view.main.PlaybackActivity;
import com.obmelio.jp.bleapp.view.setting.SettingActivity;

import com.obmelio.jp.bleapp.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class BleApplication extends Application {
    /**
     * Created in onCreate and null before then; code posts to it to reach the main thread.
     */
    private static Handler mainHandler;
    /**
     * Activities resumed and not yet paused; when a pause brings it to zero, the idle countdown
     * starts.
     */
    private AtomicInteger resumedCount = new AtomicInteger(0);
    /**
     * Counts created-but-not-destroyed activities; zero triggers a full scanner stop.
     */
    private AtomicInteger createdCount = new AtomicInteger(0);
    private BleScanner manager;
    /**
     * At most one countdown is live at a time: a resume or the last destroy cancels it and clears
     * the field.
     */
    private Timer idleTimer;
    /**
     * Seconds since the last activity paused; written on the timer thread and on the main thread.
     */
    private int idleSeconds;
    static boolean active;

    /**
     * Registered in onCreate; the callbacks run on the main thread, while the timer task below
     * runs on the Timer's own thread.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity,Bundle savedInstanceState) {
                    LogHelper.d("onActivityCreated(" + activity + ", " + savedInstanceState + ")");
                    createdCount.incrementAndGet();
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    LogHelper.d("onActivityStarted(" + activity + ")");
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    LogHelper.d("onActivityResumed(" + activity + ")");
                    resumedCount.incrementAndGet();
                    // Any resume stops the countdown, so the device is suspended only if no
                    // activity returns within 600 seconds. Switching screens pauses the old
                    // activity before the new one resumes, so a timer started in that gap is
                    // cancelled here.
                    if (idleTimer != null) {
                        idleTimer.cancel();
                        idleTimer = null;
                    }
                    // Only a count that already reached the suspend point is reset; a smaller
                    // value is left as is, and the next last-pause sets it to 0 anyway.
                    if (idleSeconds >= 600) {
                        idleSeconds = 0;
                    }
                    // Reconnects on every resume, including after a suspend; skipped before
                    // initManager runs and after the last activity is destroyed.
                    if (manager != null && manager.isBluetoothEnabled()) {
                        manager.connectSelected();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    LogHelper.d("onActivityPaused(" + activity + ")");
                    // decrementAndGet ensures only the pause that brings the count to zero starts
                    // a timer; with no manager there is nothing to suspend, so no timer is
                    // created.
                    if (resumedCount.decrementAndGet() == 0 && manager != null) {
                        idleSeconds = 0;
                        // Held in a local as well as the field, so the task can cancel its own
                        // timer and clear the field only if no newer timer has replaced it.
                        final Timer timer = idleTimer = new Timer();
                        // The first tick comes after 1000 ms and then every 1000 ms, so 600 ticks
                        // is about ten minutes after the last pause.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Ticks once per second on the timer thread; at 600 ticks the
                                // device is suspended on the main thread and this timer is
                                // cancelled, so the later 660 branch is never reached. The field
                                // is cleared only while it still holds this timer.
                                if (++idleSeconds >= 600) {
                                    // suspendSelected is posted to the main thread, and manager is
                                    // checked again there because onActivityDestroyed may have
                                    // nulled it before the post runs.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (manager != null) {
                                                manager.suspendSelected();
                                            }
                                        }
                                    });
                                    timer.cancel();
                                    if (idleTimer == timer) {
                                        idleTimer = null;
                                    }
                                } else if (idleSeconds >= 660) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            manager.notifyOffSelected();
                                        }
                                    });
                                }

                            }
                        }, 1000, 1000);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    LogHelper.d("onActivityStopped(" + activity + ")");
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity,Bundle outState) {
                    LogHelper.d("onActivitySaveInstanceState(" + activity + ", " + outState + ")");
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    LogHelper.d("onActivityDestroyed(" + activity + ")");
                    // Only the destroy that drops the count to zero tears down: the countdown is
                    // cancelled, and the scanner is stopped and set to null, so resumes skip
                    // reconnecting until initManager runs again.
                    if (createdCount.decrementAndGet() == 0) {
                        LogHelper.d("No more activity");
                        if (idleTimer != null) {
                            idleTimer.cancel();
                            idleTimer = null;
                        }
                        if (manager != null) {
                            manager.stop();
                            manager = null;
                        }
                    }
                }
            };

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing ConnectionActivity in the
     * task, so the back stack returns to that point instead of growing.
     */
    public static void startConnectionActivity(Activity activity) {
        Intent intent = new Intent(activity, ConnectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void startStartupActivity(Context context) {
        Intent intent = new Intent(context,StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startPlaybackActivity(Activity activity) {
        final Intent intent = new Intent(activity, PlaybackActivity.class);
        activity.startActivity(intent);
        // Called right after startActivity so that the fade animations replace the default
        // transition for this launch.
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void startMenuActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MenuActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void startSettingActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingActivity.class));
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * The active flag is changed only through activate and deactivate and read through isActive.
     */
    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Idempotent: a later call keeps the existing scanner. It returns true on every path, so the
     * result carries no failure signal.
     */
    public final boolean initManager(){
        if(manager != null) {
            return true;
        }
        manager = BleScanner.getInstance();
        if (manager.isBluetoothEnabled()) {
            manager.connectSelected();
        }

        return true;
    }

    public final BleScanner getManager(){
        return manager;
    }

    /**
     * Requires initManager to have set manager first, because manager is dereferenced without a
     * check. Resets the scanner, then deletes every private file through AppFileStore.
     */
    public final void shutdownManager(){
        manager.reset();

        // ファイル削除
        AppFileStore.getInstance().clearFiles();
    }

    public boolean hasResumedActivities() {
        return resumedCount.get() > 0;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d("onCreate()");

        // The no-argument Handler binds to the calling thread's Looper; onCreate runs on the main
        // thread, so posts land there.
        mainHandler = new Handler();

        // スレッド内でキャッチされない例外処理
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        // モデル情報
        DeviceModel.setModel(getResources().getString(com.obmelio.jp.onkyodapcontroller.R.string.appModel));

        // 各種の初期化
        AppFileStore.getInstance().setContext(this);
        DeviceStore.getInstance().load();
        BleScanner.getInstance().init(this);

        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onTerminate() {
        LogHelper.d("onTerminate()");
        super.onTerminate();
    }

    /**
     * Appends a timestamped stack trace to a crash log in the app-specific external files
     * directory. It then hands the exception to the previously installed handler, so the
     * platform's normal crash handling still happens.
     */
    class CrashHandler implements Thread.UncaughtExceptionHandler {
        private Context context;
        private Thread.UncaughtExceptionHandler defaultHandler;

        private CrashHandler(Context context) {
            this.context = context;
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                CharSequence label = pm.getApplicationLabel(info.applicationInfo);
                Calendar now = new GregorianCalendar();
                // May be null when external storage is unavailable; nothing is written then, but
                // the chained handler still runs.
                File dir = getExternalFilesDir(null);
                if (dir != null)
                {
                    dir.mkdirs();
                    // Named from the app label plus -crash.log and opened in append mode, so each
                    // crash adds to one file.
                    File out = new File(dir, label + "-crash.log");
                    FileOutputStream os = new FileOutputStream(out, true);
                    PrintWriter pw = new PrintWriter(os);
                    // The header is the version name, month/day and time; Calendar.MONTH is
                    // zero-based, hence the +1. %2d pads the hour with a space and %02d zero-pads
                    // minutes and seconds, so 9, 5 and 7 print as " 9:05:07". Lines end with a
                    // bare carriage return.
                    pw.append(String.format("%s  %d/%d %2d:%02d:%02d\r",
                            info.versionName, now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
                            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
                    // The trace goes through the same writer, so it lands in the file when the
                    // writer is flushed and closed below.
                    throwable.printStackTrace(pw);
                    pw.append("\r");
                    pw.flush();
                    pw.close();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Also reached after either caught exception, so a failure while logging still passes
            // the original throwable to the previous handler.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
