/*
 * Hosts RatingFragment in its own dimmed activity and returns the outcome to the caller as an
 * activity result. showFromActivity launches it for a result with RATING_REQUEST_CODE and sets the
 * static isShowing flag, so a second launch is refused. onCreate builds the fragment and applies
 * texts from the launch extras. It also installs a listener that maps the pressed button to a
 * result code, attaches the rating as the "rating" extra and finishes.
 */
package com.zenvira.library.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;

public class RatingFragmentActivity extends AppCompatActivity {

    public static final String TAG = "RatingFragmentActivity";

    /**
     * ACTION means the action button was pressed and LATER means cancel. NONE is the default that
     * onCreate sets, so it is returned when the activity ends any other way.
     */
    public static final int RATING_RESULT_ACTION = 0;
    public static final int RATING_RESULT_LATER = 1;
    public static final int RATING_RESULT_NONE = 2;

    public static final int RATING_REQUEST_CODE = 200;

    /**
     * While set, a second launch is blocked. It is set after a successful start and cleared when a
     * fragment button closes the activity, or when the activity is destroyed.
     */
    public static boolean isShowing = false;
    private RatingFragment mRatingFragment;

    /**
     * Copies only the keys present in the bundle, so absent keys keep the fragment's own values.
     * It runs after mRatingFragment is created and before the fragment's view is built, which is
     * when the neutral texts are read.
     */
    private void setupFromExtras(Bundle extras) {
        if (extras == null) {
            Log.d(TAG, "No extras provided, skipping setup.");
            return;
        }
        if (extras.containsKey("neutralTitle"))
            mRatingFragment.setNeutralTitle(extras.getString("neutralTitle"));
        if (extras.containsKey("neutralText"))
            mRatingFragment.setNeutralText(extras.getString("neutralText"));
        if (extras.containsKey("neutralAction"))
            mRatingFragment.setNeutralAction(extras.getString("neutralAction"));

        if (extras.containsKey("positiveTitle"))
            mRatingFragment.setPositiveTitle(extras.getString("positiveTitle"));
        if (extras.containsKey("positiveText"))
            mRatingFragment.setPositiveText(extras.getString("positiveText"));
        if (extras.containsKey("positiveAction"))
            mRatingFragment.setPositiveAction(extras.getString("positiveAction"));

        if (extras.containsKey("negativeTitle"))
            mRatingFragment.setNegativeTitle(extras.getString("negativeTitle"));
        if (extras.containsKey("negativeText"))
            mRatingFragment.setNegativeText(extras.getString("negativeText"));
        if (extras.containsKey("negativeAction"))
            mRatingFragment.setNegativeAction(extras.getString("negativeAction"));
    }

    /**
     * Uses the remote-config rating values as the extras.
     */
    public static boolean showFromActivity(Activity activity) {
        return showFromActivity(activity, RemoteConfigHelper.sharedInstance(activity).getRatingValues());
    }

    public static boolean showFromActivity(Activity activity, Bundle extras) {
        if (activity == null)
            return false;
        // The flag is set only after startActivityForResult returns without throwing, so a failed
        // launch leaves later launches allowed.
        if (isShowing) {
            Log.d(TAG, "Not showing rating view. Already displayed.");
            return false;
        }
        try {
            Intent launchIntent = new Intent(activity, RatingFragmentActivity.class);
            if (extras != null) {
                launchIntent.putExtras(extras);
            }
            Log.d(TAG, "Starting Rating Activity.");
            activity.startActivityForResult(launchIntent, RATING_REQUEST_CODE);
            isShowing = true;
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to show rating view: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Prevent back button from doing anything on the rating screen
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        // Keys other than back return false without passing through the superclass handler.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup our Activity UI
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dims the caller's window by half while this window itself stays fully opaque.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.rateview_activity);
        setTitle("");

        mRatingFragment = new RatingFragment();
        // Activity mode makes the fragment background transparent over the dimmed window and makes
        // the fragment's own dismiss finish this activity.
        mRatingFragment.setIsActivity(true);

        String appRaterRateURL = Utils.getRatingURL(this);

        mRatingFragment.setRatingURL(appRaterRateURL);
        setupFromExtras(getIntent().getExtras());

        mRatingFragment.setRatingDismissedListener(new RatingFragment.RatingDismissListener() {
            @Override
            public void onRatingDismissed(int rating, int button) {
                Log.d(TAG, "Rating dismissed with rating " + rating + " button " + button);
                // The action button gives RATING_RESULT_ACTION, and any other button code gives
                // RATING_RESULT_LATER.
                int resultCode = RATING_RESULT_ACTION;
                if (button != RatingFragment.RATING_BUTTON_ACTION)
                    resultCode = RATING_RESULT_LATER;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("rating", rating);
                setResult(resultCode, resultIntent);
                finish();
                // Cleared here as well as in onDestroy, so a new prompt can start before this
                // activity is destroyed.
                isShowing = false;
            }
        });
        mRatingFragment.show(R.id.FragmentContainer, getSupportFragmentManager(), RatingFragment.TAG);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // The listener's later setResult replaces this default.
        setResult(RATING_RESULT_NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the prompt ends, a later one may show.
        isShowing = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the same fade as the activity leaves the screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
