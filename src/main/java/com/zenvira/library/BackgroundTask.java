/*
 * Runs a Runnable off the main thread, with optional start and completion callbacks delivered on
 * the main thread. run posts to a main-looper handler, which calls onTaskStarting and then submits
 * the job to a shared single-thread executor. After the job returns, onTaskCompleted is posted
 * back through the same handler. Jobs therefore run one at a time, in the order they reach the
 * executor.
 */
package com.zenvira.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTask {
    public final static String TAG = "BackgroundTask";

    public interface TaskListener {
        void onTaskStarting();
        void onTaskCompleted();
    }

    private static ExecutorService _executor;

    public static void run(Runnable task) {
        run(task, null);
    }

    public static void run(final Runnable task, final TaskListener listener) {
        if (task == null) {
            Log.e(TAG, "Ignoring invalid task.");
            return;
        }

        // Even a caller already on the main thread gets onTaskStarting on a later loop turn, not
        // inline.
        final Handler handle = new Handler(Looper.getMainLooper());

        handle.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTaskStarting();
                }

                execute(task, handle, listener);
            }
        });
    }

    private static void execute(final Runnable task, final Handler callbackHandle, final TaskListener listener) {
        if (_executor == null) {
            // Reached only from runnables posted to the main looper, so this lazy creation happens
            // on one thread.
            _executor = Executors.newSingleThreadExecutor();
        }

        // This Thread is never started; the executor calls its run() on its own worker.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Run our task.
                task.run();

                //Run our completed callback.
                notifyCompleted(callbackHandle, listener);
            }
        });

        _executor.execute(thread);
    }

    private static void notifyCompleted(Handler handler, final TaskListener listener) {
        // Without a listener nothing is posted back.
        if (listener == null) { return; }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskCompleted();
            }
        });
    }
}
