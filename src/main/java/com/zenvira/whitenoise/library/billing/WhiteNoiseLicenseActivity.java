/*
 * Base activity for license enforcement. On each onStart it reads the shared license helper's
 * policy state, and when that state equals 561 it shows a dialog that cannot be dismissed any
 * other way. The dialog's only button disables the app, opens the licensing page and closes the
 * activity. Subclasses can also call checks for the same disabled state and for whether the user
 * counts as an NBO user.
 */
package com.zenvira.whitenoise.library.billing;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.R;

public abstract class WhiteNoiseLicenseActivity extends CoreActivity {

    public static final String TAG = "WhiteNoiseLicenseActivity";

    protected boolean isAppDisabled() {
        LicenseHelper helper = LicenseHelper.sharedInstance(this);
        // Same comparison that onStart uses to decide whether to show the denial dialog.
        return helper.getPolicyState() == 561;
    }

    // Returns true if this is an NBO user
    protected boolean isNboUser() {

        boolean result;

        SharedPreferences defaultPrefs = Utils.getDefaultSharedPreferences(this);
        // The debug preference wins over everything else: when it is true, the result is true on
        // any store.
        boolean serviceBackup = defaultPrefs != null && defaultPrefs.getBoolean("service_license_debug", false);
        if (serviceBackup) {
            result = true;
        }
        else if (Utils.isGoogle()) {
            // Only the Google store path queries purchases; a null helper or any other store gives
            // false.
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
            if (helper == null) {
                result = false;
            }
            else {
                result = helper.haveAppStorePurchased("nbo_user", true);
            }
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public void onStart() {

        super.onStart();

        LicenseHelper helper = LicenseHelper.sharedInstance(this);
        if (helper.getPolicyState() == 561) {

            String appName = Utils.getAppName(this);
            String format = getString(R.string.android_license_denied_body);
            // The format string receives the app name as its single argument.
            String message = String.format(format, appName);

            // Not cancelable, so back or an outside tap cannot dismiss it; the OK button is the
            // only way out.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.android_license)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Casts the application, so the app's Application class must extend
                        // WhiteNoiseLicenseApp or this throws ClassCastException.
                        WhiteNoiseLicenseApp app = (WhiteNoiseLicenseApp) getApplication();
                        app.disableApp();
                        helper.openLicensingUrl(WhiteNoiseLicenseActivity.this);
                        finish();
                    })
                    .setCancelable(false)
                    .create()
                    .show();


        }
    }
}
