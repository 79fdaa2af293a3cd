/*
 * Shows a centred progress text while the app starts, then hands over to the main activity once it
 * is told the app is ready. Readiness and creation are tracked separately, so whichever comes
 * second, onCreate or setAppReady(true), starts the hand-over. The main activity's class name is
 * read from this activity's manifest meta-data. If the name is missing or the start throws, the
 * error is logged and the splash stays open.
 */
package com.zenvira.library.views;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.Log;

/**
 * Shows the start-up progress text and, once the app is ready, starts the app's main activity and
 * finishes. The main activity is named by the "main_activity" meta-data of this activity in the
 * manifest. setAppReady may be called before onCreate.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    /**
     * May become true before the view exists. onCreate checks it and finishes the hand-over then.
     */
    private boolean mAppReady = false;
    /**
     * Keeps setAppReady from starting the hand-over before onCreate has run.
     */
    private boolean mCreated = false;
    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressText = new TextView(this);
        mProgressText.setGravity(Gravity.CENTER);
        setContentView(mProgressText);
        mCreated = true;
        if (mAppReady) {
            startMainActivity();
        }
    }

    public boolean isAppReady() {
        return mAppReady;
    }

    public void setAppReady(boolean ready) {
        mAppReady = ready;
        // isFinishing stops a second call from starting the main activity again after the
        // hand-over has already called finish.
        if (ready && mCreated && !isFinishing()) {
            startMainActivity();
        }
    }

    public void setProgressText(String text) {
        // Null before onCreate, when the text is dropped.
        if (mProgressText != null) {
            mProgressText.setText(text);
        }
    }

    private void startMainActivity() {
        try {
            Bundle meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String name = meta != null ? meta.getString("main_activity") : null;
            if (name == null) {
                Log.e(TAG, "No main_activity meta-data for " + getComponentName().getClassName());
                return;
            }
            // The name is resolved within this app's package. finish runs only after startActivity
            // returns without throwing.
            startActivity(new Intent().setComponent(new ComponentName(this, name)));
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start the main activity: " + e.getMessage());
        }
    }
}
