/*
 * Uses reflection to clear static state in the app and its libraries. It first resets Log's init
 * flag, then walks a list of class names and nulls matching static fields, or sets boolean ones to
 * false.
 */
package com.zenvira;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps one class loader for all tests of a run, so the app's static singletons would
 * carry one test's application into the next. reset() clears each class's own static instance
 * and lets Log take the current application's path again.
 */
public final class Singletons {
    /**
     * A plain class name clears every non-final static field whose type is that class;
     * "Class#field" clears only the field with that name.
     */
    private static final String[] CLASSES = {
            "com.zenvira.library.CoreApp",
            "com.zenvira.whitenoise.library.WhiteNoiseEngine",
            "com.zenvira.whitenoise.library.AppSettings",
            "com.zenvira.whitenoise.library.stats.WhiteNoiseDatabase",
            "com.zenvira.whitenoise.common.MarketLoginData",
            "com.zenvira.whitenoise.library.ServiceController",
            "com.zenvira.whitenoise.common.media.SimpleAudioSession",
            "com.zenvira.whitenoise.library.helpers.GoogleCastHelper",
            "com.zenvira.library.firebase.RemoteConfigHelper",
            "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
            "com.zenvira.library.AppRater",
            "com.zenvira.library.billing.GooglePurchaseHelper",
            "com.zenvira.library.billing.LicenseHelper",
            "com.zenvira.whitenoise.library.MarketEngine",
            "com.zenvira.library.helpers.ScreenLockHelper",
            // its receivers belong to the test that registered them
            "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            // holds the framework router of the test that first used it
            "androidx.mediarouter.media.MediaRouter#sGlobal",
            // Picasso keeps the application of the test that set it up
            "com.squareup.picasso.Picasso",
            "com.zenvira.whitenoise.library.helpers.PicassoHelper#_isSetup",
    };

    private Singletons() {
    }

    public static void reset() {
        try {
            // Log takes its file path from the first init only
            Field initialized = Class.forName("com.zenvira.library.Log").getDeclaredField("mInitialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
        } catch (ReflectiveOperationException e) {
            // A missing Log class or field stops the reset, unlike the listed classes, which are
            // skipped when absent.
            throw new IllegalStateException(e);
        }
        for (String name : CLASSES) {
            try {
                String[] parts = name.split("#");
                Class<?> type = Class.forName(parts[0]);
                for (Field field : type.getDeclaredFields()) {
                    // Final static fields are always left alone; they cannot be set through
                    // Field.set.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && (parts.length > 1 ? field.getName().equals(parts[1]) : field.getType() == type)) {
                        field.setAccessible(true);
                        // Boolean flags go back to false; every other field is set to null, so the
                        // next sharedInstance or getInstance call builds a new object.
                        field.set(null, field.getType() == boolean.class ? false : null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in the build yet
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
