package com.zenvira.whitenoise.app;

import android.content.Intent;
import android.os.Bundle;

import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;

/**
 * The main screen. An intent that opens a .wna file imports it.
 */
public class MainActivity extends WhiteNoiseLicenseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntentForImport(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkIntentForImport(intent);
    }
}
