/*
 * Shows one sound scene on a cast display: its picture, title, description and, once the scene has
 * been played, its play time. The display dims itself a minute after the last scene change.
 * onCreate marks the views ready, draws them and calls resetFade. setDisplayedSoundScene can
 * arrive before or after that and does the same two steps. resetFade fades the dimmer out and arms
 * a single main-thread timer whose runnable fades the dimmer back in and drops the handler, and
 * onStop cancels any pending timer.
 */
package com.zenvira.whitenoise.library;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastPresentation;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.stats.StatsEngine;

// Presentation for showing a sound scene.
public class WhiteNoisePresentation extends CastPresentation {

    public static final String TAG = "WhiteNoisePresentation";
    /**
     * Seconds before the dimmer fades in; startSleepTimer multiplies this by 1000, so the delay is
     * 60000 ms.
     */
    private static final int AUTO_SLEEP_TIME = 60;

    /**
     * The scene to draw; it stays null until setDisplayedSoundScene is called, and refreshView
     * draws nothing while it is null.
     */
    private SoundScene mDisplayedScene;
    /**
     * Non-null only while a sleep runnable is pending; stopSleepTimer uses it to remove that
     * runnable and then clears it.
     */
    private Handler mSleepHandler;
    /**
     * Set in onCreate after setContentView, so refreshView never looks up views before the layout
     * exists.
     */
    private boolean mViewCreated = false;

    public WhiteNoisePresentation(Context outerContext, Display display, int styleResId) {
        super(outerContext, display, styleResId);
    }

    // Fades in the dimmer view over the presentation.
    private void fadeInDimView() {
        // The lookup can return null, and then no fade happens at all.
        final View dimView = findViewById(R.id.dimView);
        if (dimView != null) {
            Log.d(TAG, "Fading in dimmer view.");
            dimView
                    .animate()
                    .alpha(1.0f)
                    .setDuration(1000)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Made visible when the animation starts, so the one-second alpha ramp
                            // up to 1 can be seen.
                            dimView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // No action required
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // No action required
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // No action required
                        }
                    })
                    .start();
        }
    }

    // Fades out the dimmer view so the presentation shows again.
    private void fadeOutDimView() {
        final View dimView = findViewById(R.id.dimView);
        if (dimView != null) {
            Log.d(TAG, "Fading out dimmer view.");
            dimView
                    .animate()
                    .alpha(0.0f)
                    .setDuration(1000)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // No action required
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hidden only after alpha reaches 0, so the fade-out stays visible for
                            // its full second.
                            dimView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // No action required
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // No action required
                        }
                    })
                    .start();
        }
    }

    private void refreshView() {

        // Either missing piece ends the call; a scene set before onCreate is drawn later, when
        // onCreate calls this method.
        if (mDisplayedScene == null || !mViewCreated) {
            return;
        }

        Context context = getContext();

        // Look up the views
        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView descriptionLabel = findViewById(R.id.descriptionLabel);
        TextView playTimeLabel = findViewById(R.id.playTimeLabel);
        ImageView backgroundImageView = findViewById(R.id.imageView);

        // Set sound scene details
        Bitmap bitmap = SoundInfoUtils.getPictureForScene(context, mDisplayedScene);
        backgroundImageView.setImageBitmap(bitmap);

        String title = mDisplayedScene.getTitle();
        String description = mDisplayedScene.getDescription();

        titleLabel.setText(title);
        descriptionLabel.setText(description);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        StatsEngine statsEngine = engine.getStatsEngine();

        // Only show the play time once the scene has been played
        boolean isPlayingTime = statsEngine.getPlayTimeMinutes(mDisplayedScene) > 0;
        String status = statsEngine.getPlayTimeDescription(mDisplayedScene);

        playTimeLabel.setText(status);
        playTimeLabel.setVisibility((!isPlayingTime) ? View.GONE : View.VISIBLE);
    }

    // Removes the dimmer and restarts the sleep timer.
    private void resetFade() {
        // Runs on every scene change and in onCreate, so each of those restarts the 60-second
        // countdown to dimming.
        fadeOutDimView();
        startSleepTimer();
    }

    public SoundScene getDisplayedScene() {
        return mDisplayedScene;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout from XML
        setContentView(R.layout.cast_presentation);

        // Let the layout extend beyond the screen decorations
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Must be set before refreshView below, or that call would return without drawing.
        mViewCreated = true;

        // Draw on the views
        refreshView();

        // Start out clean and fade in presentation
        resetFade();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending dim so the runnable does not fire after the presentation has
        // stopped.
        stopSleepTimer();
    }

    public void setDisplayedSoundScene(SoundScene scene) {

        // Before onCreate this only stores the scene; refreshView below returns early and onCreate
        // draws the scene later.
        mDisplayedScene = scene;

        // Be sure to clean previous views after changing scene
        resetFade();

        // Update views to reflect new sound scene
        refreshView();
    }

    public void startSleepTimer() {
        // Clearing first leaves at most one sleep runnable queued, so repeated calls restart the
        // countdown instead of stacking timers.
        stopSleepTimer();
        Log.d(TAG, "Starting sleep timer.");
        // Posting to the main looper keeps the fade animation on the UI thread, whichever thread
        // calls this.
        mSleepHandler = new Handler(Looper.getMainLooper());
        mSleepHandler.postDelayed(mSleepRunnable, AUTO_SLEEP_TIME * 1000);
    }

    public void stopSleepTimer() {
        if (mSleepHandler != null) {
            Log.d(TAG, "Stopping sleep timer.");
            mSleepHandler.removeCallbacks(mSleepRunnable);
            mSleepHandler = null;
        }
    }

    /**
     * Fires once per arming: after dimming it clears the handler, so the dimmer stays up until the
     * next resetFade.
     */
    private final Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInDimView();
            stopSleepTimer();
        }
    };
}
