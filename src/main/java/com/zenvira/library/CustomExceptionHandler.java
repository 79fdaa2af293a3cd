package com.zenvira.library;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records an uncaught exception (Log, Crashlytics) and hands it on to the handler it replaced.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";
    private final Thread.UncaughtExceptionHandler mPrevious;

    public CustomExceptionHandler() {
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e(TAG, "Uncaught exception in " + thread.getName() + ": " + error, error);
        try {
            FirebaseCrashlytics.getInstance().recordException(error);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Crashlytics unavailable: " + e.getMessage());
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, error);
        }
    }
}
