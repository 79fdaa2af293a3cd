/*
 * Sets up licensing and in-app purchase when the process starts, both from the same public-key
 * resource. The licence helper gets the key and package name and is enabled before the superclass
 * onCreate runs. Only after that is the store given its single product id and initialised with the
 * key.
 */
package com.zenvira.whitenoise.app;

import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseApp;

/**
 * The application. The licence check and the store take the publisher's key from the
 * base64_public_key resource; without one, each logs its own setup error: the licence check
 * cannot run and the store stays unavailable (unpaid).
 */
public class WhiteNoiseApp extends WhiteNoiseLicenseApp {

    @Override
    public void onCreate() {
        String key = getString(R.string.base64_public_key);
        // Set up before WhiteNoiseLicenseApp's onCreate runs its first check.
        LicenseHelper.set(key, getPackageName().getBytes());
        LicenseHelper.sharedInstance(this).setEnabled(true);
        super.onCreate();

        PurchaseHelper store = GooglePurchaseHelper.sharedInstance(this);
        // The product is added before initIAP.
        store.addAppStoreProduct("nbo_user");
        store.initIAP(key);
    }
}
