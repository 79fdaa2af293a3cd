/*
 * Keeps the device awake and the lock screen out of the way, then restores both. acquireLocks
 * takes a full wake lock that turns the screen on and, when the app holds DISABLE_KEYGUARD,
 * disables the keyguard; releaseLocks undoes each and clears the static references. Each step has
 * its own try, so a failure in one leaves the other unaffected.
 */
package com.zenvira.library.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;

public class WakeLockHelper {

    public static final String TAG = "WakeLockHelper";
    private static PowerManager.WakeLock mWakeLock;
    private static KeyguardManager.KeyguardLock mKeyLock;

    public static void acquireLocks(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakeLock.acquire();
        } catch(Exception e){
            mWakeLock = null;
            Log.e(TAG, "Unable to acquire wake lock: " + e.getMessage());
        }
        try {
            if (PermissionUtils.hasPermission(context, "android.permission.DISABLE_KEYGUARD")) {
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                mKeyLock = km.newKeyguardLock(TAG);
                mKeyLock.disableKeyguard();
            }
        } catch (Exception e) {
            mKeyLock = null;
            Log.w(TAG, "Unable to disable keyguard: " + e.getMessage());
        }
    }

    public static void releaseLocks(Context context) {
        try {
            // isHeld skips a lock that was never acquired or is already released, since releasing
            // an unheld lock throws.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }catch(Exception e){
            Log.e(TAG, "Unable to release wake lock: " + e.getMessage());
        } finally {
            // Cleared even on failure, so the next acquire starts from a fresh lock.
            mWakeLock = null;
        }
        try {
            // The permission is checked again, so the keyguard is re-enabled only while the
            // permission that allowed disabling it is still held.
            if (PermissionUtils.hasPermission(context, "android.permission.DISABLE_KEYGUARD") && mKeyLock != null) {
                mKeyLock.reenableKeyguard();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to re-enable keyguard: " + e.getMessage());
        } finally {
            mKeyLock = null;
        }
    }
}
