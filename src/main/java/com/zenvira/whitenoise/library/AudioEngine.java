/*
 * Drives all playback. A scene becomes one AudioThread per sound on the Java path, or a set of
 * NativeAudio streams when the native engine is on. Effects play on numbered tracks or as one-shot
 * AudioTracks, and music goes through a SimpleAudioPlayer2. Settings are stored in fields and
 * pushed to the live threads, the music player or NativeAudio as they change. Each sound's level
 * is the fade factor times the cross-fade factor, with the max fade factor also sent to the
 * threads. The animation Runnable moves both factors towards their targets on the main looper,
 * then notifies AnimationListeners. Most methods branch on mUseNative.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleAudioPlayer2;
import com.zenvira.whitenoise.common.media.SimpleMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays scenes, effects, a silence track and music. The Java path runs one AudioThread per sound
 * (SoundInfoUtils.createAudioThread); the native path (NativeAudio, libwhitenoise) is used only
 * when the engine selects it. The fade factor (timers) and the cross-fade factor (scene changes)
 * both scale every sound; the animation timer moves them towards their targets on the main looper.
 */
public class AudioEngine {
    private static final String TAG = "AudioEngine";
    /**
     * Delay in milliseconds between animation frames; animate is passed the measured elapsed time,
     * so a late frame still advances the fades by real time.
     */
    private static final long ANIMATION_INTERVAL = 50;

    public interface AnimationListener {
        void onAnimationUpdate();
    }

    /**
     * A WAV effect held in memory for the Java path: the rate from its header and the bytes after
     * a 44-byte header, played as mono 16-bit.
     */
    private static class Effect {
        int rate;
        byte[] pcm;
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Indexed by each SoundInfo's stream index: playSoundScene appends a thread and its SoundInfo
     * together, so mThreads and mSounds share indexes until stop() clears both.
     */
    private final ArrayList<AudioThread> mThreads = new ArrayList<>();
    private final ArrayList<SoundInfo> mSounds = new ArrayList<>();
    /**
     * One thread per effect track number; a new effect on a track quits the thread it replaces.
     */
    private final Map<Integer, AudioThread> mEffectTracks = new HashMap<>();
    private final Map<String, Effect> mEffects = new HashMap<>();
    private final List<AnimationListener> mAnimationListeners = new ArrayList<>();
    /**
     * Kept outside mThreads, so stop() and scene changes leave the silence track running; only
     * stopSilence and destroy end it.
     */
    private AudioThread mSilence;
    private SimpleAudioPlayer2 mMusicPlayer;

    private boolean mUseNative;
    private boolean mMonoPlayback;
    private boolean mDecodeCaching;
    private boolean mUseAnimations = true;
    private int mBufferFactor = 2;
    private int mThreadedPlayback;
    private int mMaxSounds = 0;

    /**
     * Volatile because setters can run on other threads while the animation Runnable reads these
     * fields on the main looper.
     */
    private volatile float mVolume = 1.0f;
    private volatile float mBalance = 0.0f;
    private volatile float mVolumeLeft = 1.0f;
    private volatile float mVolumeRight = 1.0f;
    private volatile float mPitch = 0.0f;

    /**
     * mFadeFactor eases towards mTargetFadeFactor and is clamped to 0..mMaxFadeFactor when set
     * directly; mCrossFade moves linearly from mCrossFadeStart to mTargetCrossFade over
     * mCrossFadeSeconds, counted from mCrossFadeStartTime.
     */
    private volatile float mFadeFactor = 1.0f;
    private volatile float mMaxFadeFactor = 1.0f;
    private volatile float mTargetFadeFactor = 1.0f;
    private volatile float mFadeEase = 0.5f;
    private volatile float mCrossFade = 1.0f;
    private volatile float mCrossFadeStart = 1.0f;
    private volatile float mTargetCrossFade = 1.0f;
    private volatile float mCrossFadeSeconds;
    private volatile long mCrossFadeStartTime;
    private volatile boolean mAnimating;
    private long mLastFrame;

    private final Runnable mAnimation = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            animate((now - mLastFrame) / 1000f, now);
            mLastFrame = now;
            // Re-posts itself only while the timer is on; stopAnimationTimer clears the flag and
            // also removes a pending post.
            if (mAnimating) {
                mHandler.postDelayed(this, ANIMATION_INTERVAL);
            }
        }
    };

    public AudioEngine(Context context) {
        // Holds the application context when there is one, so the engine does not keep an Activity
        // alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- settings ----

    public void setUseNativeEngine(boolean useNative) {
        mUseNative = useNative;
        if (useNative) {
            // Creating the native engine here precedes every later NativeAudio call; passing false
            // calls nothing on NativeAudio.
            NativeAudio.createEngine();
        }
    }

    public boolean shouldUseNativeEngine() {
        return mUseNative;
    }

    public void setMonoPlayback(boolean mono) {
        // Each setting is stored even on the Java path, where only the field keeps it; NativeAudio
        // receives it only while the native engine is on.
        mMonoPlayback = mono;
        if (mUseNative) NativeAudio.setMonoPlayback(mono);
    }

    public boolean isMonoPlayback() {
        return mMonoPlayback;
    }

    public void setDecodeCaching(boolean enabled) {
        mDecodeCaching = enabled;
        if (mUseNative) NativeAudio.setDecodeCaching(enabled);
    }

    public void setUseAnimations(boolean useAnimations) {
        mUseAnimations = useAnimations;
    }

    public boolean shouldUseAnimations() {
        return mUseAnimations;
    }

    public void setBufferFactor(int factor) {
        mBufferFactor = factor;
        if (mUseNative) NativeAudio.setBufferFactor(factor);
    }

    public void setThreadedPlayback(int mode) {
        mThreadedPlayback = mode;
        if (mUseNative) NativeAudio.setThreadedPlayback(mode);
    }

    /** At most this many sounds of a scene play; 0 or less plays them all. */
    public void setMaxSounds(int maxSounds) {
        mMaxSounds = maxSounds;
    }

    // ---- scenes ----

    /** Starts the scene's sounds; returns how many started. */
    public synchronized int playSoundScene(SoundScene scene, boolean isAlarm) {
        stop();
        List<SoundInfo> sounds = scene.getAllSounds();
        // e.g. mMaxSounds 3 and a scene of 5 sounds starts only the first 3, in getAllSounds
        // order.
        int count = mMaxSounds > 0 ? Math.min(mMaxSounds, sounds.size()) : sounds.size();
        int started = 0;
        for (int i = 0; i < count; i++) {
            SoundInfo info = sounds.get(i);
            // Reset first, so a sound that fails to start keeps -1 and is skipped by
            // applySoundSettings.
            info.setStreamIndex(-1);
            try {
                if (mUseNative) {
                    if (addNativeSound(info)) {
                        // On the native path the index counts successful adds only, e.g. if the
                        // second of three sounds is not found, the third gets index 1.
                        info.setStreamIndex(started++);
                    }
                    continue;
                }
                AudioThread thread = SoundInfoUtils.createAudioThread(mContext, info, mBufferFactor);
                // Set before start() so the thread's first samples already use the engine's
                // current fade, stereo volume and pitch.
                thread.setMaxFadeFactor(mMaxFadeFactor);
                thread.setFadeFactor(mFadeFactor * mCrossFade);
                thread.setStereoVolume(mVolumeLeft, mVolumeRight);
                thread.setPitch(mPitch);
                thread.start();
                // Taken before the add, so it equals the thread's position in both mThreads and
                // mSounds.
                info.setStreamIndex(mThreads.size());
                mThreads.add(thread);
                mSounds.add(info);
                started++;
            } catch (Exception e) {
                // A failing sound is logged and skipped; the rest of the scene still starts.
                Log.e(TAG, "Failed to start sound " + info.getLabel() + ": " + e.getMessage());
            }
        }
        // Native streams are only added in the loop and start together here; if play fails the
        // count drops to 0, while the indexes already set stay on the SoundInfos.
        if (mUseNative && started > 0 && !NativeAudio.play()) {
            started = 0;
        }
        Log.d(TAG, "Started " + started + " of " + count + " sounds of " + scene.getLabel() + (isAlarm ? " (alarm)" : ""));
        return started;
    }

    private boolean addNativeSound(SoundInfo info) throws Exception {
        // A path starting with the separator is a file read whole from offset 0; anything else is
        // opened as an asset and passed as the APK's sourceDir plus the asset's start offset and
        // length.
        String path = SoundInfoUtils.findAudioFile(mContext, info);
        if (path == null) {
            return false;
        }
        // Volume and pitch go to NativeAudio in hundredths, truncated, e.g. 0.755 becomes 75.
        int volume = (int) (info.getVolume() * 100);
        int pitch = (int) (info.getPitch() * 100);
        if (path.startsWith(File.separator)) {
            return NativeAudio.addSound(path, info.getUUID(), volume, pitch, 0, new File(path).length());
        }
        AssetFileDescriptor fd = SoundInfoUtils.openAssetFd(mContext, path);
        if (fd == null) {
            return false;
        }
        boolean added = NativeAudio.addSound(mContext.getApplicationInfo().sourceDir, info.getUUID(), volume, pitch, fd.getStartOffset(), fd.getLength());
        // The descriptor is only needed for its offset and length, so it is closed once addSound
        // returns.
        fd.close();
        return added;
    }

    public synchronized void stop() {
        // Stops native streams, every scene thread and the music, but leaves effects and the
        // silence track alone.
        if (mUseNative) {
            NativeAudio.stop();
        }
        for (AudioThread thread : mThreads) {
            thread.quit();
        }
        mThreads.clear();
        mSounds.clear();
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
        }
    }

    public synchronized boolean isPlaying() {
        if (mUseNative) {
            return NativeAudio.isPlaying();
        }
        for (AudioThread thread : mThreads) {
            // A thread counts as playing only while it is alive and still holds input.
            if (thread.isAlive() && thread.hasInput()) {
                return true;
            }
        }
        return false;
    }

    /** Re-reads each playing sound's volume, balance and pitch. */
    public synchronized void applySoundSettings(SoundScene scene) {
        for (SoundInfo info : scene.getAllSounds()) {
            int index = info.getStreamIndex();
            // Native streams are addressed by the index handed out at start; sounds with -1 did
            // not start and are skipped.
            if (mUseNative && index >= 0) {
                NativeAudio.applySoundParams(index, info.getXPos(), info.getYPos(), info.getZPos(), info.getRadius(), info.getVolume(), info.getSpeed(), info.getMode());
            } else if (index >= 0 && index < mThreads.size()) {
                mThreads.get(index).updateSoundSettings(info);
            }
        }
    }

    /** A silent track that keeps audio (and so the timers) alive while nothing plays. */
    public void playSilence() {
        // Calling again while a silence track exists does nothing.
        if (mSilence != null) {
            return;
        }
        try {
            mSilence = new AudioThread(null, 1, SoundInfoUtils.DEFAULT_SAMPLE_RATE);
            // The thread is built without a SoundInfo and fed 4096 zero bytes through a buffered
            // stream sized to its buffer.
            mSilence.setInput(new TMBufferedInputStream(new ByteArrayInputStream(new byte[4096]), mSilence.getBufferSize()));
            mSilence.start();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start the silence track: " + e.getMessage());
            // Cleared so a later call can try again.
            mSilence = null;
        }
    }

    public void stopSilence() {
        if (mSilence != null) {
            mSilence.quit();
            mSilence = null;
        }
    }

    public void destroy() {
        // The timer stops first, so no further frame is posted while players are released.
        stopAnimationTimer();
        stop();
        stopSilence();
        stopEffects();
        if (mMusicPlayer != null) {
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
        mAnimationListeners.clear();
        if (mUseNative) {
            // The native engine is shut down last, after every Java-side part is stopped.
            NativeAudio.shutdown();
        }
    }

    // ---- effects ----

    /** Reads the WAV effect now: the caller closes the descriptor right after. */
    public void loadSoundEffect(String name, AssetFileDescriptor fd) {
        if (mUseNative) {
            // On the native path the effect is handed over as the APK path plus offset and length;
            // nothing is read in Java.
            NativeAudio.loadEffect(mContext.getApplicationInfo().sourceDir, 100, 0, fd.getStartOffset(), fd.getLength());
            return;
        }
        try (InputStream in = fd.createInputStream()) {
            // Sized to the descriptor length and filled until full or until the stream ends; read
            // keeps the count actually received.
            byte[] data = new byte[(int) fd.getLength()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            Effect effect = new Effect();
            // Assumes a canonical 44-byte WAV header: the sample rate is the little-endian int at
            // byte 24 and PCM starts at byte 44.
            effect.rate = ByteBuffer.wrap(data, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            effect.pcm = new byte[Math.max(0, read - 44)];
            System.arraycopy(data, 44, effect.pcm, 0, effect.pcm.length);
            mEffects.put(name, effect);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load sound effect " + name + ": " + e.getMessage());
        }
    }

    /** Plays a loaded effect once. */
    public void playSoundEffect(String name) {
        final Effect effect = mEffects.get(name);
        if (effect == null) {
            Log.w(TAG, "No sound effect named " + name);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is at least the whole effect. Each play gets its own thread and
                // AudioTrack, so effects can overlap.
                int size = Math.max(AudioTrack.getMinBufferSize(effect.rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), effect.pcm.length);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, effect.rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                track.play();
                // In stream mode write blocks until the bytes are queued, so stop and release
                // follow only after all the PCM was handed over.
                track.write(effect.pcm, 0, effect.pcm.length);
                track.stop();
                track.release();
            }
        }, "SoundEffect").start();
    }

    /** Plays a sound on an effect track, replacing what that track played. */
    public void playEffectInfo(SoundInfo info, int track) {
        // On the native path only the track number picks the effect; info is not used.
        if (mUseNative) {
            NativeAudio.playEffect(track);
            return;
        }
        AudioThread old = mEffectTracks.remove(track);
        if (old != null) {
            old.quit();
        }
        try {
            AudioThread thread = SoundInfoUtils.createAudioThread(mContext, info, mBufferFactor);
            // Effect threads get the engine pitch, but not the fade or stereo volume that scene
            // threads get.
            thread.setPitch(mPitch);
            thread.start();
            mEffectTracks.put(track, thread);
        } catch (Exception e) {
            Log.e(TAG, "Failed to play effect " + info.getLabel() + ": " + e.getMessage());
        }
    }

    public void stopEffects() {
        if (mUseNative) {
            NativeAudio.stopEffects();
        }
        for (AudioThread thread : mEffectTracks.values()) {
            thread.quit();
        }
        mEffectTracks.clear();
    }

    public boolean isEffectPlaying(int track) {
        if (mUseNative) {
            return NativeAudio.isEffectPlaying(track);
        }
        AudioThread thread = mEffectTracks.get(track);
        // A track with no thread reports false.
        return thread != null && thread.isAlive();
    }

    // ---- music ----

    /** Plays music content (a path or URI), looping; true once it is prepared. */
    public boolean playMusic(String soundId) {
        if (mMusicPlayer == null) {
            // Created once and reused; a player released by onPlayException is created again on
            // the next call.
            mMusicPlayer = SimpleAudioPlayer2.newPlayer(mContext, "WhiteNoise");
            mMusicPlayer.setListener(new SimpleMediaPlayer.PlayerListener() {
                // A player that fails is released, so it reads as no music player (-1).
                public void onPlayException(SimpleMediaPlayer player, Exception error) {
                    Log.e(TAG, "Music failed to play: " + error.getMessage());
                    player.release();
                    if (mMusicPlayer == player) {
                        mMusicPlayer = null;
                    }
                }

                public void onPlayBuffering(SimpleMediaPlayer player) {
                }

                public void onPlayStarted(SimpleMediaPlayer player) {
                }

                public void onPlayStopped(SimpleMediaPlayer player) {
                }

                public void onPlayEnded(SimpleMediaPlayer player) {
                }
            });
        }
        // Starts at the current combined fade level; applyFade keeps it in step afterwards.
        mMusicPlayer.setVolume(mFadeFactor * mCrossFade);
        // A false prepare keeps the player and does not start playback.
        if (!mMusicPlayer.prepare(soundId, -1)) {
            return false;
        }
        mMusicPlayer.play();
        return true;
    }

    public boolean isMusicPlaying() {
        return mMusicPlayer != null && mMusicPlayer.isPlaying();
    }

    public boolean isMusicAvailable() {
        return mMusicPlayer != null && mMusicPlayer.isPrepared();
    }

    /** ExoPlayer's playback state, -1 without a player. */
    public int getMusicPlayerState() {
        return mMusicPlayer != null ? mMusicPlayer.getPlayerState() : -1;
    }

    // ---- volume, balance, pitch ----

    public void setVolume(float volume) {
        mVolume = volume;
        if (mUseNative) NativeAudio.setVolume(volume);
    }

    public float getVolume() {
        // On the native path the engine's own value is returned, not mVolume.
        return mUseNative ? NativeAudio.getVolume() : mVolume;
    }

    /** -1 (left) .. 1 (right). */
    public void setBalance(float balance) {
        // Nothing here reaches AudioThreads; only setStereoVolume changes their channel levels.
        mBalance = balance;
        if (mUseNative) NativeAudio.setBalance(balance);
    }

    public synchronized void setStereoVolume(float left, float right) {
        mVolumeLeft = left;
        mVolumeRight = right;
        // mVolume becomes the louder channel relative to AudioTrack's maximum, e.g. left 0.4 and
        // right 0.8 with a maximum of 1.0 give 0.8.
        mVolume = Math.max(left, right) / AudioTrack.getMaxVolume();
        for (AudioThread thread : mThreads) {
            thread.setStereoVolume(left, right);
        }
    }

    public float getVolumeLeft() {
        return mVolumeLeft;
    }

    public float getVolumeRight() {
        return mVolumeRight;
    }

    public synchronized void setPitch(float pitch) {
        mPitch = pitch;
        if (mUseNative) NativeAudio.setPitch(pitch);
        for (AudioThread thread : mThreads) {
            thread.setPitch(pitch);
        }
    }

    public float getPitch() {
        return mPitch;
    }

    // ---- fades ----

    private synchronized void applyFade() {
        // Every scene thread and the music player get the product, e.g. fade 0.8 and cross fade
        // 0.5 give 0.4; each thread also gets the current max fade factor.
        float level = mFadeFactor * mCrossFade;
        for (AudioThread thread : mThreads) {
            thread.setMaxFadeFactor(mMaxFadeFactor);
            thread.setFadeFactor(level);
        }
        if (mMusicPlayer != null) {
            mMusicPlayer.setVolume(level);
        }
    }

    public float getFadeFactor() {
        return mUseNative ? NativeAudio.getFadeFactor() : mFadeFactor;
    }

    public void setFadeFactor(float factor) {
        // Clamped to 0..mMaxFadeFactor and set as the target too, so the animation holds it
        // instead of easing away, e.g. 1.5 with a max of 0.7 becomes 0.7.
        mFadeFactor = Math.max(0.0f, Math.min(factor, mMaxFadeFactor));
        mTargetFadeFactor = mFadeFactor;
        if (mUseNative) NativeAudio.setFadeFactor(mFadeFactor);
        applyFade();
    }

    public float getMaxFadeFactor() {
        return mMaxFadeFactor;
    }

    public void setMaxFadeFactor(float factor) {
        mMaxFadeFactor = Math.max(0.0f, Math.min(factor, 1.0f));
        // Lowering the max below the current factor pulls the factor down with it; a higher target
        // is capped later in animate.
        if (mFadeFactor > mMaxFadeFactor) {
            setFadeFactor(mMaxFadeFactor);
        } else {
            applyFade();
        }
    }

    public float getTargetFadeFactor() {
        return mUseNative ? NativeAudio.getTargetFadeFactor() : mTargetFadeFactor;
    }

    /**
     * active: a cross fade from start to dest over factor seconds. Otherwise the fade factor eases
     * from start towards dest, factor being the easing time in seconds.
     */
    public void setTargetFadeFactor(float dest, float start, float factor, boolean active) {
        if (active) {
            // The cross fade jumps to start right away and the clock restarts, so animate measures
            // progress from this call.
            mCrossFade = start;
            mCrossFadeStart = start;
            mTargetCrossFade = dest;
            // A negative duration counts as 0, which makes animate jump straight to dest.
            mCrossFadeSeconds = Math.max(0.0f, factor);
            mCrossFadeStartTime = SystemClock.elapsedRealtime();
            if (mUseNative) NativeAudio.setTargetCrossFade(dest, factor);
        } else {
            // The start is clamped like setFadeFactor, but dest is not; animate caps it at the max
            // fade factor.
            mFadeFactor = Math.max(0.0f, Math.min(start, mMaxFadeFactor));
            mTargetFadeFactor = dest;
            mFadeEase = factor;
            if (mUseNative) NativeAudio.setTargetFadeFactor(dest, factor);
        }
        applyFade();
    }

    public float getCrossFadeFactor() {
        return mUseNative ? NativeAudio.getCrossFadeFactor() : mCrossFade;
    }

    public float getTargetCrossFade() {
        return mUseNative ? NativeAudio.getTargetCrossFade() : mTargetCrossFade;
    }

    // ---- animation ----

    private void animate(float seconds, long now) {
        if (mUseNative) {
            NativeAudio.animate(seconds);
        } else {
            // Exponential easing: each frame covers seconds / mFadeEase of the remaining distance,
            // at most all of it, e.g. ease 0.5 s and a 50 ms frame give step 0.1, so a fade from
            // 1.0 to 0.0 reads 0.9, then 0.81.
            float target = Math.min(mTargetFadeFactor, mMaxFadeFactor);
            float step = mFadeEase > 0 ? Math.min(1.0f, seconds / mFadeEase) : 1.0f;
            mFadeFactor += (target - mFadeFactor) * step;
            // Snaps to the target once within 0.001, since the easing alone only approaches it.
            if (Math.abs(target - mFadeFactor) < 0.001f) {
                mFadeFactor = target;
            }
            // Linear in wall-clock time rather than frame time, e.g. 0 to 1 over 2 s reads 0.25
            // after 500 ms; with no duration it sits at the target.
            float progress = mCrossFadeSeconds > 0 ? Math.min(1.0f, (now - mCrossFadeStartTime) / (mCrossFadeSeconds * 1000f)) : 1.0f;
            mCrossFade = mCrossFadeStart + (mTargetCrossFade - mCrossFadeStart) * progress;
            applyFade();
        }
        // Iterates a copy so a listener may add or remove listeners from its own callback.
        for (AnimationListener listener : new ArrayList<>(mAnimationListeners)) {
            listener.onAnimationUpdate();
        }
    }

    public void startAnimationTimer() {
        if (!mAnimating) {
            mAnimating = true;
            // Reset so the first frame measures only the 50 ms delay, not the time since the timer
            // last ran.
            mLastFrame = SystemClock.elapsedRealtime();
            mHandler.postDelayed(mAnimation, ANIMATION_INTERVAL);
        }
    }

    public void stopAnimationTimer() {
        mAnimating = false;
        mHandler.removeCallbacks(mAnimation);
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public void addAnimationListener(AnimationListener listener) {
        // Adding the same listener twice keeps one entry, so a single remove detaches it.
        if (!mAnimationListeners.contains(listener)) {
            mAnimationListeners.add(listener);
        }
    }

    public void removeAnimationListener(AnimationListener listener) {
        mAnimationListeners.remove(listener);
    }

    // ---- streams ----

    public synchronized double getDuration(int streamIndex) {
        if (mUseNative) return NativeAudio.getDuration(streamIndex);
        // Out-of-range or -1 indexes read as 0 on the Java path; on the native path the index goes
        // straight to NativeAudio.
        return streamIndex >= 0 && streamIndex < mThreads.size() ? mThreads.get(streamIndex).getDuration() : 0;
    }

    public synchronized double getCurrentTime(int streamIndex) {
        if (mUseNative) return NativeAudio.getCurrentTime(streamIndex);
        return streamIndex >= 0 && streamIndex < mThreads.size() ? mThreads.get(streamIndex).getCurrentTime() : 0;
    }

    public synchronized float getCurrentX(int streamIndex) {
        if (mUseNative) return NativeAudio.getStreamCurrentX(streamIndex);
        // On the Java path this is the SoundInfo's stored X, not a value read from the playing
        // thread.
        return streamIndex >= 0 && streamIndex < mSounds.size() ? mSounds.get(streamIndex).getXPos() : 0.0f;
    }

    public synchronized float getCurrentY(int streamIndex) {
        if (mUseNative) return NativeAudio.getStreamCurrentY(streamIndex);
        return streamIndex >= 0 && streamIndex < mSounds.size() ? mSounds.get(streamIndex).getYPos() : 0.0f;
    }
}
