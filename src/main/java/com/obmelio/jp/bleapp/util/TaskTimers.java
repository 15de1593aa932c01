/*
 * Runs delayed or repeating jobs on the thread of a given Android Handler. It uses a fixed number
 * of slots indexed by id, and each slot holds at most one java.util.Timer. Scheduling an id first
 * cancels whatever that slot held. The timer thread only posts to the Handler, where each run
 * checks that its timer still owns the slot before doing any work.
 */
package com.obmelio.jp.bleapp.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TaskTimers {
    private Handler handler;
    private Timer[] timers;

    /**
     * count fixes the valid ids at 0 to count-1; any other id throws
     * ArrayIndexOutOfBoundsException in every method that takes one.
     */
    public TaskTimers(Handler handler, int count) {
        this.handler = handler;
        this.timers = new Timer[count];
    }

    public void cancelAll() {
        for (int i=0; i<this.timers.length; i++) {
            if (this.timers[i] != null) {
                this.timers[i].cancel();
                this.timers[i] = null;
            }
        }
    }

    private TimerTask createTimerTask(final int id, final Runnable task, final boolean finish) {
        // Read after scheduleRepeating or scheduleOnce has stored the new Timer in the slot, so
        // the captured timer is the one this task runs on.
        final Timer timer = timers[id];
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // A slot cancelled or rescheduled after the post was queued no longer holds this
                // timer, so the stale run is dropped.
                if (timers[id] == timer) {
                    if (finish) {
                        // A one-shot ends its timer and clears its slot before running, so the
                        // task can reschedule the same id.
                        timer.cancel();
                        timers[id] = null;
                    }
                    task.run();
                }
            }
        };
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so the job is handed to the Handler rather than
                // run here.
                handler.post(run);
            }
        };
    }

    public void scheduleRepeating(int id, int delay, int period, Runnable task) {
        // Cancelling first stops the old timer, and because the slot is replaced, runs from the
        // old timer that are already posted fail the owner check.
        this.cancel(id);
        this.timers[id] = new Timer();
        this.timers[id].schedule(createTimerTask(id, task, false), delay, period);
    }

    public void scheduleOnce(int id, int delay, Runnable task) {
        this.cancel(id);
        this.timers[id] = new Timer();
        this.timers[id].schedule(createTimerTask(id, task, true), delay);
    }

    public boolean isRunning(int id) {
        // A one-shot reads as running until its posted run executes, not just until its delay
        // elapses.
        return (this.timers[id] != null);
    }

    public void cancel(int id) {
        if (this.timers[id] != null) {
            this.timers[id].cancel();
            this.timers[id] = null;
        }
    }

}
