/*
 * Installs as an uncaught exception handler that logs the failing thread's name and the error,
 * then passes the same thread and error on to whatever default handler was in place when this
 * object was built, so the earlier crash handling still runs after the log.
 */
package com.zenvira.library;

/**
 * Records an uncaught exception (Log, which records it in Crashlytics) and hands it on to the
 * handler it replaced.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";
    private final Thread.UncaughtExceptionHandler mPrevious;

    public CustomExceptionHandler() {
        // Captured at construction, so this object must be built before it is set as the default
        // handler; built afterwards, it would capture itself and call itself again.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e(TAG, "Uncaught exception in " + thread.getName() + ": " + error, error);
        // With no previous handler, the error is only logged here.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, error);
        }
    }
}
