/*
 * Wraps the Play licensing checker as a process-wide singleton that runs one asynchronous license
 * check at a time and remembers the last reported policy code. Callers must first supply the
 * public key and salt through set(), obtain the instance with sharedInstance() and turn it on with
 * setEnabled(true); checkAccess() then builds a checker on demand and releases it after each
 * response. openLicensingUrl() uses the checker while one exists and otherwise falls back to
 * opening the app's store page.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class LicenseHelper {

    /**
     * Receives the reason code reported by the licensing response, which is also what
     * getPolicyState() returns afterwards.
     */
    public interface PolicyUpdatedCallback {
        void onPolicyUpdated(int state);
    }

    public static final String TAG = "LicenseHelper";
    /**
     * Key and salt are static, so they are shared by every instance and must be supplied through
     * set() before the first checkAccess(); init() refuses to run while either is null or empty.
     */
    private static String BASE64_PUBLIC_KEY = "";
    private static byte[] SALT;

    /**
     * Initial state values set by this class: UNINITIALIZED until the first successful init(),
     * then PENDING until a response replaces it with the reported reason.
     */
    public static final int POLICY_PENDING = 291;
    public static final int POLICY_ALLOWED = 256;
    public static final int POLICY_DENIED = 561;
    public static final int POLICY_UNINITIALIZED = -1;

    /**
     * True once a checker has been released, so isInitialized() reports false even though
     * _licenseChecker still holds the old object.
     */
    private boolean _destroyed;
    private Context _context;
    private LicenseChecker _licenseChecker;
    private int _policyState;
    private boolean _debug;
    private boolean _enabled;

    // Singleton instance.
    private static LicenseHelper _licenseHelper;

    private LicenseHelper(Context context) {
        _destroyed = false;
        _policyState = POLICY_UNINITIALIZED;
        _debug = false;
        _enabled = false;

        if (context == null)
            throw new IllegalArgumentException("Context must not be null.");

        // Keeps the application context so the long-lived singleton never holds on to the Activity
        // that created it.
        _context = context.getApplicationContext();
    }

    /**
     * When no checker exists, nothing is released and _destroyed keeps its previous value.
     */
    private void destroy() {
        if (_licenseChecker != null) {
            _licenseChecker.onDestroy();
            _destroyed = true;
        }
    }

    private boolean init() {
        try {
            if (BASE64_PUBLIC_KEY == null || BASE64_PUBLIC_KEY.length() == 0 || SALT == null || SALT.length == 0) {
                Log.e(TAG, "LicenseHelper has not been setup correctly. Please verify setup!");
                return false;
            }

            String deviceId = Utils.getDeviceId(_context);
            // The policy is built from SALT, the package name and the device id, so different
            // salts or devices give different policy instances.
            ServerManagedPolicy licensePolicy = new ServerManagedPolicy(_context, new AESObfuscator(SALT, _context.getPackageName(), deviceId));
            _licenseChecker = new LicenseChecker(_context, licensePolicy, BASE64_PUBLIC_KEY);
            // Moves only from UNINITIALIZED to PENDING, so a result from an earlier check survives
            // re-initialization.
            if (_policyState == POLICY_UNINITIALIZED)
                _policyState = POLICY_PENDING;
            _destroyed = false;

            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to initialize LicenseChecker: " + e.getMessage());
            // Leaving the checker null keeps isInitialized() false, so the next checkAccess()
            // tries init() again.
            _licenseChecker = null;
            return false;
        }
    }

    private boolean isInitialized() {
        return _licenseChecker != null && !_destroyed;
    }

    // Fallback that opens the app's Play Store page directly.
    private void openLicensingUrlCompat() {
        try {
            String url = "https://play.google.com/store/apps/details?id=" + _context.getPackageName();
            Log.d(TAG, "Attempting to open resolution url with compat method: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts the intent to the Play Store app; if it cannot be started, the exception
            // is caught below and only logged.
            intent.setPackage("com.android.vending");
            _context.startActivity(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to open license url via compat method: " + e.getMessage());
        }
    }

    public static void set(String base64PublicKey, byte[] salt) {
        BASE64_PUBLIC_KEY = base64PublicKey;
        SALT = salt;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context matters only on
     * the first call and is ignored afterwards.
     */
    public static synchronized LicenseHelper sharedInstance(Context context) {
        if (_licenseHelper == null)
            _licenseHelper = new LicenseHelper(context);

        return _licenseHelper;
    }

    /**
     * Returns without calling the callback when disabled or when init() fails, so callers must not
     * wait for a callback in those cases.
     */
    public void checkAccess(final PolicyUpdatedCallback callback) {
        if (!_enabled) {
            return;
        }

        // Check to see if we've been initialized. If not, attempt to do so.
        if (!isInitialized()) {
            // Init can fail if setup is not correct.
            if (_debug)
                Log.d(TAG, "CheckAccess: Initializing");
            boolean success = init();
            if (!success) {
                Log.e(TAG, "CheckAccess failed: Failed to initialize.");
                return;
            }
        }

        // Update.
        if (_debug)
            Log.d(TAG, "CheckAccess: Requesting policy update.");
        // The result arrives later through one of three callbacks, and each of them releases the
        // checker so the next call builds a fresh one.
        _licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                if (_debug)
                    Log.d(TAG, "Policy updated with state: " + reason);
                // The reason is stored unchanged, so the state may be any value the checker
                // reports, not only the constants above.
                _policyState = reason;
                if (callback != null)
                    callback.onPolicyUpdated(_policyState);
                destroy();
            }

            @Override
            public void applicationError(int errorCode) {
                // On an implementation error the policy state stays as it was and the callback is
                // not invoked; the user only sees a toast.
                Log.e(TAG, "Licensing implementation error: " + errorCode);
                Utils.showLongToast(_context, "Licensing implementation error: " + errorCode);
                destroy();
            }

            @Override
            public void dontAllow(int reason) {
                if (_debug)
                    Log.d(TAG, "Policy updated with state: " + reason);
                _policyState = reason;
                if (callback != null)
                    callback.onPolicyUpdated(_policyState);
                destroy();
            }
        });
    }

    // Return the current stored policy state. Will be uninitialized if no policy has been checked for yet.
    public int getPolicyState() {
        return _policyState;
    }

    public void openLicensingUrl(Activity activity) {
        // A released checker is still non-null here, so the checker path is tried whenever a check
        // has ever been initialized.
        if (_licenseChecker != null && activity != null) {
            try {
                Log.d(TAG, "Attempting to open resolution url with checker method.");
                _licenseChecker.followLastLicensingUrl(activity);
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to open license url via checker method: " + e.getMessage());
                openLicensingUrlCompat();
            }
        }
        else {
            openLicensingUrlCompat();
        }
    }

    public void setDebug(boolean debug) {
        _debug = debug;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }
}
