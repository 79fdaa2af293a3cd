/*
 * Decides when to ask the user to rate the app by counting distinct days of use and recorded
 * events in a persistent preference store, and remembers the app version last prompted.
 * recordEvent raises the counters and, when asked, checks readyToRate, which needs the rater
 * enabled, the current version not yet rated, and both counts at or above their thresholds.
 * askRateApp shows either RatingFragmentActivity or an AlertDialog whose positive button calls
 * rateApp to open the rating URL. Both call trackRating first, which stamps the version and zeroes
 * the counts.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.RatingFragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppRater {
    public final static String TAG = "AppRater";
    /**
     * Only reported in description(); no branch reads it.
     */
    private static final boolean DEBUG = false;

    /**
     * Defaults used by daysRequired and eventsRequired whenever no positive override is stored.
     */
    public static final int DAYS_UNTIL_PROMPT = 10;
    public static final int EVENTS_UNTIL_PROMPT = 100;

    private static final String KEY_VERSION_RATED = "version_rated";
    private static final String KEY_DAY_COUNT = "day_count";
    private static final String KEY_EVENT_COUNT = "event_count";
    private static final String KEY_LAST_DATE = "last_date";
    private static final String KEY_DAYS_REQUIRED = "days_required";
    private static final String KEY_EVENTS_REQUIRED = "events_required";

    private static AppRater _rater = null;

    /**
     * Only the first caller's context builds the instance; contexts passed later are ignored.
     */
    public static synchronized AppRater sharedInstance(Context context) {
        if (_rater == null) {
            _rater = new AppRater(context);
        }

        return _rater;
    }

    private String _currentVersion = "";
    private String _ratingTitle = "";
    private String _ratingMessage = "";
    private boolean _enabled = true;
    private PreferenceStore _raterPreferences;

    private boolean _useRatingActivity = false;

    private AppRater(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Counters, thresholds, the last counted date and the rated version all live in this named
        // store, so they persist across launches.
        _raterPreferences = PreferenceStore.withName(context, "com.zenvira.apprater");

        _currentVersion = Utils.getAppVersion(context);

        String appName = Utils.getAppName(context);
        _ratingTitle = String.format(context.getString(R.string.rating_title_common), appName);
        _ratingMessage = String.format(context.getString(R.string.apprater_message_placeholder), appName);

        Log.i(TAG, "AppRater initialized for version: " + _currentVersion);
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public void setUseRatingActivity(boolean use) {
        _useRatingActivity = use;
    }

    /**
     * Called when a prompt is shown, not only when the user accepts, so choosing Later still stops
     * prompts for this version and restarts both counts from zero.
     */
    private void trackRating() {
        _raterPreferences.putString(KEY_VERSION_RATED, _currentVersion);
        _raterPreferences.putInt(KEY_DAY_COUNT, 0);
        _raterPreferences.putInt(KEY_EVENT_COUNT, 0);
    }

    public int daysRequired() {
        // An absent or non-positive stored value falls back to the default, so with nothing stored
        // this returns 10.
        int days = _raterPreferences.getInt(KEY_DAYS_REQUIRED, 0);
        if (days <= 0) {
            days = DAYS_UNTIL_PROMPT;
        }

        return days;
    }

    public int eventsRequired() {
        int events = _raterPreferences.getInt(KEY_EVENTS_REQUIRED, 0);
        if (events <= 0) {
            events = EVENTS_UNTIL_PROMPT;
        }

        return events;
    }

    public String description() {
        return String.format(Locale.US, "AppRater days: %d/%d events: %d/%d debug: %b rated: %b ready: %b",
                totalDays(),
                daysRequired(),
                totalEvents(),
                eventsRequired(),
                DEBUG,
                haveRated(),
                readyToRate()
        );
    }

    public boolean haveRated() {
        String rated = _raterPreferences.getString(KEY_VERSION_RATED, null);
        // Only an exact match with the current version counts, so after a version change
        // readyToRate can become true again.
        return rated != null && rated.equals(_currentVersion);
    }

    public boolean readyToRate() {
        if (!_enabled) { return false; }
        if (haveRated()) {
            return false;
        }

        // Both thresholds must be met: with the defaults, 12 days and 80 events gives false.
        if (totalDays() >= daysRequired()) {
            if (totalEvents() >= eventsRequired()) {
                return true;
            }
        }

        return false;
    }

    public boolean recordEvent(Activity activity, boolean prompt) {
        if (!_enabled) { return false; }

        // Days are compared as medium-style date strings in the default locale and time zone, so a
        // new day is any change in that text.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
        String today = dateFormat.format(new Date());
        String lastDate = _raterPreferences.getString(KEY_LAST_DATE, null);
        boolean newDay = true;
        if (lastDate != null) {
            if (today.equals(lastDate)) {
                newDay = false;
            }
        }

        // Counts days of use, not elapsed days: events on Monday and Thursday give 2, and many
        // events on one date add only 1.
        if (newDay) {
            int days = _raterPreferences.getInt(KEY_DAY_COUNT, 0);
            _raterPreferences.putInt(KEY_DAY_COUNT, days + 1);
            _raterPreferences.putString(KEY_LAST_DATE, today);
        }

        // Every call adds one event, including the first of a new day.
        int events = _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
        _raterPreferences.putInt(KEY_EVENT_COUNT, events + 1);

        if (newDay) {
            Log.i(TAG, "AppRater recorded a new day: " + description());
        }

        // True means askRateApp was invoked, which happens only when the caller asks and
        // readyToRate holds.
        if (prompt && readyToRate()) {
            askRateApp(activity);
            return true;
        }

        return false;
    }

    public void askRateApp(final Activity activity) {
        if (!_enabled) { return; }

        // With a null activity nothing is recorded or shown.
        if (activity != null) {
            trackRating();

            if (_useRatingActivity) {
                // The returned flag only decides whether this is logged.
                if (RatingFragmentActivity.showFromActivity(activity)) {
                    Log.d(TAG, "Showing rating activity.");
                }
            } else {
                Log.d(TAG, "Showing rating dialog.");

                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(_ratingTitle);
                b.setMessage(_ratingMessage);
                b.setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp(activity);
                    }
                });
                // Later just dismisses; trackRating above has already marked this version.
                b.setNegativeButton(R.string.later, null);
                // Back presses and outside taps cannot dismiss it, so the user must pick a button.
                b.setCancelable(false);

                AlertDialog dlg = b.create();
                dlg.show();
            }
        }
    }

    public void rateApp(Activity activity) {
        if (!_enabled) { return; }

        if (activity != null) {
            trackRating();

            String url = Utils.getRatingURL(activity);
            Log.d(TAG, "Opening rating url: " + url);
            Utils.openURL(activity, url);
        }
    }

    public void setRatingMessage(String message) {
        // Null or empty input keeps the previous text; setRatingTitle follows the same rule.
        if (message != null && message.length() > 0) {
            _ratingMessage = message;
        }
    }

    public void setRatingTitle(String title) {
        if (title != null && title.length() > 0) {
            _ratingTitle = title;
        }
    }

    public void setDaysRequired(int days) {
        // Non-positive values are ignored, leaving the stored or default threshold in place.
        if (days <= 0) { return; }

        _raterPreferences.putInt(KEY_DAYS_REQUIRED, days);
        Log.i(TAG, "Apprater setting new days required: " + description());
    }

    public void setEventsRequired(int events) {
        if (events <= 0) { return; }

        _raterPreferences.putInt(KEY_EVENTS_REQUIRED, events);
        Log.i(TAG, "Apprater setting new events required: " + description());
    }

    public int totalDays() {
        return _raterPreferences.getInt(KEY_DAY_COUNT, 0);
    }

    public int totalEvents() {
        return _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
    }

    public void reset() {
        if (_raterPreferences != null) {
            // Clearing removes every key, including overrides and the last date, so defaults
            // return and the next recordEvent counts a new day.
            _raterPreferences.clear();
        }
    }

    public void setReadyToRate() {
        // Sets both counts to exactly the current thresholds, so the >= comparisons in readyToRate
        // are met.
        _raterPreferences.putString(KEY_VERSION_RATED, "");
        _raterPreferences.putInt(KEY_DAY_COUNT, daysRequired());
        _raterPreferences.putInt(KEY_EVENT_COUNT, eventsRequired());
    }
}
