/*
 * Declares a single-source player: a path or URI is handed to prepare with a repeat mode, then
 * play, pause, seekTo and stop drive it, and release ends it. A PlayerListener reports exceptions,
 * buffering, start, stop and end. AudioEngine uses prepare followed by play for its music and
 * releases the player from onPlayException.
 */
package com.zenvira.whitenoise.common.media;

import android.net.Uri;

/**
 * A media player that prepares one source, plays, pauses and stops it, and reports its progress
 * to a PlayerListener.
 */
public interface SimpleMediaPlayer {

    /**
     * Every callback receives the reporting player, so one listener can tell which player fired,
     * as AudioEngine does when it compares it with its music player.
     */
    interface PlayerListener {
        void onPlayException(SimpleMediaPlayer player, Exception error);

        void onPlayBuffering(SimpleMediaPlayer player);

        void onPlayStarted(SimpleMediaPlayer player);

        void onPlayStopped(SimpleMediaPlayer player);

        void onPlayEnded(SimpleMediaPlayer player);
    }

    long getCurrentPosition();

    long getDuration();

    int getPlayerState();

    Uri getSourceUri();

    float getSpeed();

    float getVolume();

    boolean isBuffering();

    boolean isInitialized();

    boolean isPaused();

    boolean isPlaying();

    boolean isPrepared();

    void pause();

    boolean play();

    boolean prepare(String path, int repeatMode);

    void release();

    void seekTo(long milliseconds);

    void setListener(PlayerListener listener);

    void setSpeed(float speed);

    void setVolume(float value);

    void stop();
}
