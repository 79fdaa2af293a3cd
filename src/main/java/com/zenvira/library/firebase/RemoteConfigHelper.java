/*
 * Wraps Firebase Remote Config in a process-wide singleton whose typed getters fall back to caller
 * defaults. The expected order is sharedInstance, then init to configure developer mode, then
 * openRemoteConfig to load XML defaults and fetch and activate values. Until a fetch has succeeded
 * and been activated, isRemoteConfigAvailable is false and every getter returns the caller's
 * default. After that, fetched values and values from the XML defaults take precedence.
 * getRatingValues builds the texts of a rating prompt from remote keys, with string resources as
 * fallbacks.
 */
package com.zenvira.library.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

public class RemoteConfigHelper {
    public static final String ACTION_REMOTE_CONFIG_OPENED = "com.zenvira.REMOTE_CONFIG_OPENED";

    public static final String TAG = "RemoteConfigHelper";

    @SuppressLint("StaticFieldLeak")
    private static RemoteConfigHelper gConfigHelper = null;

    /**
     * Set once the first fetch is activated and never reset, so a later failed fetch still reports
     * true.
     */
    private boolean _isFetchedValuesActive = false;
    private boolean _isInitialized = false;
    private FirebaseRemoteConfig _remoteConfig;
    private Context _appContext;

    private RemoteConfigHelper(@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException("RemoteConfigHelper cannot be created with null Context.");
        }

        // Only the application context is kept, so the static instance does not hold on to an
        // Activity.
        _appContext = context.getApplicationContext();
    }

    /**
     * The context matters only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized RemoteConfigHelper sharedInstance(@NonNull Context context) {
        if (gConfigHelper == null) {
            gConfigHelper = new RemoteConfigHelper(context);
        }

        return gConfigHelper;
    }

    public boolean boolForKey(@NonNull String key, boolean defValue) {
        // Returns defValue before values are active, or when the key is only a static fallback.
        // For example, boolForKey("x", false) gives false before the fetch, and true afterwards if
        // the defaults XML sets x to true.
        return containsKey(key) ? _remoteConfig.getBoolean(key) : defValue;
    }

    public boolean containsKey(@NonNull  String key) {
        if (isRemoteConfigAvailable()) {
            // Static values are library fallbacks, not configured ones
            FirebaseRemoteConfigValue value = _remoteConfig.getValue(key);
            // Values from the defaults XML have a default source rather than a static one. They
            // still count as present, so they win over the caller's defValue.
            return value != null && value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC;
        }
        return false;
    }

    public double doubleForKey(@NonNull String key, double defValue) {
        return containsKey(key) ? _remoteConfig.getDouble(key) : defValue;
    }

    public int getDefaultIdentifier() {
        // Returns 0 when the app has no res/xml/remote_config_defaults resource, which
        // openRemoteConfig treats as having no defaults.
        return _appContext.getResources().getIdentifier("remote_config_defaults","xml",_appContext.getPackageName());
    }

    public Bundle getRatingValues() {
        Bundle ratingValues = new Bundle();

        String neutralTitle = stringForKey("rating_neutral_title",_appContext.getString(R.string.rating_appname));
        // Only the neutral title has the "[App Name]" placeholder replaced. The other texts are
        // used as configured or as their resource default.
        if (neutralTitle.contains("[App Name]")) {
            neutralTitle = neutralTitle.replace("[App Name]", Utils.getAppName(_appContext));
        }

        String neutralText = stringForKey("rating_neutral_msg",_appContext.getString(R.string.rating_neutral_text));
        String neutralAction = stringForKey("rating_neutral_button",_appContext.getString(R.string.not_now));
        String positiveTitle = stringForKey("rating_positive_title",_appContext.getString(R.string.rating_positive_title));

        String positiveText = stringForKey("rating_positive_msg",_appContext.getString(R.string.rating_positive_text));
        String positiveAction = stringForKey("rating_positive_button",_appContext.getString(R.string.rate_app));
        String negativeTitle = stringForKey("rating_negative_title",_appContext.getString(R.string.rating_negative_title));
        String negativeText = stringForKey("rating_negative_msg",_appContext.getString(R.string.rating_negative_text));
        String negativeAction = stringForKey("rating_negative_button",_appContext.getString(R.string.rating_negative_button));

        // The bundle keys are fixed, so readers of this bundle must use these exact names.
        ratingValues.putString("neutralTitle",neutralTitle);
        ratingValues.putString("neutralText",neutralText);
        ratingValues.putString("neutralAction",neutralAction);
        ratingValues.putString("positiveTitle",positiveTitle);
        ratingValues.putString("positiveText",positiveText);
        ratingValues.putString("positiveAction",positiveAction);
        ratingValues.putString("negativeTitle",negativeTitle);
        ratingValues.putString("negativeText",negativeText);
        ratingValues.putString("negativeAction",negativeAction);

        return ratingValues;
    }

    public void init(boolean isDebug) {
        // Runs only until it succeeds. If configuration throws, _isInitialized stays false and a
        // later call tries again.
        if (!_isInitialized) {
            try {
                Log.d(TAG, "Initializing RemoteConfig with developer mode: " + isDebug);
                FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(isDebug);
                _remoteConfig = FirebaseRemoteConfig.getInstance();
                _remoteConfig.setConfigSettings(configSettings.build());
                _isInitialized = true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize RemoteConfig: " + e.getMessage());
            }
        }
    }

    public int intForKey(@NonNull String key, int defValue) {
        // Reads through longForKey and narrows to int, so values outside the int range wrap:
        // 4294967297 becomes 1.
        return containsKey(key) ? (int) longForKey(key,defValue) : defValue;
    }

    public boolean isInitialized() {
        return _isInitialized && _remoteConfig != null;
    }

    public boolean isRemoteConfigAvailable() {
        return _isFetchedValuesActive && _isInitialized && _remoteConfig != null ;
    }

    public long longForKey(@NonNull String key, long defValue) {
        return containsKey(key) ? _remoteConfig.getLong(key) : defValue;
    }

    public void openRemoteConfig(final ConfigOpenListener listener) {
        // Without init there is no FirebaseRemoteConfig instance, so nothing is fetched and the
        // listener is never called.
        if (!this.isInitialized()) {
            Log.e(TAG,"RemoteConfig has not been initialized!");
            return;
        }

        int defaultConfig = getDefaultIdentifier();

        if (defaultConfig == 0) {
            Log.d(TAG,"RemoteConfig: No default values map / xml resource id provided.");
        } else {
            _remoteConfig.setDefaults(defaultConfig);
        }

        // Developer mode fetches without caching, otherwise cache for an hour
        long cacheTime = _remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0L : 3600L;

        Task<Void> fetchTask = _remoteConfig.fetch(cacheTime);
        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                boolean success = task.isSuccessful();
                Log.d(TAG,"RemoteConfig fetch complete. Successful: " + success);

                if (success) {
                    // Activation makes the fetched values visible, and the flag opens containsKey,
                    // and with it every getter, to them.
                    _remoteConfig.activateFetched();
                    _isFetchedValuesActive = true;
                } else {
                    Log.e(TAG,"RemoteConfig fetch failed!");
                }

                if (listener != null) {
                    // The listener learns whether values are active overall, not whether this
                    // fetch succeeded. It is called after failed fetches too.
                    listener.onConfigOpenResult(_isFetchedValuesActive);
                }
            }
        });
        fetchTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The complete listener has already answered the listener for this fetch.
                Log.e(TAG,"RemoteConfig fetch failed: " + e.getMessage());
            }
        });

    }

    public String stringForKey(@NonNull String key, String defValue) {
        String value = containsKey(key) ? _remoteConfig.getString(key) : null;
        // An empty configured string also falls back to defValue, so an empty value cannot be
        // delivered through this method.
        return value==null || value.length() == 0 ? defValue : value;
    }

    /**
     * Called once per fetch, from the completion callback in openRemoteConfig.
     */
    public interface ConfigOpenListener {
        void onConfigOpenResult(boolean success);
    }
}
