/*
 * Picasso transformation that crops an image to its largest centered square and paints that square
 * as an anti-aliased circle on a transparent ARGB_8888 bitmap, recycling the input. A Drawable
 * overload lets callers outside Picasso use it by passing in a copy of the drawable's bitmap.
 */
package com.zenvira.whitenoise.library.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.squareup.picasso.Transformation;
import com.zenvira.library.Log;

public class CircleTransformation implements Transformation {

    public static final String TAG = "CircleTransformation";

    @Nullable
    public Bitmap transform(Drawable drawable) {
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            Log.e(TAG, "CircleTransformation error: Drawable must be a BitmapDrawable.");
            return null;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap source = bitmapDrawable.getBitmap();
        if (source == null) {
            return null;
        }
        // A copy is passed because transform(Bitmap) recycles its argument, which would otherwise
        // destroy the drawable's own bitmap.
        return transform(source.copy(Bitmap.Config.ARGB_8888, false));
    }

    @Nullable
    @Override
    public Bitmap transform(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            Log.e(TAG, "CircleTransformation error: Bitmap source has been recycled!");
            return null;
        }

        // For a 300x200 source, size is 200, x is 50 and y is 0, so the shader shifts left 50
        // pixels and the circle samples the middle 200 columns.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        // Pixels outside the circle stay transparent in the new bitmap.
        canvas.drawCircle(r, r, r, paint);

        // Picasso expects a transformation that returns a new bitmap to recycle its input, so the
        // source must not be used after this call.
        bitmap.recycle();

        return output;
    }

    @Override
    public String key() {

        // The key is fixed, so every instance counts as the same transformation when Picasso
        // caches results.
        return "CropCircleTransformation()";
    }
}
