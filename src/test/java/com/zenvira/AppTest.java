/*
 * Gives Robolectric test classes a shared teardown and looper-driven waits. After each test,
 * resetAppState clears the app's static singletons and Firebase's app instances so the next test
 * starts fresh. waitFor repeatedly drains the main looper while background threads get time to
 * run, and waitForEngine uses it to block until the engine's init has finished.
 */
package com.zenvira;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.After;

import java.util.function.BooleanSupplier;

/**
 * Base of the Robolectric tests: each test leaves no app singleton behind for the next one.
 */
public abstract class AppTest {
    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After
    public void resetAppState() {
        Singletons.reset();
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main looper (up to five seconds) until done holds. */
    protected static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds of wall time; when time runs out it
        // returns without failing, so the caller has to check the result itself.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last drain runs any main-looper tasks posted around the moment the condition became
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the engine's background init has completed. */
    protected static void waitForEngine(WhiteNoiseEngine engine) {
        waitFor(engine::isInitialized);
        // Fails the test if the five seconds ran out before the engine finished init.
        assertTrue(engine.isInitialized());
    }
}
