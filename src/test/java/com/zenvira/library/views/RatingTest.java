/*
 * Tests the rating flow: remote config values for the rating texts, the rater that decides when
 * the main screen shows its prompt, the rating screen's handling of stars and buttons, and the
 * self-shrinking text view. The screen() and rate() helpers open a rating screen with custom
 * labels and simulate a user choosing stars. Each case can then follow the path from star count to
 * the result code and the intent started. Singletons and the static isShowing flag are reset where
 * state could carry between cases.
 */
package com.zenvira.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.zenvira.AppTest;
import com.zenvira.Singletons;
import com.zenvira.library.AppRater;
import com.zenvira.library.R;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.whitenoise.app.SleepActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void remoteConfigServesItsDefaultsOnceOpened() {
        // Clearing shared instances makes this helper start unopened, so the first lookups show
        // how it behaves before opening.
        Singletons.reset();
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(app);
        // Before opening, lookups return the caller's default.
        assertEquals("caller", helper.stringForKey("rating_positive_title", "caller"));
        assertFalse(helper.boolForKey("share_disabled", false));

        boolean[] opened = new boolean[1];
        helper.init(false);
        // Opening reports success through the callback once the main looper runs.
        helper.openRemoteConfig(success -> opened[0] = success);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened[0]);
        // After opening, the app's defaults replace the caller's, while stats_url, which has no
        // such default, still gives the caller's value.
        assertEquals("Thank you!", helper.stringForKey("rating_positive_title", "caller"));
        assertTrue(helper.boolForKey("share_disabled", false));
        assertEquals("caller", helper.stringForKey("stats_url", "caller"));
        assertEquals("Enjoying Zenvira White Noise?", helper.getRatingValues().getString("neutralTitle"));
    }

    @Test
    public void mainScreenLaunchesPromptOnceThresholdsAreReached() {
        AppRater rater = AppRater.sharedInstance(app);
        // One day and two events are needed before the prompt may show.
        rater.setDaysRequired(1);
        rater.setEventsRequired(2);
        // The first main-screen launch counts one event, below the threshold, so no dialog
        // appears.
        Robolectric.buildActivity(SleepActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The second launch reaches two events and shows the rating dialog.
        Activity activity = Robolectric.buildActivity(SleepActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Zenvira White Noise", shadowOf(dialog).getTitle().toString());
        assertTrue(rater.haveRated());
        // Once the prompt has been shown, the rater counts as rated and recordEvent returns false.
        assertFalse(rater.recordEvent(activity, true));

        // isShowing is static; it is cleared before askRateApp and again afterwards so no value
        // from this test reaches later ones.
        RatingFragmentActivity.isShowing = false;
        rater.setUseRatingActivity(true);
        // With the rating activity enabled, askRateApp starts RatingFragmentActivity rather than a
        // dialog.
        rater.askRateApp(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RatingFragmentActivity.class.getName(), started.getComponent().getClassName());
        RatingFragmentActivity.isShowing = false;
    }

    private ActivityController<RatingFragmentActivity> screen() {
        Bundle extras = new Bundle();
        // These extras override the title and both button labels, which the checks below expect to
        // see.
        extras.putString("neutralTitle", "How is it?");
        extras.putString("positiveAction", "Rate now");
        extras.putString("negativeAction", "Tell us");
        return Robolectric.buildActivity(RatingFragmentActivity.class, new Intent(app, RatingFragmentActivity.class).putExtras(extras)).setup();
    }

    private static void rate(Activity activity, int stars) {
        RatingBar bar = activity.findViewById(R.id.RatingBar);
        // setRating reports the change with fromUser false, so the listener is called directly
        // with true to act as a user's touch.
        bar.setRating(stars);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    @Test
    public void ratingScreenActsOnTheStars() {
        ActivityController<RatingFragmentActivity> high = screen();
        RatingFragmentActivity activity = high.get();
        TextSwitcher title = activity.findViewById(R.id.TitleSwitcher);
        assertEquals("How is it?", ((TextView) title.getCurrentView()).getText().toString());
        // Back is consumed and does not finish the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        rate(activity, 5);
        Button action = activity.findViewById(R.id.ActionButton);
        // Idling lets queued view updates finish, so the action button is visible with its label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Rate now", action.getText().toString());
        // At five stars the action opens a store page ending with the package name, returns
        // RATING_RESULT_ACTION with the rating, and finishes.
        action.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith(app.getPackageName()));
        assertEquals(RatingFragmentActivity.RATING_RESULT_ACTION, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("rating", 0));
        assertTrue(activity.isFinishing());

        RatingFragmentActivity low = screen().get();
        rate(low, 2);
        ((Button) low.findViewById(R.id.ActionButton)).performClick();
        // At two stars the same button sends a message with ACTION_SENDTO instead of opening the
        // store.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(low).getNextStartedActivity().getAction());

        RatingFragmentActivity later = screen().get();
        ((Button) later.findViewById(R.id.CancelButton)).performClick();
        // Cancel returns RATING_RESULT_LATER.
        assertEquals(RatingFragmentActivity.RATING_RESULT_LATER, shadowOf(later).getResultCode());

        // the caller's app name goes into the title
        ActivityController<RatingFragmentActivity> named = Robolectric.buildActivity(RatingFragmentActivity.class).setup();
        // Opened without extras, the screen's title is built from the app name.
        RatingFragment fragment = (RatingFragment) named.get().getSupportFragmentManager().findFragmentByTag(RatingFragment.TAG);
        fragment.setAppName("Sleep Well");
        // Detaching and reattaching rebuilds the fragment's view, so the title picks up the name
        // set just before.
        named.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        named.get().getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        title = named.get().findViewById(R.id.TitleSwitcher);
        assertEquals("Rate Sleep Well", ((TextView) title.getCurrentView()).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longTextShrinksToFitDownToTheMinimum() {
        AutoResizeTextView view = new AutoResizeTextView(app);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        view.setMinTextSize(12);
        view.setText("A long explanation of why this rating matters, which cannot fit at the largest size in a small box.");
        // A 300 × 120 box is too small for this text at 40 sp, so layout shrinks it but not below
        // 12 sp.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 120);
        float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, app.getResources().getDisplayMetrics());
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, app.getResources().getDisplayMetrics());
        assertTrue(view.getTextSize() < max);
        assertTrue(view.getTextSize() >= min);
        // Reset restores the 40 sp starting size, in pixels.
        view.resetTextSize();
        assertEquals(max, view.getTextSize(), 0.01f);
    }
}
