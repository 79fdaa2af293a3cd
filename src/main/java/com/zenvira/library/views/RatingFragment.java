/*
 * Shows an app-rating prompt as a fragment, with a rating bar and title and detail text switchers
 * that swap between neutral, positive and negative wording as the user picks stars. The first pick
 * fades the rating view out and back in and reveals a hidden action button. That button opens the
 * rating URL or starts feedback, depending on whether the stars reach the positive threshold. Both
 * buttons report through RatingDismissListener when one is set; otherwise the fragment removes
 * itself or finishes its host activity. The neutral texts and host mode are read when the view is
 * built, while the positive and negative texts, URL and threshold are read each time the user
 * acts.
 */
package com.zenvira.library.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;

public class RatingFragment extends Fragment {

    public static final String TAG = "RatingFragment";

    // Dismiss listener for Fragment
    public interface RatingDismissListener {
        /**
         * rating is the bar's value truncated to whole stars, and button is RATING_BUTTON_ACTION
         * or RATING_BUTTON_CANCEL. The implementer has to close the prompt itself, because the
         * fragment skips its own dismiss whenever a listener is set.
         */
        void onRatingDismissed(int rating, int button);
    }

    private RatingDismissListener mListener;

    /**
     * Substituted into the neutral title format, but only when setupText runs with an activity
     * attached.
     */
    private String mAppName = "App";

    // Strings used for description
    private String mNeutralTitle = "";
    private String mNeutralText = "";
    private String mNeutralAction = "";
    private String mPositiveTitle = "";
    private String mPositiveText = "";
    private String mPositiveAction = "";
    private String mNegativeTitle = "";
    private String mNegativeText = "";
    private String mNegativeAction = "";

    /**
     * Opened by the action button for ratings at or above the threshold; it stays empty until
     * setRatingURL is called.
     */
    private String mRatingURL = "";

    /**
     * Decides whether dismiss finishes the host activity or removes the fragment, and makes the
     * root background transparent in activity mode.
     */
    private boolean mIsActivity = false;            // If embedded inside an activity

    /**
     * A whole-star rating at or above this value selects the positive texts and the rating URL,
     * and one below it selects the negative texts and feedback. With the default 4, three stars
     * lead to feedback and four lead to the URL.
     */
    private int mRatingRequiredForPositive = 4;

    /**
     * Button codes passed to RatingDismissListener.
     */
    static final public int RATING_BUTTON_ACTION = 0;
    static final public int RATING_BUTTON_CANCEL = 1;

    /**
     * No activity is attached during construction, so setupText returns at once and every text
     * field stays empty until the setters fill it or setAppName runs after attachment.
     */
    public RatingFragment() {
        setupText();
    }

    /**
     * Loads all nine texts from resources and overwrites any values set before. It needs an
     * attached activity to resolve the resources, so without one it changes nothing.
     */
    private void setupText() {
        if (getActivity() == null)
            return;

        mNeutralTitle = String.format(getString(R.string.rating_title_common), mAppName);
        mNeutralText = getString(R.string.rating_neutral_text);
        mNeutralAction = getString(R.string.not_now);
        mPositiveTitle = getString(R.string.rating_positive_title);
        mPositiveText = getString(R.string.rating_positive_text);
        mPositiveAction = getString(R.string.rate_app);
        mNegativeTitle = getString(R.string.rating_negative_title);
        mNegativeText = getString(R.string.rating_negative_text);
        mNegativeAction = getString(R.string.rating_negative_button);
    }

    /**
     * Finishes the host activity in activity mode; otherwise it removes this fragment in a new
     * transaction with a fade. If no fragment manager is available, the removal branch does
     * nothing.
     */
    public void dismiss() {
        Activity activity = getActivity();
        if (mIsActivity && activity != null)
            activity.finish();
        else {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                ft.remove(this);
                ft.commit();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped when no view exists. Otherwise both switchers are reset to their base sizes,
        // 16sp for the detail and 19sp for the title, each with a 12sp floor.
        View view = getView();
        if (view == null)
            return;

        // Update the text size
        ViewSwitcher detailSwitcher = view.findViewById(R.id.DetailSwitcher);
        ViewSwitcher titleSwitcher = view.findViewById(R.id.TitleSwitcher);

        // resetTextViews only touches AutoResizeTextView children, and the detail switcher's
        // children come from textFactory, which creates that type.
        resetTextViews(detailSwitcher, 16.0f, 12.0f);
        resetTextViews(titleSwitcher, 19.0f, 12.0f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        TMAnalytics.setCurrentScreen("Rating View");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view and wires every listener. The switchers start on the neutral texts, and
        // the action button stays hidden until the user picks a rating.
        View view = inflater.inflate(R.layout.rateview, container, false);

        // The click listeners call dismiss through this reference.
        final RatingFragment parent = this;

        // Prevent clicks from passing through dialog to parent
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // When hosted in an activity, let the window behind show through
        if (mIsActivity) {
            view.setBackgroundResource(android.R.color.transparent);
        }

        // Title views are plain bold 19sp TextViews of one or two lines; a TextSwitcher calls its
        // factory once for each of its two children.
        ViewSwitcher.ViewFactory titleFactory = new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView()
            {
                // create a new TextView
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);

                TextView t = new TextView(getActivity());
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                t.setTextColor(0xff000000);
                t.setTypeface(null, Typeface.BOLD);
                t.setGravity(Gravity.CENTER);
                t.setLayoutParams(layoutParams);
                t.setMinLines(1);
                t.setMaxLines(2);

                return t;
            }
        };
        // Detail views are AutoResizeTextViews that start at 16sp with a 12sp floor and a minimum
        // of five lines.
        ViewSwitcher.ViewFactory textFactory = new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView()
            {
                // create a new TextView
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
                AutoResizeTextView t = new AutoResizeTextView(getActivity());
                t.setMinTextSize(12);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                t.setTextColor(0xff000000);
                t.setGravity(Gravity.CENTER);
                t.setLayoutParams(layoutParams);
                t.setMinLines(5);

                return t;
            }
        };

        // Setup the Title switcher
        final TextSwitcher title = view.findViewById(R.id.TitleSwitcher);
        title.setFactory(titleFactory);
        // setCurrentText shows the neutral title without animating; later setText calls fade
        // between the two children.
        title.setCurrentText(mNeutralTitle);
        title.setOutAnimation(getActivity(), R.anim.fade_out);
        title.setInAnimation(getActivity(), R.anim.fade_in);

        // Setup the detail switcher
        final TextSwitcher ts = view.findViewById(R.id.DetailSwitcher);
        ts.setFactory(textFactory);
        ts.setCurrentText(mNeutralText);
        ts.setOutAnimation(getActivity(), R.anim.fade_out);
        ts.setInAnimation(getActivity(), R.anim.fade_in);

        final RatingBar ratingBar = view.findViewById(R.id.RatingBar);

        // Setup the action button
        final Button actionButton = view.findViewById(R.id.ActionButton);
        // Stays hidden until revealButtonIfNeeded runs after the first user rating.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "Rating dialog dismissed with action button.");
                // The float rating is truncated, so 3.5 stars counts as 3.
                int rating = (int)ratingBar.getRating();
                // Ratings at or above the threshold go to the rating URL, and a rating of 0 also
                // takes this branch. Every other value is below the threshold and starts feedback
                // with that rating. With a threshold of 4, a rating of 5 opens the URL and a
                // rating of 2 sends feedback.
                if (rating >= mRatingRequiredForPositive || rating <= 0) {
                    // Open their app store and allow them to review
                    Utils.openURL(getActivity(), mRatingURL);
                } else if (rating < mRatingRequiredForPositive) {
                    // Bad rating, allow them to send feedback to developer
                    Utils.sendFeedback(getActivity(), rating);
                }
                // Only ratings above 0 reach analytics.
                if (rating > 0)
                   TMAnalytics.logEvent("apprater", "rating", rating);
                // A listener takes over closing the prompt; without one, the fragment dismisses
                // itself.
                if (mListener != null) {
                    mListener.onRatingDismissed(rating, RATING_BUTTON_ACTION);
                } else {
                    parent.dismiss();
                }
            }
        });

        // Setup the cancel button
        final Button cancelButton = view.findViewById(R.id.CancelButton);
        cancelButton.setText(mNeutralAction);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "Rating dialog dismissed with cancel button.");
                // Cancel also reports whatever rating the bar currently holds.
                if (mListener != null) {
                    int rating = (int)ratingBar.getRating();
                    mListener.onRatingDismissed(rating, RATING_BUTTON_CANCEL);
                } else {
                    parent.dismiss();
                }
            }
        });

        // Have an event listener for when the rating bar changes
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
                // Only user changes update the texts. The programmatic setRating below reports
                // fromUser as false, so it does not enter this branch again.
                if (fromUser) {
                    // Don't allow 0 stars
                    if (rating <= 0) {
                        // The checks below still compare the received value of 0, which falls
                        // below any positive threshold and so selects the negative texts.
                        ratingBar.setRating(1.0f);
                    }

                    // Change the dialog appearance based on the rating
                    if (rating >= mRatingRequiredForPositive) {
                        // Positive rating
                        title.setText(mPositiveTitle);
                        ts.setText(mPositiveText);
                        actionButton.setText(mPositiveAction);
                    } else {
                        // Negative rating, give them the option to give feedback
                        title.setText(mNegativeTitle);
                        ts.setText(mNegativeText);
                        actionButton.setText(mNegativeAction);
                    }

                    // The first pick fades in the action button; later picks only swap the texts.
                    revealButtonIfNeeded();
                }

            }
        });

        return view;
    }

    /**
     * The text is saved and cleared before the size reset and set back afterwards, so the new base
     * and minimum sizes apply when it is laid out again. A null switcher, and children of any
     * other type, are ignored.
     */
    public void resetTextViews(ViewSwitcher vs, float textSize, float minSize) {
        if (vs != null) {
            for (int i = 0; i < vs.getChildCount(); i++) {
                View v = vs.getChildAt(i);
                if (v instanceof AutoResizeTextView) {
                    AutoResizeTextView tv = (AutoResizeTextView)v;
                    String text = tv.getText().toString();
                    tv.setText("");
                    tv.resetTextSize();
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    tv.setMinTextSize(minSize);
                    tv.setText(text);
                }
            }
        }
    }

    /**
     * Returns early once the button is visible, so the fade runs only once per view. The rating
     * view fades out quickly and holds the faded state through setFillAfter. The end callback then
     * shows the button and fades the rating view back in.
     */
    private void revealButtonIfNeeded() {
        View root =  getView();
        if (root == null)
            return;
        final Button button = root.findViewById(R.id.ActionButton);
        if (button.getVisibility() == View.VISIBLE)
            return;

        // We need to fade out rating bar and fade in button
        final ViewGroup ratingView = root.findViewById(R.id.RatingView);
        Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        fadeOutAnim.setFillAfter(true);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Reveal button and fade the rating view back in
                button.setVisibility(View.VISIBLE);
                Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
                fadeInAnim.setFillAfter(true);
                ratingView.setAnimation(fadeInAnim);
                fadeInAnim.start();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
        ratingView.setAnimation(fadeOutAnim);
        fadeOutAnim.start();
    }

    /**
     * When an activity is attached, setupText reloads every other text from resources and
     * replaces values from earlier setters. Call this before those setters.
     */
    public void setAppName(String appName) {
        mAppName = appName;
        setupText();
    }

    public void setRatingURL(String url) {
        mRatingURL = url;
    }

    public void setRatingDismissedListener(RatingDismissListener listener) {
        mListener = listener;
    }

    public void setNeutralTitle(String title) {
        mNeutralTitle = title;
    }

    public void setNeutralText(String text) {
        mNeutralText = text;
    }

    public void setNeutralAction(String actionText) {
        mNeutralAction = actionText;
    }

    public void setPositiveTitle(String title) {
        mPositiveTitle = title;
    }

    public void setPositiveText(String text) {
        mPositiveText = text;
    }

    public void setPositiveAction(String actionText) {
        mPositiveAction = actionText;
    }

    public void setNegativeTitle(String title) {
        mNegativeTitle = title;
    }

    public void setNegativeText(String text) {
        mNegativeText = text;
    }

    public void setNegativeAction(String actionText) {
        mNegativeAction = actionText;
    }

    public void setIsActivity(boolean isActivity) {
        mIsActivity = isActivity;
    }

    public void setRatingRequiredForPositive(int value)
    {
        mRatingRequiredForPositive = value;
    }

    /**
     * Adds this fragment to the container with id parentId under the given tag and commits. The
     * manager has to be in a state that allows a commit, such as before its state is saved.
     */
    public void show(int parentId, FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.add(parentId, this, tag);
        ft.commit();
    }

}
