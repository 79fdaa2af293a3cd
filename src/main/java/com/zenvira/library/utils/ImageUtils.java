/*
 * Decodes bitmaps from streams, files and resources at reduced size, choosing a power-of-two
 * sample factor from the image's dimensions, and can rotate or save them. File and resource
 * decoding read the bounds first, so only the sampled image is ever allocated. Stream decoding
 * reads once at full size and then scales down. Failures come back as null or false instead of
 * being thrown.
 */
package com.zenvira.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;


import com.zenvira.library.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap decoding, sampling, rotation and saving.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static void recycleBitmapIfNeeded(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // Skips null and already recycled bitmaps, so cleanup paths can call it more than
            // once.
            bitmap.recycle();
        }
    }

    /** The largest power of two that keeps both sides at or above the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        // A zero or negative target turns off reduction and returns 1.
        if (width <= 0 || height <= 0) {
            return inSampleSize;
        }
        // Integer division. Example: 4000x3000 towards 1000x700 tries 2 (2000x1500, both large
        // enough), then 4 (1000x750, both large enough), then 8 (500 is below 1000), and stops, so
        // it returns 4.
        while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** Decodes a stream (read once) and scales it down by powers of two towards the size. */
    public static Bitmap decodeBitmapStream(Context context, InputStream stream, int width, int height) {
        // A null stream, or data that can't be decoded, returns null.
        Bitmap bitmap = stream != null ? BitmapFactory.decodeStream(stream) : null;
        if (bitmap == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Filling outWidth and outHeight by hand lets the same sample calculation work on an
        // already decoded bitmap.
        bounds.outWidth = bitmap.getWidth();
        bounds.outHeight = bitmap.getHeight();
        int sample = calculateInSampleSize(bounds, width, height);
        if (sample == 1) {
            return bitmap;
        }
        // Scaled to size divided by sample with filtering; the full-size original is then
        // recycled, so callers own only the returned bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / sample, bitmap.getHeight() / sample, true);
        recycleBitmapIfNeeded(bitmap);
        return scaled;
    }

    public static Bitmap decodeBitmapFile(Context context, String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills in the dimensions in options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // This must be cleared before the second pass, or decodeFile would again return no bitmap.
        // A missing file leaves the outWidth from the first pass at -1, so the sample stays 1 and
        // the second pass returns null.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmapResource(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass bounds-then-sample decode as decodeBitmapFile, with the resource read
        // through the context's Resources.
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /** Writes the bitmap, creating the parent folders. */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || path == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            // Quality 90 applies to lossy formats, and PNG ignores it; the result of compress is
            // returned as is.
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save bitmap to " + path + ": " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, failure included; tryCloseHandle ignores null and close errors.
            Utils.tryCloseHandle(out);
        }
    }

    public static int getOrientation(String path) {
        try {
            // Returns the EXIF orientation constant, not degrees, so callers map it before calling
            // rotateBitmapIfNeeded. Any failure reading EXIF gives ORIENTATION_NORMAL.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static Bitmap rotateBitmapIfNeeded(Bitmap bitmap, int degrees) {
        // Multiples of 360, such as 0 or -360, return the same instance. Any other angle returns a
        // new bitmap and leaves the input unrecycled.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
