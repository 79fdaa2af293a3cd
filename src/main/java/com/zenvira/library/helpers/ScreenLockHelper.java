/*
 * Tracks whether the device screen is on and usable, combining power-manager interactivity,
 * keyguard lock state and daydream broadcasts. A single shared instance holds the state: register
 * installs a receiver that sets a daydream flag on dream start and clears it on dream stop,
 * unregister removes it, and setScreenOverrideAlwaysOn forces isScreenOn to report true. Queries
 * read the system services on each call instead of caching, so only the daydream flag depends on
 * registration. describeScreenState and describeKeyguard return one-line summaries for logging.
 */
package com.zenvira.library.helpers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.zenvira.library.Log;

import java.util.Locale;

public class ScreenLockHelper {

    public static final String TAG = "ScreenLockHelper";
    /**
     * When true, isScreenOn returns true without querying any service; describeScreenState still
     * reports the real Locked and Interactive values.
     */
    private boolean _screenAlwaysOn = false;
    private ScreenReceiver _screenReceiver;
    /**
     * Set and cleared only by ScreenReceiver and by unregister, so it stays false while no
     * receiver is registered.
     */
    private boolean _isDaydreaming = false;
    private static ScreenLockHelper mHelper = null;

    private IntentFilter getDefaultFilters() {
        IntentFilter filter = new IntentFilter();
        // Dream broadcasts exist from Jelly Bean MR1; on older versions the filter is empty and
        // register installs nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        }
        return filter;
    }

    private boolean isDayDreaming() {
        return _isDaydreaming;
    }

    private boolean isInteractive(final Context context) {
        if (context == null) {
            return false;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return false;
        }
        // From KitKat Watch on, isInteractive replaces the deprecated isScreenOn; both report
        // whether the device is awake for user interaction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    private boolean isScreenLocked(final Context context) {
        if (context == null) {
            return false;
        }

        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null) {
            return false;
        }

        boolean locked = keyguard.inKeyguardRestrictedInputMode();
        boolean interactive = isInteractive(context);

        // Before Lollipop MR1 there is no isDeviceLocked, so a non-interactive device counts as
        // locked; from then on the keyguard's own answer replaces this guess. Example: API 21 with
        // the screen off and no keyguard shown gives locked false, devicesLocked true, result
        // true.
        boolean devicesLocked = !interactive;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            devicesLocked = keyguard.isDeviceLocked();
        }

        // Test Device security, lockscreen
        if (locked || devicesLocked) {
            return true;
        }
        return false;
    }

    /**
     * Shared instance.
     * @return the shared instance.
     */
    public static synchronized ScreenLockHelper sharedInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (mHelper == null) {
            mHelper = new ScreenLockHelper();
        }
        return mHelper;
    }

    public String describeKeyguard(final Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) {
            return "Keyguard: error";
        }
        boolean locked = km.inKeyguardRestrictedInputMode();
        boolean interactive = isInteractive(context);

        boolean devicesLocked = !interactive;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            devicesLocked = km.isDeviceLocked();
        }

        // Reports the two inputs isScreenLocked combines, plus isKeyguardLocked, which
        // isScreenLocked does not consult.
        boolean keyguardLocked = km.isKeyguardLocked();

        return String.format(Locale.US, "Keyguard is Restricted: %b DeviceLocked: %b KeyLocked: %b",
                locked, devicesLocked, keyguardLocked);
    }

    public String describeScreenState(final Context context) {
        return String.format(Locale.US, "Screen is On: %b Locked: %b Interactive: %b DayDreaming: %b",
                isScreenOn(context), isScreenLocked(context), isInteractive(context), isDayDreaming());
    }

    public boolean isScreenOn(final Context context) {
        if (_screenAlwaysOn) {
            return true;
        }

        boolean interactive = isInteractive(context);
        boolean locked = isScreenLocked(context);
        boolean dreaming = isDayDreaming();

        // All three must hold: an awake device showing the lock screen is interactive but locked,
        // so the result is false, and a dreaming device gives false even when awake and unlocked.
        if (interactive && !locked && !dreaming) {
            return true;
        }
        return false;
    }

    public void register(Context context) {
        if (context == null) {
            return;
        }
        // A second register while a receiver is active is ignored, so the same receiver is never
        // registered twice.
        if (_screenReceiver != null) {
            return;
        }

        IntentFilter filter = getDefaultFilters();
        final int count = filter.countActions();
        // With no actions, no receiver is created, and unregister then has nothing to remove.
        if (count > 0) {
            Log.d(TAG, "Registering ScreenReceiver.");
            _screenReceiver = new ScreenReceiver();
            context.registerReceiver(_screenReceiver, filter);
        }
    }

    public void setScreenOverrideAlwaysOn(boolean alwaysOn) {
        _screenAlwaysOn = alwaysOn;
    }

    public void unregister(Context context) {
        if (context == null) {
            return;
        }
        if (_screenReceiver != null) {
            Log.d(TAG, "Unregistering ScreenReceiver.");
            context.unregisterReceiver(_screenReceiver);
            // Cleared so a later register() call can register again. No receiver is left to hear
            // a daydream end, so none is assumed.
            _screenReceiver = null;
            _isDaydreaming = false;
        }
    }

    /**
     * Inner class, so it writes the daydream flag of the instance that created it.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Other actions are ignored; the filter only admits the two dream actions.
            if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STARTED)) {
                Log.d(TAG, "Daydream started.");
                _isDaydreaming = true;
            } else if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STOPPED)) {
                Log.d(TAG, "Daydream stopped.");
                _isDaydreaming = false;
            }
        }
    }
}
