/*
 * Splash screen that waits for the shared engine. It listens for engine broadcasts and shows each
 * initialization message as progress text. It marks the app ready at once if the engine is already
 * initialized, or later when an INIT_COMPLETE broadcast arrives.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.views.SplashActivity;

public class WhiteNoiseSplashActivity extends SplashActivity implements EngineBroadcastReceiver.EngineBroadcastListener {

    private EngineBroadcastReceiver _engineReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Listening starts before readiness is read, so a completion broadcast sent after this
        // point still reaches the activity.
        _engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        _engineReceiver.startListening(this);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Set before super.onCreate, so the readiness value is already in place when the base
        // class's onCreate runs.
        setAppReady(engine.isInitialized());

        Log.i("SplashActivity", "Init Splash with App Ready: " + isAppReady());

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (_engineReceiver != null) {
            // Unregisters and drops the receiver so no broadcast reaches this activity after it is
            // destroyed.
            _engineReceiver.stopListening(this);
            _engineReceiver = null;
        }
    }

    // Shows engine initialization progress and marks the app ready once initialization completes.
    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {


        String action = intent.getAction();
        if (action == null || action.length() == 0) {
            return;
        }
        if ("INIT_UPDATE".equals(action)) {
            String message = intent.getStringExtra("init_message");
            // A missing or empty message falls back to the generic warming-up string.
            if (message == null || message.length() == 0) {
                message = getString(R.string.init_warming_up);
            }
            setProgressText(message);
        }
        else if ("INIT_COMPLETE".equals(action)) {

            // Transition to the main app.
            Log.i("SplashActivity", "Splash received INIT_COMPLETE. Launching the main activity...");
            setAppReady(true);
        }

    }
}
