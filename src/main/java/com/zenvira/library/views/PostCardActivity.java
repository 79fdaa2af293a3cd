/*
 * Shows a dimmed, full-screen window hosting a PostCardView. It fills the view from the launching
 * Intent's extras and returns the launching Intent to the caller, as RESULT_OK when the card's
 * action is taken or RESULT_CANCELED when the card is dismissed. Analytics events for display, tap
 * and dismissal all use one tracking name, taken from the link extra or overridden by the
 * tracking-name extra. Static state records whether an instance is between onStart and onStop, and
 * lets other code finish the live instance.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.R;
import com.zenvira.library.helpers.TMAnalytics;

public class PostCardActivity extends AppCompatActivity {

    public static final String TAG = "PostCardActivity";

    public static final String EXTRA_POST_NEWS = "post.news";
    public static final String EXTRA_POST_IMAGE = "post.image";
    public static final String EXTRA_POST_ACTION = "post.action";
    public static final String EXTRA_POST_SUBACTION = "post.subaction";
    public static final String EXTRA_POST_LINK = "post.url";
    public static final String EXTRA_CONTENT_TAG = "content.tag";
    public static final String EXTRA_POST_TEXT = "post.text";
    public static final String EXTRA_TRACKING_NAME = "tracking.name";

    public static final int REQUEST_CODE = 2000;

    /**
     * Set in onStart and cleared in onStop; public and static so it can be checked without holding
     * an instance.
     */
    public static boolean isShowing = false;
    /**
     * Set in onCreate and cleared in onDestroy of that same instance, so it points at the live
     * instance or is null.
     */
    private static PostCardActivity _gSelf = null;

    /**
     * Does nothing when no instance is live, so it can be called at any time.
     */
    public static void finishIfActive() {
        if (_gSelf != null) {
            _gSelf.finish();
        }
    }

    /**
     * Label for every analytics event from this screen; stays empty when neither the link nor the
     * tracking-name extra is present.
     */
    private String mTrackingName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before any other setup, so finishIfActive can reach this instance as soon as
        // creation begins.
        _gSelf = this;

        super.onCreate(savedInstanceState);
        Window win = getWindow();

        // Keeps the window fully opaque but darkens whatever is behind it by half, so the
        // underlying screen shows around the card.
        win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.alpha = 1.0f;
        winParams.dimAmount = 0.5f;
        win.setAttributes(winParams);

        setContentView(R.layout.postcard_activity);
        setTitle("");
        // Applied after setContentView so the window covers the whole screen; taps outside the
        // card then still reach PostCardView, which treats them as a dismissal.
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        PostCardView pcv = findViewById(R.id.postcardView);
        PostCardView.DismissListener dl = new PostCardView.DismissListener() {

            @Override
            public void dismissView(boolean performAction) {
                // PostCardView passes true only after a tap on the card itself; swipes and taps
                // outside pass false.
                if (performAction) {
                    TMAnalytics.logEvent("postcard", "tapped", mTrackingName);
                    // Hands back the launching Intent, so the caller receives the same extras
                    // (such as the link) as result data.
                    setResult(RESULT_OK, getIntent());
                } else {
                    TMAnalytics.logEvent("postcard", "dismissed", mTrackingName);
                    setResult(RESULT_CANCELED, getIntent());
                }
                finish();

            }
        };
        pcv.setDismissListener(dl);

        Intent startIntent = getIntent();
        if (startIntent.hasExtra(EXTRA_POST_TEXT)) {
            pcv.setPostText(startIntent.getStringExtra(EXTRA_POST_TEXT));
        }

        if (startIntent.hasExtra(EXTRA_POST_LINK)) {
            String link = startIntent.getStringExtra(EXTRA_POST_LINK);
            pcv.setPostURL(link);
            mTrackingName = link;
        }

        if (startIntent.hasExtra(EXTRA_POST_IMAGE)) {

            String imagePath = startIntent.getStringExtra(EXTRA_POST_IMAGE);
            // getStringExtra can still yield null when the extra exists with a null or non-string
            // value; an undecodable file also yields no bitmap, so the card is drawn without a
            // photo.
            if (imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                if (bitmap != null) {
                    pcv.setPostImageBitmap(bitmap);
                }
            }
        }

        if (startIntent.hasExtra(EXTRA_POST_ACTION)) {
            pcv.setActionText(startIntent.getStringExtra(EXTRA_POST_ACTION));
        }


        if (startIntent.hasExtra(EXTRA_POST_SUBACTION)) {
            pcv.setSubActionText(startIntent.getStringExtra(EXTRA_POST_SUBACTION));
        }

        if (startIntent.hasExtra(EXTRA_CONTENT_TAG)) {
            pcv.setContentTag(startIntent.getStringExtra(EXTRA_CONTENT_TAG));
        }

        if (startIntent.hasExtra(EXTRA_TRACKING_NAME)) {
            // Read after the link, so an explicit tracking name replaces the link as the analytics
            // label.
            mTrackingName = startIntent.getStringExtra(EXTRA_TRACKING_NAME);
        }

        // Logged only after all extras are read, so it carries the final tracking name.
        TMAnalytics.logEvent("postcard", "displayed", mTrackingName);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older instance cannot drop a
        // newer one that has since replaced it.
        if (_gSelf == this) _gSelf = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onStart() {
        super.onStart();
        isShowing = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity, so none fall through to its default
        // handling.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is swallowed, so the card closes only through PostCardView's gestures or
                // finishIfActive; other keys are reported as unhandled.
                return true;
        }
        return false;
    }

}
