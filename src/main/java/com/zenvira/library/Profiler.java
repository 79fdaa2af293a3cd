/*
 * Times one labelled span: start keeps the label and the start time in fields, and stop logs the
 * gap in milliseconds, so one instance tracks one span at a time and a second start overwrites the
 * first.
 */
package com.zenvira.library;

import android.os.SystemClock;

/**
 * Measures the time between start and stop and logs it under the label.
 */
public class Profiler {
    private String mLabel;
    private long mStart;

    public void start(String label) {
        mLabel = label;
        // elapsedRealtime is monotonic and counts deep sleep, so changes to the wall clock don't
        // skew the measured gap.
        mStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("Profiler", mLabel + " took " + (SystemClock.elapsedRealtime() - mStart) + " ms");
    }
}
