package com.zenvira;

import com.google.firebase.FirebaseApp;

import org.junit.After;

/**
 * Base of the Robolectric tests: each test leaves no app singleton behind for the next one.
 */
public abstract class AppTest {
    @After
    public void resetAppState() {
        Singletons.reset();
        FirebaseApp.clearInstancesForTest();
    }
}
