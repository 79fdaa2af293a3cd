/*
 * Lets Picasso load scene artwork from custom "whitenoise" URIs instead of the network.
 * canHandleRequest accepts only the "image" and "thumb" authorities, and load looks up the scene
 * by the URI's last path segment. It then has SoundInfoUtils draw a bitmap using the sizes from
 * the query string. A scene or bitmap that can't be found becomes an IOException, which Picasso
 * treats as a failed load.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zenvira.whitenoise.common.SoundScene;

import java.io.IOException;

/**
 * Serves scene artwork to Picasso: whitenoise://image/UUID?vw=&vh= (the picture for a view size)
 * and whitenoise://thumb/UUID?s=&rounded= (the thumbnail), as SoundInfoUtils builds them.
 */
public class WhiteNoiseImageRequestHandler extends RequestHandler {
    private final Context mContext;

    public WhiteNoiseImageRequestHandler(Context context) {
        // Holds the application context so a cached handler never keeps an activity alive.
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        // A null URI or any other scheme or authority is refused, so Picasso passes those requests
        // to its other handlers.
        return uri != null && "whitenoise".equals(uri.getScheme())
                && ("image".equals(uri.getAuthority()) || "thumb".equals(uri.getAuthority()));
    }

    /**
     * A missing parameter reaches parseInt as null, and a non-numeric one fails to parse; both
     * throw NumberFormatException, so either one reads as 0.
     */
    private static int intParameter(Uri uri, String name) {
        try {
            return Integer.parseInt(uri.getQueryParameter(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        SoundScene scene = WhiteNoiseEngine.sharedInstance(mContext).findSoundSceneWithId(uri.getLastPathSegment());
        if (scene == null) {
            throw new IOException("No scene for " + uri);
        }
        Bitmap bitmap;
        if ("image".equals(uri.getAuthority())) {
            bitmap = SoundInfoUtils.getPictureForSceneForViewSize(mContext, scene, intParameter(uri, "vw"), intParameter(uri, "vh"));
        } else {
            // Only "rounded=1" asks for rounding; absent, 0 or any other value gives a square
            // thumbnail.
            bitmap = SoundInfoUtils.getThumbnailForScene(mContext, scene, intParameter(uri, "s"), intParameter(uri, "rounded") == 1);
        }
        if (bitmap == null) {
            throw new IOException("No artwork for " + uri);
        }
        // The bitmap is made locally, so the result is reported as coming from disk rather than
        // the network.
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
