/*
 * Wraps the app's default SharedPreferences in a process-wide singleton, with typed getters and
 * setters keyed by the string constants below. Getters catch any read failure, log it and return
 * the caller's default; setters write through an editor with apply().
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class AppSettings {
    
    public static final String TAG = "AppSettings";
    
    /**
     * Preference keys: stored data is looked up by these exact strings, so changing one makes
     * values saved under the old name unreachable.
     */
    public static final String KEY_SOUNDLIST = "soundlist";
    public static final String KEY_AUTOPLAY_AUDIO = "autoplay_audio";
    public static final String KEY_LOOP_PLAYLIST = "loop_playlist";
    public static final String KEY_LAST_VERSION = "lastversion";
    public static final String KEY_IGNORE_EVENTS = "ignore_events";
    public static final String KEY_LAST_VERSION_NAME = "lastversionname";
    public static final String KEY_BACKGROUND_AUDIO = "background_audio";
    public static final String KEY_BUFFER_SIZE = "bufferSize_str3";
    public static final String KEY_BATTERY_SAVER = "battery_saver";
    public static final String KEY_SOUND_VOLUME = "sound_volume";
    public static final String KEY_SOUND_BALANCE = "sound_balance";
    public static final String KEY_SOUND_PITCH = "sound_pitch";
    public static final String KEY_ENGINE_PLAYING = "engine_playing";
    public static final String KEY_CROSSFADE_VOLUME = "crossFadeVolume";
    public static final String KEY_DISABLE_REMOTE_CONTROLS = "disable_remote_controls";
    public static final String KEY_THREADED_PLAYBACK = "threadedPlayback2";
    
    // Previous system values
    public static final String KEY_PREVIOUS_NOTIFICATION_VOLUME = "prev_note_volume";
    public static final String KEY_PREVIOUS_NOTIFICATION_FILTER = "prev_note_filter";
    public static final String KEY_PREVIOUS_RING_VOLUME = "prev_ring_volume";
    public static final String KEY_PREVIOUS_RINGMODE = "prev_ringer_mode";
    public static final String KEY_PREVIOUS_RINGMODE_SILENT = "prev_ringer_silent";
    

    protected Context mContext;
    protected SharedPreferences mSharedPrefs;

    private static AppSettings gAppSettings = null;

    protected AppSettings(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // The application context is kept, so the singleton never holds on to an Activity that a
        // caller passes in.
        mContext = context.getApplicationContext();
        mSharedPrefs = Utils.getDefaultSharedPreferences(mContext);

    }

    /**
     * The first call creates the instance from its context; later calls return that same instance
     * and ignore their argument. A null context on the first call throws IllegalArgumentException.
     */
    public static AppSettings sharedInstance(Context context) {
        // Only allow this to be instantiated internally.
        if (gAppSettings == null) {
            gAppSettings = new AppSettings(context);
        }

        return gAppSettings;
    }

    public boolean getBooleanForKey(String key, boolean defaultValue) {
        boolean result = defaultValue;

        try {
            // SharedPreferences throws ClassCastException when the key holds another type; that
            // case, like any other failure, falls back to defaultValue.
            result = mSharedPrefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read boolean: " + e.getMessage());
        }

        return result;
    }

    public float getFloatForKey(String key, float defaultValue) {
        float result = defaultValue;

        try {
            result = mSharedPrefs.getFloat(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read float: " + e.getMessage());
        }

        return result;
    }

    public int getIntForKey(String key, int defaultValue) {
        int result = defaultValue;

        try {
            result = mSharedPrefs.getInt(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read int: " + e.getMessage());
        }

        return result;
    }

    public long getLongForKey(String key, long defaultValue) {
        long result = defaultValue;

        try {
            result = mSharedPrefs.getLong(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read long: " + e.getMessage());
        }

        return result;
    }

    public String getStringForKey(String key) {
        // Returns null when the key is absent or cannot be read as a string.
        return getStringForKey(key, null);
    }

    public void removeKey(String key) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later read sees the change, but no write error is reported to the caller.
        mSharedPrefs.edit().remove(key).apply();
    }

    public void setBooleanForKey(String key, boolean value) {
        mSharedPrefs.edit().putBoolean(key, value).apply();
    }

    public void setFloatForKey(String key, float value) {
        mSharedPrefs.edit().putFloat(key, value).apply();
    }

    public void setIntForKey(String key, int value) {
        mSharedPrefs.edit().putInt(key, value).apply();
    }

    public void setLongForKey(String key, long value) {
        mSharedPrefs.edit().putLong(key, value).apply();
    }

    public void setStringForKey(String key, String value) {
        mSharedPrefs.edit().putString(key, value).apply();
    }

    /**
     * The one-argument overload also comes here, with a null default.
     */
    public String getStringForKey(String key, String defaultValue) {
        String result = defaultValue;

        try {
            result = mSharedPrefs.getString(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read string: " + e.getMessage());
        }

        return result;
    }
}
