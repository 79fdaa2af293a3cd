/*
 * Process-wide singleton that ties Android audio focus, one MediaSessionCompat and a broadcast
 * receiver for noisy-output and dock events together, turning each into an Intent whose action
 * names the event and delivering it synchronously to every registered listener. startSession
 * requests focus and, only when it is granted, announces the start, then creates and activates the
 * media session and registers the receiver; stopSession abandons focus and, only when that
 * succeeds, announces the stop and tears both down. Transport callbacks from the session are
 * forwarded as package-prefixed action intents unless remote events are being ignored, which is
 * the initial state. Focus changes set interruption and duck flags that decide whether a later
 * focus gain sends a resume event. The playback-state, metadata and error setters write to the
 * session only while it exists.
 */
package com.zenvira.whitenoise.common.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.R;

import java.util.ArrayList;

/**
 * Passes itself as the focus-change listener on both API paths, so every focus change for requests
 * made here arrives in onAudioFocusChange.
 */
public class SimpleAudioSession implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "SimpleAudioSession";

    /**
     * Only written by setPlaybackInterrupted and read by isPlaybackInterrupted; none of the focus
     * or session logic here consults it.
     */
    private boolean _playbackInterrupted = false;

    /**
     * Created lazily under the class lock in sharedInstance and never reset.
     */
    private static SimpleAudioSession _sessionManager;
    private Context _context;
    private AudioManager _audioManager;
    private MediaSessionCompat _mediaSession;
    private ArrayList<AudioSessionEventListener> _audioSessionListeners;
    private NoisyReceiver _noisyReceiver;
    /**
     * On API 26 and later holds the last AudioFocusRequest built by acquireAudioFocus, because
     * abandonAudioFocusRequest needs that same object; each acquire replaces it.
     */
    private Object _focusRequestCompat;
    /**
     * Starts true, so every session transport callback and media button is dropped until a caller
     * passes false to setIgnoreRemoteEvents.
     */
    private boolean _ignoreRemoteEvents = true;
    /**
     * Set on full or transient focus loss and cleared on AUDIOFOCUS_GAIN.
     */
    private boolean _sessionInterrupted = false;
    /**
     * Set on a duckable focus loss; together with the interruption flag it decides whether a later
     * gain sends AUDIO_SESSION_RESUMED.
     */
    private boolean _volumeLowered = false;

    /**
     * Every event arrives as an Intent; listeners tell events apart by its action string and read
     * details from its extras.
     */
    public interface AudioSessionEventListener {
        public void onReceiveAudioSessionEvent(Intent intent);
    }

    /**
     * Returns true only when the system grants focus at once, and false if no AudioManager was
     * obtained. Delayed gain is refused, so a delayed answer counts as not granted, and pausing on
     * duck makes the system report duckable losses to onAudioFocusChange instead of lowering the
     * volume itself.
     */
    private boolean acquireAudioFocus() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_audioManager != null) {
                AudioAttributes audioAttributes =
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(this)
                        .setWillPauseWhenDucked(true)
                        .build();
                // Stored before the request is made, so releaseAudioFocus can abandon it whatever
                // the answer was.
                _focusRequestCompat = focusRequest;
                result = (_audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                Log.d(TAG, "Audio focus granted (api 26): " + result);
            }
        } else {
            if (_audioManager != null) {
                // Before API 26 the request is identified by the listener object, which is why
                // abandonAudioFocus(this) later releases it.
                result = (_audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                Log.d(TAG, "Audio focus granted (compat): " + result);
            }
        }

        return result;
    }

    private SimpleAudioSession(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // The application context keeps this long-lived singleton from holding on to an activity
        // or service context.
        _context = context.getApplicationContext();
        _audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        _audioSessionListeners = new ArrayList<>();
    }

    /**
     * Matches by suffix, so session-generated actions such as "com.example.app.ACTION_PLAY_PAUSE"
     * are recognised whatever the prefix; a null intent or a null action gives false.
     */
    public static boolean isPlaybackIntent(final Intent mediaIntent) {
        if (mediaIntent == null) {
            return false;
        }

        final String action = mediaIntent.getAction();
        if (action == null) {
            return false;
        }

        return (action.endsWith("ACTION_PLAY") ||
                action.endsWith("ACTION_PAUSE") ||
                action.endsWith("ACTION_PLAY_PAUSE") ||
                action.endsWith("ACTION_STOP") ||
                action.endsWith("ACTION_NEXT") ||
                action.endsWith("ACTION_PREVIOUS") ||
                action.endsWith("ACTION_NEXT_FORCE") ||
                action.endsWith("ACTION_PREVIOUS_FORCE") ||
                action.endsWith("ACTION_FAST_FORWARD") ||
                action.endsWith("ACTION_REWIND") ||
                action.endsWith("ACTION_SEEK_TO"));
    }

    /**
     * Calls listeners in registration order on the calling thread, so a slow listener delays the
     * rest.
     */
    private void notifyListeners(Intent intent) {
        for (int i = 0; i < _audioSessionListeners.size(); ++i) {
            _audioSessionListeners.get(i).onReceiveAudioSessionEvent(intent);
        }
    }

    /**
     * The session is created once and reused until unregisterMediaSession. Flags and local
     * playback are reapplied on every call, and the closing setActive(true) requests audio focus
     * again, so during startSession focus is requested twice and _focusRequestCompat ends up
     * holding the second request.
     */
    private void registerMediaSession() {
        Log.d(TAG, "Registering Media Session");

        if (_mediaSession == null) {
            _mediaSession = new MediaSessionCompat(_context, "SimpleAudioSession");
            _mediaSession.setCallback(new MediaSessionCompat.Callback() {
                // Prefix for forwarded actions; with package "com.example.app" a pause becomes
                // "com.example.app.ACTION_PAUSE", which isPlaybackIntent recognises.
                final String PKG_TAG = _context.getPackageName() + ".";

                // Every callback checks _ignoreRemoteEvents at the moment it fires, so toggling it
                // takes effect for the next event without re-registering.
                @Override
                public void onPause() {
                    super.onPause();
                    Log.d(TAG, "Session Pause (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_PAUSE");
                        // auto_play is false for pause, stop and previous and true for play,
                        // play-from-id, play-from-search and next.
                        intent.putExtra("auto_play", false);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.d(TAG, "Session Play (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_PLAY");
                        intent.putExtra("auto_play", true);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    Log.d(TAG, "Session Play From Media Id: " + mediaId + " (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        // Play from a media id reuses the plain play action and adds media_id.
                        // Because the caller's extras are merged afterwards, an extras key named
                        // "media_id" or "auto_play" overwrites the value set here.
                        Intent intent = new Intent(PKG_TAG + "ACTION_PLAY");
                        intent.putExtra("auto_play", true);
                        intent.putExtra("media_id", mediaId);
                        if (extras != null) intent.putExtras(extras);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    Log.d(TAG, "Session Play From Search: " + query + " (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_PLAY");
                        intent.putExtra("auto_play", true);
                        // A search play also shares the play action and carries the query string;
                        // extras are merged after it in the same way.
                        intent.putExtra("query", query);
                        if (extras != null) intent.putExtras(extras);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.d(TAG, "Session Stop (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_STOP");
                        intent.putExtra("auto_play", false);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.d(TAG, "Session Skip to Next (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_NEXT");
                        intent.putExtra("auto_play", true);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.d(TAG, "Session Skip to Previous (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_PREVIOUS");
                        // Unlike next, previous sends auto_play false.
                        intent.putExtra("auto_play", false);
                        notifyListeners(intent);
                    }
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                    Log.d(TAG, "Session seek to pos: " + pos + " (ignoring: " + _ignoreRemoteEvents + ")");

                    if (!_ignoreRemoteEvents) {
                        Intent intent = new Intent(PKG_TAG + "ACTION_SEEK_TO");
                        // Seek events carry only seek_pos, with no auto_play extra.
                        intent.putExtra("seek_pos", pos);
                        notifyListeners(intent);
                    }
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    Log.d(TAG, "Received Session Media Button Event (ignoring: " + _ignoreRemoteEvents + ")");
                    if (!_ignoreRemoteEvents) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    return false;
                }
            });
        }

        // Without these flags older platforms would not route transport controls and media buttons
        // to this session's callback.
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        _mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        setActive(true);
    }

    /**
     * Registers at most once; the dock action is included so that leaving a dock raises the same
     * noisy event as unplugging headphones.
     */
    private void registerNoisyReceiver() {
        if (_noisyReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_DOCK_EVENT);

            _noisyReceiver = new NoisyReceiver();
            _context.registerReceiver(_noisyReceiver, filter);
        }
    }

    /**
     * Returns true only when the system reports GRANTED for the abandon. On API 26 and later it
     * returns false if no request was ever built.
     */
    private boolean releaseAudioFocus() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // instanceof already rejects null, so the first check is redundant.
            if ((_focusRequestCompat != null) && (_focusRequestCompat instanceof AudioFocusRequest)) {
                AudioFocusRequest focusRequest = (AudioFocusRequest)_focusRequestCompat;
                if (_audioManager != null) {
                    result = (_audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                    Log.d(TAG, "Audio Focus released (api 26): " + result);
                }
            }
        } else {
            if (_audioManager != null) {
                result = (_audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                Log.d(TAG, "Audio Focus released (compat): " + result);
            }
        }

        return result;
    }

    /**
     * The context argument is used only by the first call; later calls return the existing
     * instance and ignore it. A null context on the first call throws IllegalArgumentException
     * from the constructor.
     */
    public static SimpleAudioSession sharedInstance(Context context) {
        synchronized (SimpleAudioSession.class) {
            if (_sessionManager == null) {
                _sessionManager = new SimpleAudioSession(context);
            }
        }

        return _sessionManager;
    }

    /**
     * Deactivates before releasing, then clears the field so the next registerMediaSession builds
     * a fresh session and getSessionToken returns null in between.
     */
    private void unregisterMediaSession() {
        if (_mediaSession != null) {
            Log.d(TAG, "Shutting down Media Session");
            _mediaSession.setActive(false);
            _mediaSession.release();
            _mediaSession = null;
        }
    }

    private void unregisterNoisyReceiver() {
        if (_noisyReceiver != null) {
            _context.unregisterReceiver(_noisyReceiver);
            // Clearing the field lets registerNoisyReceiver register a new receiver on the next
            // start.
            _noisyReceiver = null;
        }
    }

    /**
     * Null and duplicate listeners are ignored, so each listener gets one copy of each event.
     */
    public void addSessionEventListener(AudioSessionEventListener listener) {
        if ((listener != null) && (!_audioSessionListeners.contains(listener))) {
            _audioSessionListeners.add(listener);
        }
    }

    /**
     * Null before the first successful startSession and after a successful stopSession.
     */
    public MediaSessionCompat.Token getSessionToken() {
        if (_mediaSession != null) {
            return _mediaSession.getSessionToken();
        }

        return null;
    }

    /**
     * Passes whatever session currently exists, so before startSession or after stopSession there
     * is no session to receive the button. Decoded keys go through onMediaButtonEvent and are
     * therefore also subject to _ignoreRemoteEvents.
     */
    public KeyEvent handleMediaIntent(Intent mediaIntent) {
        return MediaButtonReceiver.handleIntent(_mediaSession, mediaIntent);
    }

    public boolean isIgnoringRemoteEvents() {
        return _ignoreRemoteEvents;
    }

    public boolean isPlaybackInterrupted() {
        return _playbackInterrupted;
    }

    public boolean isSessionInterrupted() {
        return _sessionInterrupted;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The name is used only for the log line.
        String focusString;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusString = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusString = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusString = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusString = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                focusString = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                focusString = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            default:
                focusString = "Unknown";
                break;
        }
        Log.d(TAG, "AudioFocus changed to " + focusString + "(" + focusChange + ")");
        // Full and transient loss both mark the session interrupted; only the transient case adds
        // the interruption extra with value 1, so listeners can tell a temporary pause from a
        // permanent loss.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

            _sessionInterrupted = true;

            Intent intent = new Intent("AUDIO_SESSION_INTERRUPTED");
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                intent.putExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 1);
            }

            notifyListeners(intent);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Example: a duckable loss sets _volumeLowered, and a later AUDIOFOCUS_GAIN sends
            // AUDIO_SESSION_RESUMED and clears both flags; a gain with neither flag set sends
            // nothing. Transient gains match no branch and leave the flags unchanged.
            if (_sessionInterrupted || _volumeLowered) {
                Log.d(TAG, "Resuming playback from AudioFocus gain (playback was interrupted or volume lowered).");
                notifyListeners(new Intent("AUDIO_SESSION_RESUMED"));
            }

            _sessionInterrupted = false;
            _volumeLowered = false;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            _volumeLowered = true;
            notifyListeners(new Intent("AUDIO_SESSION_SHOULD_DUCK"));
        }
    }

    /**
     * Removing a listener that was never added is a no-op.
     */
    public void removeSessionEventListener(AudioSessionEventListener listener) {
        if ((listener != null) && (_audioSessionListeners.contains(listener))) {
            _audioSessionListeners.remove(listener);
        }
    }

    /**
     * Activating requests focus but ignores the result and activates the session anyway.
     * Deactivating only deactivates the session; it neither releases focus nor unregisters the
     * receiver.
     */
    public void setActive(boolean active) {
        if (active) {
            acquireAudioFocus();
            if (_mediaSession != null) {
                _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
                _mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
                _mediaSession.setActive(true);
            }
        } else {
            if (_mediaSession != null) {
                _mediaSession.setActive(false);
            }
        }
    }

    /**
     * Read on every session callback.
     */
    public void setIgnoreRemoteEvents(boolean ignore) {
        _ignoreRemoteEvents = ignore;
    }

    public void setPlaybackInterrupted(boolean flag) {
        _playbackInterrupted = flag;
    }

    /**
     * A null message is replaced with the library's generic error string, and the state is
     * reported at position 0 with speed 0.
     */
    public void setSessionErrorState(String errorString) {
        if (_mediaSession != null) {
            if (errorString == null) {
                errorString = _context.getString(R.string.error_unknown);
            }

            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            builder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0);
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorString);

            Log.d(TAG, "Setting MediaSession state to ERROR: " + errorString);
            _mediaSession.setPlaybackState(builder.build());
        }
    }

    public void setSessionMetaInfo(MediaMetadataCompat metaInfo) {
        if ((_mediaSession != null) && (metaInfo != null)) {
            _mediaSession.setMetadata(metaInfo);
        }
    }

    /**
     * Each call replaces the whole metadata set, so any field not passed here is cleared from the
     * session.
     */
    public void setSessionMetaInfo(CharSequence title, CharSequence album, CharSequence artist, Bitmap albumArt) {
        if (_mediaSession != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

            MediaMetadataCompat metadata = builder.build();
            _mediaSession.setMetadata(metadata);
        }
    }

    /**
     * The parameters are passed to setState as state, position and speed, not in this method's
     * order. Each call replaces the whole playback state, so an error set earlier with
     * setSessionErrorState is overwritten.
     */
    public void setSessionPlaybackState(int state, float playbackSpeed, long position, long actions) {
        if (_mediaSession != null) {
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();

            builder.setActions(actions);

            builder.setState(state, position, playbackSpeed);

            PlaybackStateCompat playbackState = builder.build();
            _mediaSession.setPlaybackState(playbackState);
        }
    }

    /**
     * Listeners hear AUDIO_SESSION_STARTED before the session is created, so on a first start
     * getSessionToken returns null inside that handler. If focus is refused, nothing is registered
     * and no event is sent.
     */
    public boolean startSession() {
        boolean result = acquireAudioFocus();
        Log.d(TAG, "Audio focus granted: " + result);
        if (result) {
            notifyListeners(new Intent("AUDIO_SESSION_STARTED"));
            registerMediaSession();
            registerNoisyReceiver();
        }

        return result;
    }

    /**
     * If the abandon is not granted, the session and receiver stay registered and no stop event is
     * sent. Listeners are notified before teardown, so the session token is still valid in their
     * handler.
     */
    public boolean stopSession() {
        boolean result = releaseAudioFocus();
        Log.d(TAG, "Audio Focus released: " + result);

        if (result) {
            notifyListeners(new Intent("AUDIO_SESSION_STOPPED"));
            unregisterMediaSession();
            unregisterNoisyReceiver();
        }

        return result;

    }

    /**
     * As an inner class it reaches the outer listener list directly; it is registered without a
     * handler, so events arrive on the main thread.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                notifyListeners(new Intent("AUDIO_SESSION_BECOMING_NOISY"));
            } else if (action.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)) {
                // Only a transition to undocked raises the noisy event; entering any dock state
                // produces nothing.
                if (intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
                    // Leaving the dock is treated like unplugging headphones
                    if (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) ==
                            Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                        notifyListeners(new Intent("AUDIO_SESSION_BECOMING_NOISY"));
                    }
                }
            }
        }
    }
}
