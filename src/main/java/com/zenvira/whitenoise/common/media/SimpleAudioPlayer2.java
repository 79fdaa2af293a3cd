package com.zenvira.whitenoise.common.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenvira.library.Log;

/**
 * Wraps a SimpleExoPlayer behind SimpleMediaPlayer. Once release() runs, the instance cannot be
 * reused; a new one comes from newPlayer.
 */
public class SimpleAudioPlayer2 implements SimpleMediaPlayer, Player.EventListener {

    public static final String TAG = "SimpleAudioPlayer";

    private Context mContext;
    private SimpleMediaPlayer.PlayerListener mListener;

    private boolean mReleased = false;

    private boolean mStateEnded = false;
    private boolean mPaused = false;

    private Uri mSourceUri;

    private float mVolume = 1;
    private float mSpeed = 1;

    private String mUserAgent = "";

    protected SimpleExoPlayer mPlayer;

    private MediaSource mAudioSource;

    protected SimpleAudioPlayer2(Context context, String userAgent) {
        // The application context is kept instead of the one passed in, so this player holds no
        // reference to the caller's shorter-lived context.
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;

        mPlayer = buildExoPlayer();
        // These calls apply the default volume and speed of 1 to the freshly built player.
        setVolume(mVolume);
        setSpeed(mSpeed);
        mReleased = false;
    }

    private SimpleExoPlayer buildExoPlayer() {

        TrackSelector trackSelector = new DefaultTrackSelector();
        LoadControl loadControl = new DefaultLoadControl();

        RenderersFactory renderersFactory =
                new DefaultRenderersFactory(mContext);

        SimpleExoPlayer player =
                new SimpleExoPlayer.Builder(mContext, renderersFactory)
                        .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        // This player receives its own ExoPlayer events, which drive the PlayerListener callbacks.
        player.addListener(this);
        return player;
    }

    public static SimpleAudioPlayer2 newPlayer(Context context, String userAgent) {
        return new SimpleAudioPlayer2(context, userAgent);
    }

    private MediaSource prepareMediaSource(String path, int repeatCount) {
        try {
            // A null or empty path returns null before mSourceUri is touched.
            if (path == null || path.length() == 0) {
                Log.e(TAG, "Failed to prepare invalid path.");
                return null;
            }

            String ua = Util.getUserAgent(mContext, mUserAgent);

            // The arguments are the user agent, no transfer listener, an 8000 ms connect timeout,
            // an 8000 ms read timeout, and permission to follow redirects across http and https.
            DataSource.Factory dsf = new DefaultHttpDataSourceFactory(ua, null, 8000, 8000, true);
            // The Uri is stored before the source is built. If building throws, getSourceUri still
            // returns this path even though prepare failed.
            mSourceUri = Uri.parse(path);

            // Create a data source factory.
            DataSource.Factory dataSourceFactory =
                    new DefaultDataSourceFactory(mContext, null, dsf);
            // Create a progressive media source pointing to a stream uri.
            MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mSourceUri);

            // A positive count wraps the source so it plays that many times in total, so 3 plays
            // it three times. A negative count loops without end. Zero leaves the source
            // unwrapped, so it plays once.
            if (repeatCount > 0) {
                source = new LoopingMediaSource(source, repeatCount);
            }
            else if(repeatCount < 0) {
                source = new LoopingMediaSource(source);
            }

            return source;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to prepare audio source: " + e.getMessage());
        }
        return null;
    }


    /**
     * Get the current playback position in milliseconds.
     *
     * @return Playback position in milliseconds or 0 if the player is not initialized.
     */
    @Override
    public synchronized long getCurrentPosition() {
        if (!isInitialized()) {
            return 0;
        }


        return mPlayer.getCurrentPosition();
    }

    /**
     * Get the end time for the audio in milliseconds.
     *
     * @return Duration in milliseconds or 0 if the player is not initialized.
     */
    @Override
    public synchronized long getDuration() {
        if (!isInitialized()) {
            return 0;
        }


        return mPlayer.getDuration();
    }

    /**
     * Get the current player state.
     *
     * @return int from Player.playbackState or -1 if the player is not initialized.
     */
    @Override
    public int getPlayerState() {
        // The value -1 lies outside the Player.STATE_* constants, which lets callers tell "no
        // player" apart from a real state.
        return isInitialized() ? mPlayer.getPlaybackState() : -1;
    }

    /**
     * Gets the current Uri used to start this AudioPlayer.
     *
     * @return Uri object or null if no path is present.
     */
    @Override
    public synchronized Uri getSourceUri() {
        return mSourceUri;
    }

    /**
     * Gets the current playback speed.
     *
     * @return The player's playback speed, or the last set speed if the player is not initialized.
     */
    @Override
    public synchronized float getSpeed() {
        if (!isInitialized()) {
            return mSpeed;
        }

        return mPlayer.getPlaybackParameters().speed;
    }

    /**
     * Gets the current volume level for the AudioPlayer.
     *
     * @return A float value between 0 and 1.
     */
    @Override
    public synchronized float getVolume() {
        if (!isInitialized()) {
            return mVolume;
        }

        return mPlayer.getVolume();
    }

    /**
     * Returns if the player state is STATE_BUFFERING.
     *
     * @return A playback state of ExoPlayer is STATE_BUFFERING.
     */
    @Override
    public synchronized boolean isBuffering() {
        if (!isInitialized()) {
            return false;
        }


        return mPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Returns if an ExoPlayer instance exists and has not been released.
     *
     * @return True if the player is initialized.
     */
    @Override
    public synchronized boolean isInitialized() {
        return mPlayer != null && !mReleased;
    }

    /**
     * Checks if the player was paused and is not playing.
     * Note: This status does not determine if the ExoPlayer instance
     * is in STATE_READY or another state.
     *
     * @return True if pause() stopped playback and playback has not resumed.
     */
    @Override
    public synchronized boolean isPaused() {
        // mPaused stays set until play() or stop() clears it. It counts only while the player is
        // not playing.
        return !isPlaying() && mPaused;
    }

    /**
     * Checks if playback is currently running and playWhenReady is set to true.
     *
     * @return True if playback is active.
     */
    @Override
    public synchronized boolean isPlaying() {
        if (!isInitialized()) {
            return false;
        }


        return mPlayer.isPlaying();
    }

    /**
     * Checks if there is a valid ExoPlayer instance and a data source is present.
     *
     * @return True if prepare(String, int) was called and successful.
     */
    @Override
    public synchronized boolean isPrepared() {
        return isInitialized() && mAudioSource != null;
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {


    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "Play error: " + error.getMessage());
        // A listener is optional, so every callback checks for null first.
        if(mListener != null) {
            mListener.onPlayException(this, error);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "Player state changed: " + stringForPlayerState(playbackState) + " ("+playbackState+") Play when ready: " + playWhenReady);


        if(playbackState == Player.STATE_IDLE) {
            // Clearing the flag here lets the next STATE_ENDED be reported to the listener again.
            mStateEnded = false; // reset the end state
        }
        else if(playbackState == Player.STATE_BUFFERING) {
            if(mListener != null) {
                mListener.onPlayBuffering(this);
            }
        }
        else if(playbackState == Player.STATE_READY) {
            if(mListener != null) {
                if(playWhenReady) {
                    mListener.onPlayStarted(this);
                }
                else {
                    mListener.onPlayStopped(this);
                }
            }
        }
        else if(playbackState == Player.STATE_ENDED && !mStateEnded) {
            mStateEnded = true;

            // stop() is called from inside the state callback before the listener hears
            // onPlayEnded.
            stop();

            if(mListener != null) {
                mListener.onPlayEnded(this);
            }
        }

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.EventListener.super.onIsPlayingChanged(isPlaying);
    }

    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * Pauses the playback of audio. If the player is in an invalid state or not playing, this
     * method will fail with no action. After calling this, the prepared track will still be present
     * in the AudioPlayer's buffer.
     */
    @Override
    public synchronized void pause() {
        if (!isInitialized()) {
            return;
        }


        // Pausing acts only while audio is actually playing. During buffering, playWhenReady stays
        // true and mPaused stays false.
        if(isPlaying()) {
            mPaused = true;
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Starts playback of audio if an audio source is detected.
     *
     * @return True if playback was started successfully, false if an error has occurred.
     */
    @Override
    public synchronized boolean play() {
        if (!isInitialized()) {
            Log.e(TAG, "Failed to start playback. ExoPlayer is not initialized or has been released.");
            return false;
        }
        if (!isPrepared()) {
            Log.e(TAG, "Failed to start playback. ExoPlayer has not prepared a data source.");
            return false;
        }

        // Try starting the player
        mPaused = false;
        mPlayer.setPlayWhenReady(true);

        // Playback was requested; a player still buffering starts once it is ready.
        return true;
    }

    /**
     * Prepares a new audio source for playback. If prepare has been called with a null path
     * or if you call prepare after release() has been called, this will return false.
     * Playback is not started automatically.
     *
     * @param path       The path to the audio file.
     * @param repeatMode If less than zero, loop forever.
     *                   If greater than zero, play the audio that many times.
     *                   If zero, play the audio once.
     * @return True if prepare() was successful, else false.
     */
    @Override
    public synchronized boolean prepare(String path, int repeatMode) {
        if (!isInitialized()) {
            Log.e(TAG, "Failed to prepare AudioPlayer. ExoPlayer is not initialized or has been released.");
            return false;
        }


        // The field is overwritten even when this returns null. A failed prepare therefore leaves
        // isPrepared false, and the previous source is dropped without releaseSource being called.
        mAudioSource = prepareMediaSource(path, repeatMode);

        if (mAudioSource != null) {
            Log.d(TAG, "AudioPlayer prepared a data source for Uri: " + path);
            // Preparing only loads the source. playWhenReady is not set here, so audio starts only
            // after play().
            mPlayer.prepare(mAudioSource);
            return true;
        }

        // no data source
        Log.e(TAG, "AudioPlayer failed to create a data source for Uri: " + path);
        return false;
    }

    @Override
    public void release() {
        stop();
        releaseDataSource();
        releasePlayer();
    }

    public synchronized void releaseDataSource() {
        if (mAudioSource != null) {
            stop();
            mAudioSource.releaseSource(null);
            mSourceUri = null;
            mAudioSource = null;

        }
    }

    public synchronized void releasePlayer() {
        if (isInitialized()) {
            stop();
            mPlayer.release();
            // After this, isInitialized is false for good, so every guarded method becomes a no-op
            // even though mPlayer stays non-null.
            mReleased = true;
        }
    }

    /**
     * Sets the current playback position in milliseconds.
     *
     * @param milliseconds Time index to set.
     */
    @Override
    public synchronized void seekTo(long milliseconds) {
        if (!isInitialized()) {
            return;
        }
        mPlayer.seekTo(milliseconds);
    }

    @Override
    public synchronized void setListener(PlayerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the playback speed to a clamped value between 0.5 and 2.0.
     *
     * @param speed The playback speed.
     */
    @Override
    public synchronized void setSpeed(float speed) {
        // The speed is clamped to the range 0.5 to 2, so 3 becomes 2 and 0.25 becomes 0.5. The
        // clamped value is kept in mSpeed, so it survives when no player is available.
        if (speed < 0.5) {
            speed = 0.5f;
        } else if (speed > 2) {
            speed = 2f;
        }

        mSpeed = speed;

        if (isInitialized()) {
            // Pitch is held at 1 while the speed changes.
            PlaybackParameters params = new PlaybackParameters(speed, 1);
            mPlayer.setPlaybackParameters(params);
        }
    }

    /**
     * Sets the volume level of the AudioPlayer.
     *
     * @param value Volume value is clamped between 0 and 1.
     */
    @Override
    public synchronized void setVolume(float value) {
        // The volume is clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0. It is
        // kept in mVolume, which getVolume returns when there is no live player.
        if (value > 1) {
            value = 1f;
        } else if (value < 0) {
            value = 0f;
        }

        mVolume = value;

        if (isInitialized()) {
            mPlayer.setVolume(value);
        }
    }

    /**
     * Stops all player activity without releasing the AudioPlayer.
     */
    @Override
    public synchronized void stop() {
        if (!isInitialized()) {
            return;
        }

        // A playing or paused player is stopped, and so is one still buffering or ended with
        // playWhenReady set, so that nothing starts again on its own.
        if (isPlaying() || isPaused() || mPlayer.getPlayWhenReady()) {
            mPaused = false;
            mPlayer.stop();
            mPlayer.setPlayWhenReady(false);
        }
    }

    private String stringForPlayerState(int state) {
        String stateName;
        switch (state) {
            case Player.STATE_BUFFERING:
                stateName = "BUFFERING";
                break;
            case Player.STATE_ENDED:
                stateName = "ENDED";
                break;
            case Player.STATE_IDLE:
                stateName = "IDLE";
                break;
            case Player.STATE_READY:
                stateName = "READY";
                break;
            default:
                stateName = "UNKNOWN";
                break;
        }
        return stateName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        if(mPlayer != null) {
            mPlayer.setAudioAttributes(audioAttributes, false);
        }
    }
}
