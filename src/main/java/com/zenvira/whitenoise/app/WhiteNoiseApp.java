package com.zenvira.whitenoise.app;

import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseApp;

/**
 * The application.
 */
public class WhiteNoiseApp extends WhiteNoiseLicenseApp {
}
