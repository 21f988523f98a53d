/*
 * Runs one low-priority daemon thread that wakes every configured number of minutes and checks
 * whether the remote files differ from the last recorded sync; if they do, it opens the sync
 * screen. getAppTimer hands out the shared instance, setMin sets the period, and startIfNecesary
 * starts the thread only for a positive period. Each check holds TaskSync.lock and skips the round
 * while the current TaskSync._back is still running.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.content.Intent;
import android.util.Log;

import com.belviria.movil.movilpost.App;

public final class SyncTimer implements Runnable {
    private static String TAG = SyncTimer.class.getSimpleName();
    private long delay;
    private static SyncTimer appTimer;
    private Thread thread;


    public static SyncTimer getAppTimer() {
        if (appTimer == null) {
            appTimer = new SyncTimer();
        }
        return appTimer;
    }


    private SyncTimer() {
    }


    /**
     * A Java thread can be started only once, so a terminated thread is replaced with a fresh one.
     * Marking it as a daemon keeps it from holding the process open.
     */
    private Thread thread() {

        if (thread != null && thread.getState() == Thread.State.TERMINATED) {
            thread = null;
        }

        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
        }

        return thread;
    }

    public void start() {
        stop();
        thread().start();
    }

    /**
     * The interrupt wakes wait() in run, which breaks the loop. Clearing the field makes the next
     * thread() call build a new thread.
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * If min is 0 or less, delay is 0 and nothing starts. An already started thread is left alone,
     * because only a thread in state NEW is started.
     */
    public void startIfNecesary(int min) {
        setMin(min);
        if (this.delay < 1) return;
        Thread th = thread();

        if (th.getState() == Thread.State.NEW) {
            th.start();
        }
    }


    public void setMin(int min){
        // Converts minutes to milliseconds, so 5 becomes 300000. The product is computed in int,
        // so min must stay at or below 35791 to fit.
        this.delay = min * 60000;
    }


    @Override
    public void run() {

        // wait() requires owning this monitor. delay is reread on every pass, so a setMin call
        // takes effect after the current wait, and a zero period ends the thread.
        synchronized (this) {
            for (;;) {

                long delay = this.delay;
                if (delay <= 0) return;
                try {
                    wait(delay);
                    // If the period was cleared during the wait, the loop goes back to the top,
                    // where delay <= 0 makes run return.
                    if (this.delay < 1) continue;
                }
                catch (InterruptedException e) {
                    break;
                }

                try {
                    // This is the same lock TaskSync.execute holds, so no new sync can register
                    // itself while this check runs.
                    synchronized (TaskSync.lock) {
                        TaskSync back = TaskSync._back;
                        if (back != null && back.isRunning()) {
                            // a sync is already in progress, skip this round
                        } else if (hayCambios()) {
                            Log.w(TAG, "hay cambios");
                            preguntarUsuario();
                        } else {
                            Log.i(TAG, "no hay hay cambios");
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean hayCambios() throws Exception {
        Log.d(TAG, "hayCambios");
        try (TaskSync task = TaskSync.newTaskSync()) {
            task.open();
            task.readFiles();
            // The cast requires newTaskSync to return a DbSync. Its files() set is compared
            // against the stored timestamps.
            return !TaskSync.eq(((DbSync) task).files());
        }
    }

    private void preguntarUsuario() {
        Log.d(TAG, "preguntarUsuario");
        Intent i = TaskSync.newIntentSync();
        // The flag is required because the activity is started from the application context rather
        // than from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(i);
    }

}
