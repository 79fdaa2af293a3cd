/*
 * Declares the static JNI entry points of the native audio engine; no method has a Java body, so
 * each call runs native code and its behavior is defined there. The native symbols are looked up
 * from this package, class, method names and parameter types, so renaming, moving or changing a
 * signature breaks the link at call time with UnsatisfiedLinkError.
 */
package com.zenvira.whitenoise.library;

public class NativeAudio {

    public static native void createEngine();
    public static native void shutdown();

    public static native void setThreadedPlayback(int mode);
    public static native void setDecodeCaching(boolean enable);
    public static native void setDefaultBufferSize(int size);
    public static native void setMaxBufferSize(int size);
    public static native void setBufferFactor(int factor);
    public static native void setNativeSampleRate(int size);
    public static native void setNativeOutputFrames(int size);
    public static native void setMonoPlayback(boolean enable);

    public static native float getVolume();
    public static native void setVolume(float volume);

    public static native void setBalance(float x);

    public static native float getScaledVolume();
    public static native void setPitch(float pitch);

    public static native float getTargetFadeFactor();
    public static native float getFadeFactor();
    public static native void setTargetFadeFactor(float factor, float duration);
    public static native void setFadeFactor(float factor);

    public static native float getCrossFadeFactor();
    public static native float getTargetCrossFade();
    public static native void setCrossFadeFactor(float factor);
    public static native void setTargetCrossFade(float factor, float duration);

    public static native void animate(float delta);
    public static native float getStreamCurrentX(int streamId);
    public static native float getStreamCurrentY(int streamId);

    public static native boolean play();
    public static native boolean isPlaying();
    public static native boolean stopEffects();
    public static native void stop();
    public static native double getCurrentTime(int streamId);
    public static native double getDuration(int streamId);
    /**
     * loadEffect and addSound both take a file name with a long offset and size alongside int
     * volume and pitch, and report their result only as a boolean.
     */
    public static native boolean loadEffect(String filename, int volume, int pitch, long offset, long size);
    public static native boolean addSound(String filename, String tagName, int volume, int pitch, long offset, long size);
    public static native boolean playEffect(int streamId);
    public static native boolean isEffectPlaying(int streamId);
    /**
     * applySoundParams takes the same arguments as applyEffectParams plus an int profile.
     */
    public static native boolean applyEffectParams(int streamId, float x, float y, float distance, float maxDistance, float initVolume, float speed);
    public static native boolean applySoundParams(int streamId, float x, float y, float distance, float maxDistance, float initVolume, float speed, int profile);
}
