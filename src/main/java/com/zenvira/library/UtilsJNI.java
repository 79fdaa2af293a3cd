/*
 * Declares static native methods that pass the Android context, and a cache path together with a
 * free byte count, to native code.
 */
package com.zenvira.library;

import android.content.Context;

/**
 * Native entry points of libwhitenoise (not part of this project); called only when that library loaded.
 */
public class UtilsJNI {
    public static native void setNativeContext(Context context);

    public static native void setGlobalCachePath(String path, long freeBytes);
}
