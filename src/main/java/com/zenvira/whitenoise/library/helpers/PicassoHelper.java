/*
 * Installs one Picasso singleton that uses the app's image request handler and a memory cache this
 * class keeps, so the cache can be cleared later.
 */
package com.zenvira.whitenoise.library.helpers;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.zenvira.whitenoise.library.WhiteNoiseImageRequestHandler;

// Sets up a shared Picasso instance with the app's request handler and memory cache.
public class PicassoHelper {

    private static LruCache _picassoCache;
    private static boolean _isSetup;

    public static synchronized void clearMemoryCache() {
        // Before setup there is no cache, so this does nothing.
        if (_picassoCache != null) {
            _picassoCache.clear();
        }
    }

    public static synchronized void setupPicasso(Context context) {

        // Picasso accepts a singleton instance only once, so later calls are skipped.
        if (!_isSetup) {

            Picasso.Builder builder = new Picasso.Builder(context);
            builder.addRequestHandler(new WhiteNoiseImageRequestHandler(context));
            _picassoCache = new LruCache(context);
            builder.memoryCache(_picassoCache);
            Picasso picasso = builder.build();
            Picasso.setSingletonInstance(picasso);

            _isSetup = true;
        }
    }
}
