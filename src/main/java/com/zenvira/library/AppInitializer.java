/*
 * Keeps one process-wide queue of named startup jobs and runs them on BackgroundTask's worker in
 * the order they were added, then tells an optional listener that initialization is done. addTask
 * only enqueues. initApp either answers at once when the queue is empty or hands the queue to a
 * background job that runs and removes each entry, so a later initApp call does not repeat
 * finished jobs. Completion reaches the listener through BackgroundTask's main-looper handler.
 */
package com.zenvira.library;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppInitializer {
    public final static String TAG = "AppInitializer";

    public interface InitCompleteListener {
        void onAppInitialized();
    }

    public static class InitTask {
        private String _name = "";
        private Runnable _task = null;

        public InitTask(String name, Runnable task) {
            _name = name;
            _task = task;
        }

        public String name() {
            return _name;
        }

        public Runnable task() {
            return _task;
        }
    }

    private static AppInitializer _initializer = null;

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized AppInitializer sharedInstance() {
        if (_initializer == null) {
            _initializer = new AppInitializer();
        }

        return _initializer;
    }

    // A task added while initApp's worker runs the queue no longer breaks its iteration; one added
    // after the worker has seen the last task waits for the next initApp call.
    private final ConcurrentLinkedQueue<InitTask> _tasks = new ConcurrentLinkedQueue<>();

    private AppInitializer() {

    }

    public void addTask(InitTask task) {
        // InitTask does not override equals, so this rejects only the very same instance; two
        // tasks with the same name are both queued.
        if (task != null && !_tasks.contains(task)) {
            _tasks.add(task);
        }
    }

    public void initApp(final InitCompleteListener listener) {
        // With nothing queued, the listener runs synchronously on the caller's thread before
        // initApp returns.
        if (_tasks.size() == 0) {
            if (listener != null) {
                listener.onAppInitialized();
            }
        } else {
            Log.d(TAG, "Executing " + _tasks.size() + " init task(s).");

            BackgroundTask.run(new Runnable() {
                @Override
                public void run() {
                    Profiler profiler = new Profiler();
                    profiler.start(TAG);

                    for (Iterator<InitTask> it = _tasks.iterator(); it.hasNext(); ) {
                        InitTask task = it.next();
                        if (task.task() != null) {
                            Log.d(TAG, "Executing init task: " + task.name());
                            task.task().run();
                        }

                        // Removal follows the run whether or not the runnable was null, so entries
                        // without a runnable are dropped too.
                        it.remove();
                    }

                    profiler.stop();
                }
            }, new BackgroundTask.TaskListener() {
                @Override
                public void onTaskStarting() {

                }

                @Override
                public void onTaskCompleted() {
                    if (listener != null) {
                        listener.onAppInitialized();
                    }
                }
            });
        }
    }
}
