/*
 * Central singleton that owns the sound library lists, playback, timers and alarms for the app.
 * The static initializer loads the native library by name or, failing that, by path;
 * sharedInstance then builds the engine once, reads resource config, and runs handleInit either
 * inline or on a BackgroundTask. handleInit loads scene lists from asset and data plists, alarms
 * and timers, runs version upgrades, restores the active list and index and schedules timers.
 * Playback goes through playSound or playSoundScene into AudioEngine, while EventScheduler reports
 * back through eventSchedulerUpdated, which routes playlist and timer events to fades, list
 * advances and alarms. Lists are mostly mutated in place, written back by save on a background
 * task, and changes are announced as local broadcasts from notifyApp.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.Profiler;
import com.zenvira.library.UtilsJNI;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.MarketLoginData;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundParser;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Registers itself with the EventScheduler it creates, so each scheduled event's state changes
 * arrive in eventSchedulerUpdated.
 */
public class WhiteNoiseEngine implements EventScheduler.EventSchedulerListener {
    public static final String TAG = "WhiteNoiseEngine";
    /**
     * Bundle key for the status text carried by INIT_UPDATE broadcasts; setInitMessage fills it at
     * every init step.
     */
    public static final String EXTRA_INIT_MESSAGE = "init_message";
    /**
     * The names from here down to END_AUDIO_INTERRUPTION are Intent actions; the ones this class
     * sends go out through notifyApp as in-process broadcasts, and ALARM_START is additionally
     * prefixed with the package name for the alarm receiver.
     */
    public static final String INIT_COMPLETE = "INIT_COMPLETE";
    public static final String INIT_UPDATE = "INIT_UPDATE";
    public static final String REFRESH_VIEWS = "REFRESH_VIEWS";
    public static final String CATEGORY_CHANGE = "CATEGORY_CHANGE";
    public static final String ERROR_AUDIO_FAIL = "ERROR_AUDIO_FAIL";
    public static final String ERROR_AUDIO_SUPPRESSED = "ERROR_AUDIO_SUPPRESSED";
    public static final String ERROR_MISSING_SOUNDS = "ERROR_MISSING_SOUNDS";
    public static final String EXIT_APP = "EXIT_APP";
    public static final String ALARM_START = "ALARM_START";
    public static final String ALARM_STOP = "ALARM_STOP";
    public static final String ALARM_NOTIFICATION_DISMISS = "ALARM_NOTIFICATION_DISMISS";
    public static final String ALARM_NOTIFICATION_SNOOZE = "ALARM_NOTIFICATION_SNOOZE";
    public static final String BEGIN_AUDIO_INTERRUPTION = "BEGIN_AUDIO_INTERRUPTION";
    public static final String END_AUDIO_INTERRUPTION = "END_AUDIO_INTERRUPTION";
    /**
     * List names; each also forms the settings key '<name>_index' and is the name handed to the
     * scene-file loaders, while save writes '<name>.plist' for every list except favorites.
     */
    public static final String SOUNDLIST_SINGLES = "sounds";
    public static final String SOUNDLIST_MIXES = "mixes";
    public static final String SOUNDLIST_FAVORITES = "favorites";
    public static final String SOUNDLIST_PLAYLIST = "playlist";
    public static final String SOUNDLIST_MUSIC = "music";
    public static final String EVENT_SCHEDULER_UPDATE = "EVENT_SCHEDULER_UPDATE";
    /**
     * Keys into an Event's extras dictionary describing what a timer does when it fires; they are
     * read back through DictionaryObject getters that supply a default when a key is absent.
     */
    public static final String EVENT_KEY_ACTION = "eventAction";
    public static final String EVENT_KEY_FADE = "eventFade";
    public static final String EVENT_KEY_SOUND_ID = "eventSoundId";
    public static final String EVENT_KEY_CATEGORY = "eventCategoryOverride";
    public static final String EVENT_KEY_ALARM_TYPE = "eventAlarmType";
    public static final String EVENT_KEY_ALARM_INDEX = "eventAlarmIndex";
    /**
     * Values of EVENT_KEY_ALARM_TYPE: play an entry of mAlarmSounds chosen by
     * EVENT_KEY_ALARM_INDEX, a library scene chosen by EVENT_KEY_SOUND_ID, or music content by
     * that same id through AudioEngine.playMusic.
     */
    public static final int EVENT_ALARM_TYPE_ALARM = 0;
    public static final int EVENT_ALARM_TYPE_SOUND = 1;
    public static final int EVENT_ALARM_TYPE_MUSIC = 2;
    /**
     * Tags decide routing in eventSchedulerUpdated: timer-tagged events go to processTimerEvent
     * and playlist-tagged ones to processPlaylistEvent; stopSound drops all playlist-tagged events
     * unless a playlist advance is under way.
     */
    public static final int EVENT_TAG_TIMER = 1;
    public static final int EVENT_TAG_PLAYLIST = 2;
    /**
     * Values stored under EVENT_KEY_ACTION; lookups default to 0 when the key is missing, which
     * matches none of these, so such an event gets neither a pre-fire fade nor an action in
     * processTimerEvent.
     */
    public static final int EVENT_ACTION_STOP = 1;
    public static final int EVENT_ACTION_EXIT = 2;
    public static final int EVENT_ACTION_ALARM = 3;
    public static final int EVENT_ACTION_SOUND = 4;
    public static final int EVENT_ACTION_MIX = 5;
    public static final int EVENT_ACTION_PLAYLIST = 6;

    /**
     * Single engine returned by sharedInstance; destroy sets it back to null so the next
     * sharedInstance call builds and initializes a fresh engine.
     */
    private static WhiteNoiseEngine mEngine = null;
    /**
     * Result of the static initializer's two load attempts; loadConfig and initNativeContext
     * consult it before relying on native code.
     */
    private static boolean _nativeLibLoaded = false;
    /**
     * When true, init runs handleInit through BackgroundTask and reports completion with
     * INIT_COMPLETE; it is read only when init runs.
     */
    private static boolean mInitInBackground = false;

    /**
     * Fade length for playlist transitions: playlist events get it as their post-alert value and
     * one more than it as their pre-alert value, and processPlaylistEvent divides by it to build
     * fade ratios.
     */
    private int PLAYLIST_FADE_TIME = 10;
    private Context mAppContext = null;

    /**
     * Kept in step with the static SoundInfoUtils.SOUND_FILTER, which both the constructor and
     * setSoundFilter write.
     */
    private String mSoundFilter = "";
    private EventScheduler mScheduler;
    private AudioEngine mAudioEngine;
    /**
     * Scene at the active index of the active list, recomputed by setActiveIndex;
     * adjustActiveIndex uses it to move the index back onto the same scene after the list is
     * edited, and shuffleList matches it by reference.
     */
    private SoundScene mActiveScene;
    /**
     * Set by list edits and markScenesChanged; haveScenesChanged returns it and clears it in one
     * step.
     */
    private boolean mScenesChanged;
    /**
     * True while the playing scene was started as an alarm; it makes stopSound remove triggered
     * alarm events instead of ending stats tracking.
     */
    private boolean mAlarmActive;
    /**
     * Version flags set by checkUpgrade during init and cleared only by clearUpgraded.
     */
    private boolean mUpgraded;
    private boolean mUpgradedMajor;
    private boolean mNewInstall;
    private boolean mUseStats = true;

    private StatsEngine mStatsEngine;

    private boolean mAudioInterrupted = false;
    /**
     * Counts playSoundScene calls where no sound started since the last fully successful start;
     * once it reaches 3, every further total failure broadcasts ERROR_AUDIO_FAIL.
     */
    private int mAudioErrorCount = 0;

    /**
     * When set, playSoundScene silences the ringer or switches Do Not Disturb on, and stopSound
     * restores the saved state.
     */
    private boolean mAutoManageRinger;
    private boolean mAlwaysStopOnInterruption;

    /**
     * Scene most recently accepted by playSoundScene, which can be one built on the fly by
     * playSoundInfo rather than a list entry; stopSound resets its sounds' stream indices and
     * updateActiveScene edits it.
     */
    private SoundScene mPlayingScene;
    /**
     * Name of the active list, one of the SOUNDLIST_ values, and the index into it; the index is
     * persisted under '<list>_index' every time setActiveIndex runs.
     */
    private String mActiveList;
    private int mActiveIndex;
    /**
     * Default single-sound index and default alarm index from resource config; the sound default
     * seeds the singles index when none is stored, and the alarm default is the fallback for alarm
     * events.
     */
    private int mDefaultSound = 0;
    private int mDefaultAlarm = 0;
    /**
     * Some of these limits and permissions are reassigned by the constructor and then by
     * loadConfig; the mix and playlist limits change only through their setters.
     */
    private int mMaxSoundsPerMix = 0;
    private int mMaxImports = 0;
    private int mMaxRecordings = 0;
    private int mMaxMixes = 100;
    private int mMaxPlaylistItems = 100;

    private boolean mAllowMixImport = false;
    private boolean mAllowMixExport = false;
    private boolean mAllowSingleImport = false;
    private boolean mAllowSingleExport = false;
    private boolean mAllowBGAudio = true;
    private AppSettings mAppSettings;

    /**
     * mInitializing guards init against re-entry while handleInit is running; mInitialized gates
     * most public methods, which return early until it is set.
     */
    private boolean mInitializing = false;
    private boolean mInitialized = false;
    private String mInitMessage = "";

    /**
     * Built from sounds/upgrades.plist by buildUpgradeMap, old id to new id and the reverse; both
     * stay null until loadSounds has run.
     */
    private Map<String, String> mSoundUpgradeMap;
    private Map<String, String> mSoundDowngradeMap;

    /**
     * At most one cross-fade thread is kept here; each new fade stops the previous one first.
     */
    private CrossFadeThread mActiveFadeThread = null;
    /**
     * True only while processPlaylistEvent advances to the next scene, so the stopSound inside
     * playSound keeps the playlist events instead of clearing them.
     */
    private boolean mPlaylistWorking = false;

    /**
     * Artwork size and bitmap from optional resources; a size of 0 means none was configured,
     * since setMediaArtSize ignores values below 1.
     */
    private int mMediaArtSize = 0;
    private Bitmap mMediaArtBitmap = null;


    // List cache data
    private ArrayList<SoundScene> mStockScenes;
    private ArrayList<SoundScene> mSingleScenes;
    /**
     * Single scenes that failed validation but have not yet been dropped; save writes them back
     * into sounds.plist alongside the valid singles.
     */
    private ArrayList<SoundScene> mMissingScenes;
    /**
     * Rebuilt by buildFavoritesList as a new list object, so a reference taken earlier from
     * getScenesForList(favorites) stops tracking it.
     */
    private ArrayList<SoundScene> mFavoriteScenes;
    private ArrayList<SoundScene> mMixScenes;
    private ArrayList<SoundScene> mPlaylistScenes;
    private ArrayList<SoundScene> mMusicScenes;
    /**
     * Persistent timer definitions, sorted after every addEvent and removeEvent; the scheduler
     * holds only those that were scheduled.
     */
    private ArrayList<Event> mTimerEvents;
    /**
     * Alarm sounds loaded from assets; alarm indices stored in events are positions in this list.
     */
    private ArrayList<SoundInfo> mAlarmSounds;

    // Load the native library, falling back to loading it by path
    static {
        // Runs once when the class loads, so isNativeLibLoaded already holds the result before any
        // engine is constructed.
        _nativeLibLoaded = tryLoadNativeLib();
        if (!_nativeLibLoaded) {
            _nativeLibLoaded = tryLoadNativeLibByPath();
        }
    }

    public static boolean isNativeLibLoaded() {
        return _nativeLibLoaded;
    }

    /**
     * Loads libwhitenoise by its short name through the platform's library lookup, turning
     * UnsatisfiedLinkError and SecurityException into a false result so class initialization still
     * completes.
     */
    private static boolean tryLoadNativeLib() {
        try {
            Log.i(TAG, "Attempting to load White Noise library.");
            System.loadLibrary("whitenoise");
            Log.i(TAG, "White Noise library successfully loaded");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "White Noise library failed to load: " + e.getMessage());
            return false;
        } catch (SecurityException e) {
            Log.e(TAG, "White Noise library failed to load: " + e.getMessage());
            return false;
        }
    }

    /**
     * Second attempt that builds an absolute path from Utils.getNativeLibDir; a null or empty
     * directory returns false without trying to load.
     */
    private static boolean tryLoadNativeLibByPath() {
        try {
            Log.i(TAG, "Attempting to load White Noise library via fallback.");
            String nativeLibDir = Utils.getNativeLibDir(CoreApp.getApp());
            if (nativeLibDir != null && nativeLibDir.length() != 0) {
                // Adds a separator only when it is missing, so both 'dir' and 'dir/' become
                // 'dir/libwhitenoise.so'.
                String libPath = (!nativeLibDir.endsWith("/") ? nativeLibDir + "/" : nativeLibDir) + "libwhitenoise.so";
                Log.i(TAG, "Attempting to load White Noise library by path: " + libPath);
                System.load(libPath);
                Log.i(TAG, "White Noise library successfully loaded by path: " + libPath);
                return true;
            }
            Log.e(TAG, "White Noise library failed to load: invalid native lib path.");
            return false;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "White Noise library failed to load by path: " + e.getMessage());
            return false;
        } catch (SecurityException e) {
            Log.e(TAG, "White Noise library failed to load by path: " + e.getMessage());
            return false;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one engine; the context is used only on
     * that first call and ignored afterwards.
     */
    public static synchronized WhiteNoiseEngine sharedInstance(Context context) {

        if (mEngine == null) {
            mEngine = new WhiteNoiseEngine(context);
            // init runs before the instance is returned; with setInitInBackground(true) it returns
            // while loading continues, so callers must check isInitialized or wait for
            // INIT_COMPLETE.
            mEngine.init();
        }

        return mEngine;
    }

    /**
     * Builds empty lists, the scheduler, stats and audio engines and hard defaults; nothing is
     * read from disk or assets until init.
     */
    private WhiteNoiseEngine(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        Log.init(context, true);

        Log.d(TAG, "Creating Engine...");
        mInitialized = false;

        // The application context is kept for the engine's own calls, while the scheduler and
        // audio engine receive the context exactly as passed in.
        mAppContext = context.getApplicationContext();
        mSoundFilter = "";
        mStockScenes = new ArrayList<SoundScene>();
        mSingleScenes = new ArrayList<SoundScene>();
        mMixScenes = new ArrayList<SoundScene>();
        mMusicScenes = new ArrayList<SoundScene>();
        mPlaylistScenes = new ArrayList<SoundScene>();
        mFavoriteScenes = new ArrayList<SoundScene>();
        mTimerEvents = new ArrayList<Event>();
        mAlarmSounds = new ArrayList<SoundInfo>();
        mMissingScenes = new ArrayList<SoundScene>();

        // The engine listens to its own scheduler; destroy removes this listener before destroying
        // the scheduler.
        mScheduler = new EventScheduler(context);
        mScheduler.addEventSchedulerListener(this);

        mStatsEngine = new StatsEngine(mAppContext);
        mStatsEngine.setTrackingLevel(StatsEngine.LEVEL_FULL);

        mAudioEngine = new AudioEngine(context);
        mActiveIndex = 0;
        mActiveList = SOUNDLIST_SINGLES;
        mAlarmActive = false;

        mDefaultSound = 0;
        mDefaultAlarm = 0;
        // Assigned directly rather than through setMaxSoundsPerMix, so the audio engine's limit is
        // not pushed here.
        mMaxSoundsPerMix = 5;
        mMaxImports = 0;

        mAllowSingleExport = false;
        mAllowSingleImport = false;
        mAllowMixExport = false;
        mAllowMixImport = false;
        mAllowBGAudio = true;

        mAudioErrorCount = 0;

        // AppSettings is the store for list indices, playback preferences, saved ringer state and
        // version markers used throughout the engine.
        mAppSettings = AppSettings.sharedInstance(mAppContext);
        SoundInfoUtils.SOUND_FILTER = mSoundFilter;
    }

    /**
     * Has effect only if called before the first sharedInstance, because init reads the flag once.
     */
    public static void setInitInBackground(boolean bg) {
        mInitInBackground = bg;
    }

    /**
     * Repeated calls are ignored while loading or after loading. Both paths set up the native
     * context and resource config inline; only the scene, timer and upgrade work in handleInit
     * moves to a background task when requested.
     */
    public void init() {

        // Already initializing or initialized
        if (mInitialized || mInitializing) {
            return;
        }

        String debugStr = Utils.buildInitString(mAppContext, "google");
        setInitMessage(R.string.init_warming_up);
        mInitializing = true;

        // In the background path the flags are updated in the task's completion callback instead
        // of here.
        if (mInitInBackground) {
            Log.d(TAG, "Init WhiteNoiseEngine in background: " + debugStr);
            initNativeContext();
            loadConfig();
            handleInitBackground();
        } else {
            Log.d(TAG, "Init WhiteNoiseEngine: " + debugStr);
            initNativeContext();
            loadConfig();
            // The synchronous path sets mInitialized itself, sends no INIT_COMPLETE broadcast and
            // leaves the last init message in place.
            handleInit();
            mInitializing = false;
            mInitialized = true;
        }
    }

    /**
     * Order matters: scenes load before alarms, timers and upgrades, because performUpgrade
     * inspects mixes and timers and validateAndScheduleTimers resolves scene ids and alarm indices
     * against the loaded lists.
     */
    private void handleInit() {
        Profiler profiler = new Profiler();
        profiler.start("Init WhiteNoiseEngine");

        // Everything below runs with mInitialized still false, so save calls reached from here,
        // for example through addEvent in performUpgrade, return without writing.
        loadSounds();
        loadSoundEffects();

        setInitMessage(R.string.init_loading_timers);
        loadAlarms();
        loadTimers();

        setInitMessage(R.string.init_upgrading);
        // The stats upgrade runs before checkUpgrade, which may add default mixes and timers
        // through performUpgrade.
        mStatsEngine.upgrade();
        checkUpgrade(mAppSettings);

        setInitMessage(R.string.init_starting);

        // Restore the last active list and index
        String soundList = mAppSettings.getStringForKey("soundlist", SOUNDLIST_SINGLES);
        // Singles fall back to the configured default sound; every other list falls back to index
        // 0 when nothing is stored.
        int defaultIndex = 0;
        if (soundList.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            defaultIndex = mDefaultSound;
        }
        // mActiveList is assigned directly first so setActiveIndex clamps against and persists
        // into the restored list; setActiveList then rereads the same stored index, saves
        // 'soundlist' and, since the name is unchanged, sends no CATEGORY_CHANGE.
        mActiveList = soundList;
        setActiveIndex(mAppSettings.getIntForKey(soundList + "_index", defaultIndex));
        setActiveList(soundList);

        MarketLoginData.sharedInstance(mAppContext).init();

        Log.d(TAG, "Loaded: " + mSingleScenes.size() + " Sounds, " + mMixScenes.size() + " Mixes, "
                + mFavoriteScenes.size() + " Favorites, " + mPlaylistScenes.size() + " Playlist scenes, "
                + mMusicScenes.size() + " Music scenes, " + mAlarmSounds.size() + " alarm sounds, "
                + mTimerEvents.size() + " timer events.");

        // Stored volume and pitch reach the audio engine before timers are scheduled and could
        // start playback.
        applyVolume();
        applyPitch();
        validateAndScheduleTimers();

        profiler.stop();
    }

    /**
     * Runs handleInit through BackgroundTask; only onTaskCompleted flips the flags, clears the
     * init message and broadcasts INIT_COMPLETE, so until then the guarded public methods keep
     * returning early and scheduler updates are ignored.
     */
    private void handleInitBackground() {
        BackgroundTask.run(() -> handleInit(), new BackgroundTask.TaskListener() {
            @Override
            public void onTaskCompleted() {
                mInitializing = false;
                mInitialized = true;
                mInitMessage = "";
                Utils.notifyApp(mAppContext, INIT_COMPLETE, null);
            }

            @Override
            public void onTaskStarting() {
            }
        });
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    private void setInitMessage(int resid) {
        setInitMessage(mAppContext.getString(resid));
    }

    /**
     * Stores the message, substituting an empty string for null, and broadcasts INIT_UPDATE
     * carrying it under EXTRA_INIT_MESSAGE so listeners can show progress.
     */
    private void setInitMessage(String message) {
        mInitMessage = message;
        if (message == null) {
            mInitMessage = "";
        }

        Bundle extra = new Bundle();
        extra.putString(EXTRA_INIT_MESSAGE, mInitMessage);
        Utils.notifyApp(mAppContext, INIT_UPDATE, extra);
    }

    public String getInitMessage() {
        return mInitMessage;
    }

    /**
     * Hands the application context and, when one exists, the cache directory with its free space
     * to the native library; any exception is logged and init continues.
     */
    private void initNativeContext() {

        if (!isNativeLibLoaded()) {
            Log.e(TAG, "Failed to set native contexts: Native library is not loaded.");
            return;
        }

        try {

            // Set the native application context
            UtilsJNI.setNativeContext(mAppContext);

            // Set the global cache path
            String cachePath = Utils.getCacheDir(mAppContext);
            if (cachePath != null && cachePath.length() > 0) {
                long freeSpace = Utils.getFreeSpaceAtPath(cachePath);
                UtilsJNI.setGlobalCachePath(cachePath, freeSpace);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set native context or cache path: " + e.getMessage());
        }
    }

    /**
     * Each setting is looked up by resource name in the app's own package; an identifier of 0
     * means the resource does not exist, in which case the earlier default stays and a warning is
     * logged.
     */
    private void loadConfig() {

        Resources resources = mAppContext.getResources();
        String packageName = mAppContext.getPackageName();

        int configId;

        // Load filter
        configId = resources.getIdentifier("sound_filter", "string", packageName);
        if (configId != 0) {
            setSoundFilter(resources.getString(configId));
        } else {
            Log.w(TAG, "Failed to load filter from config file.");
        }

        configId = resources.getIdentifier("max_imports", "integer", packageName);
        if (configId != 0) {
            setMaxImports(resources.getInteger(configId));
        } else {
            Log.w(TAG, "Failed to load max imports from config file.");
        }

        configId = resources.getIdentifier("max_recordings", "integer", packageName);
        if (configId != 0) {
            setMaxRecordings(resources.getInteger(configId));
        } else {
            Log.w(TAG, "Failed to load max recordings from config file.");
        }

        configId = resources.getIdentifier("default_sound", "integer", packageName);
        if (configId != 0) {
            setDefaultSound(resources.getInteger(configId));
        } else {
            Log.w(TAG, "Failed to load default sound from config file.");
        }

        configId = resources.getIdentifier("default_alarm", "integer", packageName);
        if (configId != 0) {
            setDefaultAlarm(resources.getInteger(configId));
        } else {
            Log.w(TAG, "Failed to load default alarm from config file.");
        }

        configId = resources.getIdentifier("allow_single_import", "bool", packageName);
        if (configId != 0) {
            mAllowSingleImport = resources.getBoolean(configId);
        } else {
            Log.w(TAG, "Failed to load single import from config file.");
        }

        configId = resources.getIdentifier("allow_single_export", "bool", packageName);
        if (configId != 0) {
            mAllowSingleExport = resources.getBoolean(configId);
        } else {
            Log.w(TAG, "Failed to load single export from config file.");
        }

        configId = resources.getIdentifier("allow_mix_import", "bool", packageName);
        if (configId != 0) {
            mAllowMixImport = resources.getBoolean(configId);
        } else {
            Log.w(TAG, "Failed to load mix import from config file.");
        }

        configId = resources.getIdentifier("allow_mix_export", "bool", packageName);
        if (configId != 0) {
            mAllowMixExport = resources.getBoolean(configId);
        } else {
            Log.w(TAG, "Failed to load mix export from config file.");
        }

        configId = resources.getIdentifier("allow_bg_audio", "bool", packageName);
        if (configId != 0) {
            mAllowBGAudio = resources.getBoolean(configId);
        } else {
            Log.w(TAG, "Failed to load bgaudio from config file.");
        }

        // Native playback is chosen only if the resource asks for it and the library actually
        // loaded.
        configId = resources.getIdentifier("use_native_audio", "bool", packageName);
        if (configId != 0) {
            boolean useNative = resources.getBoolean(configId);
            mAudioEngine.setUseNativeEngine(useNative && isNativeLibLoaded());
        } else {
            // Missing config, assume default native
            Log.w(TAG, "Failed to load use_native-audio from config file. Defaulting to true.");
            // A missing resource selects the native engine without consulting isNativeLibLoaded,
            // unlike the branch above.
            mAudioEngine.setUseNativeEngine(true);
        }

        configId = resources.getIdentifier("force_mono_playback", "bool", packageName);
        if (configId != 0) {
            setMonoPlayback(resources.getBoolean(configId));
        } else {
            Log.w(TAG, "Failed to load mono playback from config file.");
        }

        configId = resources.getIdentifier("media_art_size", "integer", packageName);
        if (configId != 0) {
            setMediaArtSize(resources.getInteger(configId));
        } else {
            Log.w(TAG, "Failed to load media art size from config file.");
        }

        // The artwork drawable is optional and its absence is not logged.
        configId = resources.getIdentifier("media_art_drawable", "drawable", packageName);
        if (configId != 0) {
            setMediaArtBitmap(BitmapFactory.decodeResource(resources, configId));
        }
    }

    /**
     * Order matters: playback and fades stop while the audio engine still exists, the scheduler
     * loses this listener before its events are removed, and the audio engine is released last and
     * nulled so later calls fall into the null guards.
     */
    public void destroy() {
        Log.d(TAG, "Shutting down engine");

        stopSound();
        stopCrossFade();

        mScheduler.removeEventSchedulerListener(this);
        mScheduler.removeAllEvents();
        mScheduler.destroy();

        mAudioEngine.stopSilence();
        mAudioEngine.destroy();
        mAudioEngine = null;

        // Clearing the singleton makes sharedInstance create a new engine next time.
        mEngine = null;
        mInitialized = false;
        mInitializing = false;
    }

    /**
     * Restarts playback of the active scene: it stops current audio without a refresh broadcast,
     * since playSoundScene sends one on success, lifts a Do Not Disturb media block when
     * permitted, stops the silence track and reapplies stored volume and pitch before playing.
     */
    public void playSound() {
        if (!isInitialized()) {
            return;
        }

        // Stop current playback
        stopSound(false);

        // Work around Do Not Disturb policies that suppress media playback
        fixDNDMediaSupression();

        // Stop silence
        mAudioEngine.stopSilence();

        // Apply volume and pitch if needed
        applyVolume();
        applyPitch();

        // Play the sound scene
        SoundScene activeScene = getActiveScene();
        playSoundScene(activeScene, false);

        // In playlist mode each start schedules the event that will later advance to the next
        // entry or end the playlist.
        if (mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            scheduleNextPlaylistEvent();
        }
    }

    /**
     * Acts only with Do Not Disturb access and on API 28 or later, where
     * NotificationManager.Policy exposes PRIORITY_CATEGORY_MEDIA.
     */
    private void fixDNDMediaSupression() {

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            return;
        }
        NotificationManager nm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.d(TAG, "Engine cannot check PRIORITY_CATEGORY_MEDIA on api: " + Build.VERSION.SDK_INT);
            return;
        }

        NotificationManager.Policy policy = nm.getNotificationPolicy();
        // Runs only when the media bit is absent from the current policy's priority categories.
        if ((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA) == 0) {
            Log.w(TAG, "WARNING: Do Not Disturb was enabled with suppressed media category. Attempting to override policy to allow media playback.");

            // ORs the media bit into the existing categories and rebuilds the policy with call
            // senders, message senders and suppressed visual effects unchanged, so media is the
            // only thing newly allowed.
            int newPriorityCategories = policy.priorityCategories | NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;
            policy = new NotificationManager.Policy(newPriorityCategories,
                    policy.priorityCallSenders,
                    policy.priorityMessageSenders,
                    policy.suppressedVisualEffects);

            // Set the new policy
            nm.setNotificationPolicy(policy);
        }
    }

    /**
     * Wraps a single SoundInfo in a new scene; alarm sounds, which are not list entries, are
     * played this way.
     */
    public void playSoundInfo(SoundInfo soundInfo, boolean isAlarm) {
        if (!isInitialized()) {
            return;
        }

        SoundScene scene = new SoundScene(soundInfo);
        playSoundScene(scene, isAlarm);
    }

    /**
     * Central start path for playSound, alarms and timer actions. An isAlarm start sets
     * mAlarmActive, skips stats and index adjustment, and the flag is passed on to
     * AudioEngine.playSoundScene.
     */
    public void playSoundScene(SoundScene scene, boolean isAlarm) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null) {
            Log.e(TAG, "playSoundScene called with null scene");
            return;
        }

        // Aborts only when every sound in the scene is missing: a three-sound mix with all three
        // missing is refused, while one with two missing goes on and, if the remaining sound
        // starts, logs 'Started 1 of 3'.
        int expectedCount = scene.getSoundCount();
        int missingCount = SoundInfoUtils.findMissingSoundsInScene(mAppContext, scene).size();
        if (missingCount == expectedCount) {
            Log.e(TAG, "Failed to play scene: all sounds are missing.");
            return;
        }

        // mPlayingScene is set before the engine call, so it changes even if no sound ends up
        // starting.
        mPlayingScene = scene;

        applyPitch();
        float fadeFactor = mAudioEngine.getFadeFactor();
        float maxFadeFactor = mAudioEngine.getMaxFadeFactor();
        float pitch = mAudioEngine.getPitch();
        float leftVolume = mAudioEngine.getVolumeLeft();
        float rightVolume = mAudioEngine.getVolumeRight();

        Log.d(TAG, "Playing sound scene: " + mPlayingScene.getLabel() + " " + "Volume L:" + leftVolume + " R:" + rightVolume + " Pitch:" + pitch + " fade factor:" + fadeFactor + " max fade factor:" + maxFadeFactor);

        // Apply buffer size setting
        String bufferSizeStr = mAppSettings.getStringForKey("bufferSize_str3", "2");
        // The buffer factor comes from a string preference parsed as an integer, with '2' as the
        // default.
        int bufferSize = Integer.parseInt(bufferSizeStr);
        mAudioEngine.setBufferFactor(bufferSize);

        // Apply threaded playback setting
        int threadedPlayback = getThreadedPlayback();
        mAudioEngine.setThreadedPlayback(threadedPlayback);

        mAlarmActive = isAlarm;

        // Attempt to start playback of all sounds
        int started = 0;

        // A debug preference forces the total-failure path without touching the audio engine.
        if (mAppSettings.getBooleanForKey("service_simulate_audio_errors", false)) {
            Log.w(TAG, "Simulating total playback failure from debug setting.");
            started = 0;
        } else {
            started = mAudioEngine.playSoundScene(scene, isAlarm);
        }

        // System.gc is requested before counting the failure; ERROR_AUDIO_FAIL goes out on the
        // third and every later failure until a full success resets the count.
        if (started == 0) {
            System.gc();
            mAudioErrorCount++;

            Log.e(TAG, "Failed to initialize playback on one or more sounds! Error count: " + mAudioErrorCount);
            if (mAudioErrorCount >= 3) {
                notifyApp(ERROR_AUDIO_FAIL, null);
            }
        } else if (started != expectedCount) {
            Log.e(TAG, String.format(Locale.US, "Failed to play all sounds. Started %d of %d sounds.", started, expectedCount));
        } else {
            mAudioErrorCount = 0;
        }

        // Stats, ringer handling, the engine_playing flag and the service notification below
        // happen only when the audio engine reports playback.
        if (!isPlaying()) {
            Log.e(TAG, "Failed to start playback of scene: " + scene.getLabel() + " (" + scene.getUUID() + ")");
            return;
        }

        // Alarm starts skip stats tracking and the index adjustment.
        if (!mAlarmActive) {
            if (mUseStats) {
                mStatsEngine.startTracking(mPlayingScene);
            }

            // Update the active index
            adjustActiveIndex();
        }

        // Automatically disable ringer if requested.
        if (mAutoManageRinger) {
            Log.d(TAG, "Silencing ringer because playback has started.");
            silenceRingerIfNeeded();
        }

        // Set the engine playing flag and refresh views.
        mAppSettings.setBooleanForKey("engine_playing", true);
        // The persisted engine_playing flag is set to true here and back to false in stopSound.
        notifyApp(REFRESH_VIEWS, null);

        // Notify service
        String actionPlay = mAppContext.getPackageName() + ".ACTION_PLAY";
        // Sends '<package>.ACTION_PLAY' to the service through SimpleServiceUtils.
        SimpleServiceUtils.sendAction(mAppContext, actionPlay, true);

        // Schedule engagement metrics events
        TMAnalytics.scheduleKeepAliveEvents();
    }

    /**
     * Forwards one effect to the given track of the audio engine; ignored before init or after
     * destroy.
     */
    public void playEffectInfo(SoundInfo soundInfo, int trackNum) {

        if (!isInitialized()) {
            return;
        }

        if (mAudioEngine != null) {
            mAudioEngine.playEffectInfo(soundInfo, trackNum);
        }
    }

    /**
     * Plays at full volume with pitch 0.0, passed as a raw float rather than through setPitch's 0
     * to 100 mapping.
     */
    public void playEffectScene(SoundScene scene, int trackNum) {
        playEffectScene(scene, trackNum, 1.0f, 0);
    }

    /**
     * With several sounds in the scene one is picked at random per call, seeded from the current
     * time; the chosen SoundInfo has its volume and pitch set before it is played.
     */
    public void playEffectScene(SoundScene scene, int trackNum, float volume, float pitch) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null) {
            return;
        }

        List<SoundInfo> sounds = scene.getAllSounds();
        if (sounds.size() <= 0) {
            return;
        }

        if (sounds.size() > 1) {

            // Select a random sound
            Random pRandom = new Random(System.currentTimeMillis());
            int index = pRandom.nextInt(sounds.size());
            SoundInfo sound = sounds.get(index);
            sound.setVolume(volume);
            sound.setPitch(pitch);
            playEffectInfo(sound, trackNum);
        } else {
            SoundInfo sound = sounds.get(0);
            sound.setVolume(volume);
            sound.setPitch(pitch);
            playEffectInfo(sound, trackNum);
        }
    }

    public void playSoundEffect(String name) {

        if (!isInitialized()) {
            return;
        }

        if (mAudioEngine != null) {
            mAudioEngine.playSoundEffect(name);
        }
    }

    public void playBackupAlarm() {
        playBackupAlarm(30);
    }

    /**
     * Schedules an alarm through the timer machinery instead of playing directly: a timer-tagged
     * event using the default alarm and the given fade, added to the timer list and handed to the
     * scheduler; a negative fade becomes 0.
     */
    public void playBackupAlarm(int fadeTime) {

        if (!isInitialized()) {
            return;
        }

        // Check fade time
        if (fadeTime < 0) {
            fadeTime = 0;
        }

        // Same five-argument constructor performUpgrade uses for countdown timers, here with 1 as
        // the first argument, no pre-alert and a 3600 post-alert.
        Event event = new Event(1, mAppContext.getString(R.string.event_sound_alarm), EVENT_TAG_TIMER, 0, 3600);
        NSDictionary dict = event.getEventExtras();
        dict.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
        dict.put(EVENT_KEY_FADE, fadeTime);
        dict.put(EVENT_KEY_ALARM_INDEX, mDefaultAlarm);
        dict.put(EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
        addEvent(event);
        scheduleEvent(event);
    }

    /**
     * An out-of-range default alarm index falls back to the first alarm sound.
     */
    public void playDefaultAlarm() {
        if (!isInitialized()) {
            return;
        }

        if ((mDefaultAlarm >= mAlarmSounds.size()) || (mDefaultAlarm < 0)) {
            // Fall back to the first alarm as the default
            SoundInfo info = mAlarmSounds.get(0);
            playSoundInfo(info, true);
        } else {
            SoundInfo info = mAlarmSounds.get(mDefaultAlarm);
            playSoundInfo(info, true);
        }
    }

    /**
     * Restarting playback makes stopSound clear the old playlist events and playSound schedule a
     * fresh one for the current entry; nothing happens when stopped or outside the playlist.
     */
    public void recalculatePlaylistEvents() {

        // Regenerate all events if we're playing and in playlist mode
        if (isPlaying() && mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            stopSound();
            playSound();
        }
    }

    public void togglePlay() {

        if (!isInitialized()) {
            return;
        }

        if (isPlaying()) {
            stopSound();
        } else {
            playSound();
        }
    }

    public void stopSound() {
        stopSound(true);
    }

    /**
     * Stops all audio and unwinds playback state; playSound passes notify=false so no
     * REFRESH_VIEWS goes out before the new scene starts.
     */
    public void stopSound(boolean notify) {

        if (!isInitialized()) {
            return;
        }

        // Stream indices are reset to -1 only if the engine still reports playback.
        if (mPlayingScene != null) {
            if (isPlaying()) {
                Log.d(TAG, "Stopping sound scene: " + mPlayingScene.getLabel());

                // Clear sound stream indices
                List<SoundInfo> sounds = mPlayingScene.getAllSounds();
                for (SoundInfo info : sounds) {
                    info.setStreamIndex(-1);
                }
            }
        }

        mAudioEngine.stop();
        // Restores the fade cap that timer pre-fades may have lowered.
        mAudioEngine.setMaxFadeFactor(1.0f);

        // After an alarm every triggered alarm event is removed from the scheduler; otherwise the
        // stats session is closed.
        if (mAlarmActive) {
            // Remove all active alarm events if it was an alarm
            mAlarmActive = false;
            removeActiveAlarmsExcluding(null);
        } else if (mUseStats) {
            mStatsEngine.stopTracking();
        }

        // Start the silence audio track if a timer is scheduled.
        if (hasScheduledTimerEvents()) {
            mAudioEngine.playSilence();
        }

        // Kill playlist events if we're not working on the playlist
        if (!mPlaylistWorking && mScheduler != null) {
            // During a playlist advance mPlaylistWorking is true, so the chain of playlist events
            // survives the stop that playSound performs.
            mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
        }

        // Automatically restore ringer if requested.
        if (mAutoManageRinger) {
            Log.d(TAG, "Restoring ringer because playback has stopped.");
            restoreRingerIfNeeded();
        }

        // Set the engine playing flag and refresh views if needed
        mAppSettings.setBooleanForKey("engine_playing", false);
        if (notify) {
            notifyApp(REFRESH_VIEWS, null);
        }

        // Cancel engagement metric events
        TMAnalytics.cancelKeepAliveEvents();
    }

    /**
     * Hands the event to the scheduler only; adding it to the persistent timer list is addEvent's
     * job.
     */
    public void scheduleEvent(Event event) {

        if (mScheduler == null) {
            Log.e(TAG, "Attempted to schedule event when scheduler has been destroyed");
            return;
        }

        mScheduler.addEvent(event);
    }

    /**
     * Removes the event from the scheduler but leaves it in the timer list.
     */
    public void unscheduleEvent(Event event) {

        if (mScheduler == null) {
            Log.e(TAG, "Attemped to unschedule event when scheduler has been destroyed");
            return;
        }

        mScheduler.removeEvent(event);
    }

    public void removeAllEvents() {

        if (mScheduler == null) {
            return;
        }

        Log.d(TAG, "Killing all timers.");
        mScheduler.removeAllEvents();
    }

    public boolean isEventScheduled(Event event) {

        if (mScheduler == null) {
            return false;
        }

        return mScheduler.hasEvent(event);
    }

    /**
     * Stops audio, then unschedules the alarm; snooze events, which save never persists, are also
     * dropped from the timer list, while regular timers stay defined. With no event, every
     * triggered alarm event is unscheduled instead.
     */
    public void dismissAlarm(Event alarmEvent) {
        Log.d(TAG, "Dismissing alarm.");

        stopSound();

        // Remove the scheduled alarm event
        if (alarmEvent != null) {
            unscheduleEvent(alarmEvent);
            if (alarmEvent.isSnoozeEvent()) {
                removeEvent(alarmEvent);
            }
        } else {
            Log.e(TAG, "Alarm event couldn't be found! Cancelling all active alarms.");
            removeActiveAlarmEvents();
        }

        // Notify app to update views
        Utils.notifyApp(mAppContext, REFRESH_VIEWS, null);
    }

    /**
     * Replaces the current alarm with a snooze event at wall-clock time now plus the given
     * minutes; minutes of 0 or less become 5.
     */
    public void snoozeAlarm(Event alarmEvent, int minutes, boolean startPlayback) {
        if (minutes <= 0) {
            minutes = 5;
        }

        Log.d(TAG, "Snoozing alarm for " + minutes + " minute(s)");

        // Stop sound
        stopSound();

        String soundId = "";
        int preAlert = 0;
        int postAlert = 60 * 60;
        int fade = 30;
        int alarmType = EVENT_ALARM_TYPE_ALARM;
        int alarmIndex = getDefaultAlarm();

        // The snooze copies pre-alert, post-alert, fade, alarm index, alarm type and sound id from
        // the original, so a music or scene alarm snoozes as the same kind; without an original,
        // defaults of fade 30, post-alert 3600 and the default alarm apply.
        if (alarmEvent != null) {
            // Remove existing event
            unscheduleEvent(alarmEvent);
            if (alarmEvent.isSnoozeEvent()) {
                removeEvent(alarmEvent);
            }

            // Pull settings from original event
            preAlert = alarmEvent.getPreAlert();
            postAlert = alarmEvent.getPostAlert();
            NSDictionary oldDict = alarmEvent.getEventExtras();
            fade = DictionaryObject.getIntForKey(oldDict, EVENT_KEY_FADE, 30);
            alarmIndex = DictionaryObject.getIntForKey(oldDict, EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
            alarmType = DictionaryObject.getIntForKey(oldDict, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
            soundId = DictionaryObject.getStringForKey(oldDict, EVENT_KEY_SOUND_ID);
        } else {
            Log.e(TAG, "Alarm event couldn't be found! Resorting to default values and cancelling active alarms.");
            removeActiveAlarmEvents();
        }

        // Determine the new time
        Calendar snoozeCal = Calendar.getInstance();
        // Calendar carries over hours and days, so 23:58 plus 5 minutes gives hour 0 and minute 3.
        snoozeCal.add(Calendar.MINUTE, minutes);
        int hour = snoozeCal.get(Calendar.HOUR_OF_DAY);
        int minute = snoozeCal.get(Calendar.MINUTE);
        String description = mAppContext.getString(R.string.snooze);

        // Create new event
        Event snoozeEvent = new Event(hour, minute, description, EVENT_TAG_TIMER, preAlert, postAlert);
        NSDictionary dict = snoozeEvent.getEventExtras();
        dict.put(EVENT_KEY_FADE, fade);
        dict.put(EVENT_KEY_ALARM_TYPE, alarmType);
        dict.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
        dict.put(EVENT_KEY_ALARM_INDEX, alarmIndex);
        dict.put(EVENT_KEY_SOUND_ID, soundId);

        // Marked as a snooze so save leaves it out of timers.plist, and dismissAlarm or a later
        // snooze removes it from the timer list.
        snoozeEvent.setAddToScheduler(true);
        snoozeEvent.setSnoozeEvent(true);

        // The description override shows the snooze end time in 12 or 24 hour form according to
        // the device setting.
        String msg = String.format("%s %s", mAppContext.getString(R.string.snooze_until), snoozeEvent.getTimeDescription(Utils.is24HourTime(mAppContext)));
        snoozeEvent.setDescriptionOverride(msg);

        // Add / schedule the new event
        addEvent(snoozeEvent);
        scheduleEvent(snoozeEvent);

        // Start playback if needed
        if (startPlayback) {
            playSound();
        }

        // Update views
        Utils.notifyApp(mAppContext, REFRESH_VIEWS, null);
    }

    public AudioEngine getAudioEngine() {
        return mAudioEngine;
    }

    /**
     * Starts the scheduler's periodic updates only when it holds events; stopping has no such
     * check.
     */
    public void startEventUpdateTimer() {

        if (mScheduler == null) {
            return;
        }

        if (mScheduler.hasEvents()) {
            Log.d(TAG, "Starting event update timers.");
            mScheduler.startUpdateTimer();
        }
    }

    public void stopEventUpdateTimer() {

        if (mScheduler == null) {
            return;
        }

        Log.d(TAG, "Stopping event update timers.");
        mScheduler.stopUpdateTimer();
    }

    /**
     * Re-adds clock timers, those without a positive countdown, that want scheduling and are not
     * already running; processTimerEvent calls it after a triggered event finishes so repeating
     * clock timers are queued again.
     */
    public void refreshClockTimers() {

        if (mScheduler == null) {
            Log.e(TAG, "Attempted to refresh clock timers after scheduler has been destroyed");
            return;
        }

        int count = 0;
        for (int i = 0; i < mTimerEvents.size(); i++) {
            Event event = mTimerEvents.get(i);
            if (event.getCountdown() <= 0 && event.shouldAddToScheduler() && !event.isRunning()) {
                mScheduler.addEvent(event);
                count++;
            }
        }
        Log.d(TAG, "Scheduled " + count + " repeating clock timers.");
    }

    /**
     * Same pass for countdown timers, those with a positive countdown.
     */
    public void refreshDurationTimers() {

        if (mScheduler == null) {
            Log.e(TAG, "Attempted to refresh duration timers after scheduler has been destroyed");
            return;
        }

        int count = 0;
        for (int i = 0; i < mTimerEvents.size(); i++) {
            Event event = mTimerEvents.get(i);
            if (event.getCountdown() > 0 && event.shouldAddToScheduler() && !event.isRunning()) {
                mScheduler.addEvent(event);
                count++;
            }
        }
        Log.d(TAG, "Scheduled " + count + " repeating duration timers.");
    }

    /**
     * Replaces any running fade with a new fade-out thread and starts the engine's animation timer
     * alongside it.
     */
    private synchronized void doFadeOutWithTimeInterval(float time, CrossFadeListener listener) {
        stopCrossFade();
        mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_OUT, time, listener);
        mActiveFadeThread.startRunning();

        if (mAudioEngine != null) {
            mAudioEngine.startAnimationTimer();
        }
    }

    private synchronized void doFadeInWithTimeInterval(float time, CrossFadeListener listener) {
        stopCrossFade();
        mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_IN, time, listener);
        mActiveFadeThread.startRunning();

        if (mAudioEngine != null) {
            mAudioEngine.startAnimationTimer();
        }
    }

    /**
     * Signals the fade thread to stop and forgets it; the animation timer is left running only
     * while audio plays with animations enabled.
     */
    private synchronized void stopCrossFade() {

        if (mActiveFadeThread != null) {
            if (mActiveFadeThread.running()) {
                Log.d(TAG, "Stopping cross fade");
                mActiveFadeThread.stopRunning();
            }
            mActiveFadeThread = null;
        }

        if (mAudioEngine != null) {
            if (!isPlaying() || !mAudioEngine.shouldUseAnimations()) {
                mAudioEngine.stopAnimationTimer();
            }
        }
    }

    /**
     * Switches to a scene with a fade split evenly between out and in, so a time of 10 gives 5
     * each way and a negative time becomes 0. When audio is playing the switch happens in the
     * fade-out callback on the fade thread; otherwise the fade target and start are set to 0 so
     * the new scene starts silent and then fades in.
     */
    public synchronized void crossFadeToScene(final int pos, final String soundList, float time) {

        if (time < 0) {
            time = 0;
        }

        final float fadeTime = time / 2;

        stopCrossFade();
        if (isPlaying()) {
            doFadeOutWithTimeInterval(fadeTime, new CrossFadeListener() {
                @Override
                public void onFadeComplete() {
                    Log.d(TAG, "Fade out complete");

                    // Runs on the fade thread after the outer call has returned; the finished
                    // fade-out is cleared before the fade-in thread starts.
                    stopCrossFade();

                    // Load and Fade in
                    setActiveList(soundList);
                    setActiveIndex(pos);
                    playSound();

                    doFadeInWithTimeInterval(fadeTime, new CrossFadeListener() {
                        @Override
                        public void onFadeComplete() {
                            Log.d(TAG, "Fade in complete");
                            stopCrossFade();
                        }
                    });

                    notifyApp(WhiteNoiseEngine.REFRESH_VIEWS, null);
                }
            });
        } else {

            // Load immediately
            setTargetVolume(0, 0, 0, true);
            setActiveList(soundList);
            setActiveIndex(pos);
            playSound();
            doFadeInWithTimeInterval(fadeTime, new CrossFadeListener() {
                @Override
                public void onFadeComplete() {
                    stopCrossFade();
                }
            });

            notifyApp(WhiteNoiseEngine.REFRESH_VIEWS, null);
        }
    }

    public void reloadSounds() {
        loadSounds();
    }

    /**
     * Rebuilds every scene list from assets and saved files. Stock singles are kept in
     * mStockScenes for later restores, while stock music is only merged into the music list. Lists
     * are loaded and merged, missing scenes recovered, duplicates removed, limits applied and
     * invalid scenes filtered before favorites are built from the cleaned singles and mixes.
     */
    private void loadSounds() {
        setInitMessage(R.string.init_loading_sounds);

        ArrayList<SoundScene> stockSingles = loadScenesFromAssets("sounds");
        ArrayList<SoundScene> stockMusic = loadScenesFromAssets("music");

        mStockScenes.clear();
        mStockScenes.addAll(stockSingles);

        // The upgrade map is rebuilt on every load, ahead of the upgrade checks that use it.
        buildUpgradeMap();

        // Mixes and playlist have no stock merge; their saved files are loaded as they are.
        loadScenes(SOUNDLIST_SINGLES, mSingleScenes, mStockScenes);
        loadScenes(SOUNDLIST_MUSIC, mMusicScenes, stockMusic);

        setInitMessage(R.string.init_loading_mixes);
        loadScenes(SOUNDLIST_MIXES, mMixScenes, null);

        setInitMessage(R.string.init_loading_playlist);
        loadScenes(SOUNDLIST_PLAYLIST, mPlaylistScenes, null);

        setInitMessage(R.string.init_verifying);
        // Scene plists found loose in the data directory are added back to singles or mixes when
        // valid and importable.
        loadMissingSounds(mSingleScenes, SoundScene.CONTENT_SOUND);
        loadMissingSounds(mMixScenes, SoundScene.CONTENT_MIX);

        // Deduplication by id applies only to singles and music.
        removeDuplicateScenes(mSingleScenes);
        removeDuplicateScenes(mMusicScenes);

        // The maximum-import and maximum-recording filters run only on singles; filterImports also
        // ran on each list as it was read from file.
        WhiteNoiseShare.filterImports(mAppContext, mSingleScenes);
        WhiteNoiseShare.filterMaxImports(mAppContext, mSingleScenes);
        WhiteNoiseShare.filterMaxRecordings(mAppContext, mSingleScenes);

        // Only singles move invalid scenes into mMissingScenes; invalid entries of the other lists
        // are just removed.
        filterInvalidScenes(mSingleScenes, true);
        filterInvalidScenes(mMixScenes, false);
        filterInvalidScenes(mPlaylistScenes, false);
        filterInvalidScenes(mMusicScenes, false);

        setInitMessage(R.string.init_loading_favorites);
        buildFavoritesList();

        // mMissingScenes is not cleared here, so entries kept from an earlier load also trigger
        // ERROR_MISSING_SOUNDS.
        if (mMissingScenes.size() > 0) {
            notifyApp(ERROR_MISSING_SOUNDS, null);
        }
    }

    /**
     * Loads four bundled WAV effects into the audio engine under their file names, which
     * playSoundEffect later uses; each asset descriptor is closed after loading and a missing
     * asset is skipped.
     */
    private void loadSoundEffects() {

        if (mAudioEngine != null) {
            AssetFileDescriptor fd;
            final String enable = "soundfx/enable.wav";
            final String disable = "soundfx/disable.wav";
            final String postcard = "soundfx/postcard.wav";
            final String market = "soundfx/market.wav";

            fd = SoundInfoUtils.openAssetFd(mAppContext, enable);
            if (fd != null) {
                mAudioEngine.loadSoundEffect("enable.wav", fd);
                SoundInfoUtils.closeAssetFd(fd);
            }

            fd = SoundInfoUtils.openAssetFd(mAppContext, disable);
            if (fd != null) {
                mAudioEngine.loadSoundEffect("disable.wav", fd);
                SoundInfoUtils.closeAssetFd(fd);
            }

            fd = SoundInfoUtils.openAssetFd(mAppContext, postcard);
            if (fd != null) {
                mAudioEngine.loadSoundEffect("postcard.wav", fd);
                SoundInfoUtils.closeAssetFd(fd);
            }

            fd = SoundInfoUtils.openAssetFd(mAppContext, market);
            if (fd != null) {
                mAudioEngine.loadSoundEffect("market.wav", fd);
                SoundInfoUtils.closeAssetFd(fd);
            }
        }
    }

    public synchronized void save() {
        save(null);
    }

    /**
     * Persists lists, timers and the active position through BackgroundTask.run with the optional
     * listener; nothing is written before init completes. The synchronized lock covers only
     * handing off the work, not the writing itself.
     */
    public synchronized void save(BackgroundTask.TaskListener listener) {

        if (!isInitialized()) {
            return;
        }

        BackgroundTask.run(() -> {
            Profiler profiler = new Profiler();

            profiler.start("WhiteNoiseEngine Save");

            // Save the sounds file
            // Merge missing scenes into singles
            ArrayList<SoundScene> mergedScenes = new ArrayList<SoundScene>();
            // Missing singles are written with the valid ones so they remain in sounds.plist and
            // are revalidated on the next load.
            mergedScenes.addAll(mSingleScenes);
            mergedScenes.addAll(mMissingScenes);

            SoundParser.writeSoundScenesPList(mAppContext, "sounds.plist", mergedScenes);

            // Save the mixes file
            ArrayList<SoundScene> mixes = new ArrayList<SoundScene>(mMixScenes);
            SoundParser.writeSoundScenesPList(mAppContext, "mixes.plist", mixes);

            // Save the playlist file
            ArrayList<SoundScene> playlist = new ArrayList<SoundScene>(mPlaylistScenes);
            SoundParser.writeSoundScenesPList(mAppContext, "playlist.plist", playlist);

            // Save the music file
            ArrayList<SoundScene> music = new ArrayList<SoundScene>(mMusicScenes);
            SoundParser.writeSoundScenesPList(mAppContext, "music.plist", music);

            // Save Timers file
            ArrayList<Event> eventList = new ArrayList<Event>();
            // Snooze events are left out, so a pending snooze is not restored from timers.plist.
            for (Event event : mTimerEvents) {
                if (!event.isSnoozeEvent()) {
                    eventList.add(event);
                }
            }
            TimerParser.savePropertyList(mAppContext, "timers.plist", eventList);

            // Save the active list and index
            mAppSettings.setStringForKey("soundlist", getActiveList());
            mAppSettings.setIntForKey(getActiveList() + "_index", getActiveIndex());

            profiler.stop();
        }, listener);
    }

    /**
     * Merges stock scenes into a saved list in place and returns that same list. Stock scenes
     * absent from it by equals are appended at the end; present ones keep their saved entry but
     * have its first sound swapped for the stock scene's first sound, unless the entry carries the
     * 'market' flag.
     */
    private ArrayList<SoundScene> mergeSoundLists(ArrayList<SoundScene> stockScenes, ArrayList<SoundScene> existingScenes) {

        // Make sure any missing stock scenes are added to the list.
        // Also update sound data in stock scenes.
        for (SoundScene stockScene : stockScenes) {
            if (!existingScenes.contains(stockScene)) {
                Log.d(TAG, "Adding missing sound scene: " + stockScene.getLabel() + " (" + stockScene.getUUID() + ")");
                existingScenes.add(stockScene);
            } else {

                int index = existingScenes.indexOf(stockScene);
                if (index < 0) {
                    continue;
                }

                // Check if this is a stock scene downloaded from market
                SoundScene localScene = existingScenes.get(index);
                boolean marketDownload = localScene.getBoolForKey("market", false);
                if (marketDownload) {
                    Log.i(TAG, "Skipping stock sound merge for an extended version downloaded from market.");
                    continue;
                }

                // Replace the local sound with the stock sound
                List<SoundInfo> stockSounds = stockScene.getAllSounds();
                List<SoundInfo> localSounds = localScene.getAllSounds();

                // If either side has no sounds the entry is left alone and the counts are logged.
                if (stockSounds.size() > 0 && localSounds.size() > 0) {
                    SoundInfo stockSound = stockSounds.get(0);
                    SoundInfo localSound = localSounds.get(0);
                    localScene.removeSound(localSound);
                    localScene.addSound(stockSound);
                } else {
                    Log.e(TAG, "Failed to update stock scenes. Invalid SoundInfo. (stockSounds = " + stockSounds.size() + " localSounds = " + localSounds.size());
                }
            }
        }

        return existingScenes;
    }

    /**
     * Rescans the data directory on every call, so loadSounds scans it once for singles and once
     * for mixes.
     */
    private void loadMissingSounds(ArrayList<SoundScene> scenes, int contentType) {

        // Scan the data directory for scene plists missing from the list.
        Log.d(TAG, "Scanning for missing scenes for content type: " + contentType);

        String path = Utils.getDataDir(mAppContext);
        File dir = new File(path);
        File[] files = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Matches '.plist' anywhere in the name, not only as the extension.
                return pathname.getName().contains(".plist");
            }
        });

        SoundScene missingScene;
        for (int i = 0; files != null && i < files.length; i++) {
            missingScene = SoundParser.parsePropertyList(files[i]);

            if (missingScene != null) {

                // Accepts scene versions up to 2 and only sound or mix content; the remaining
                // checks are validity, import rules, absence from the list by equals and a content
                // type equal to the one requested.
                if (missingScene.getVersion() > 2) {
                    Log.d(TAG, "Skipping scene with unknown version: " + missingScene.getVersion());
                } else if ((missingScene.getContentType() != SoundScene.CONTENT_MIX && missingScene.getContentType() != SoundScene.CONTENT_SOUND)) {
                    Log.d(TAG, "Skipping scene with unknown content type: " + missingScene.getContentType());
                } else if (SoundInfoUtils.isValidScene(mAppContext, missingScene)) {

                    // Import is allowed
                    if (WhiteNoiseShare.validateImport(mAppContext, missingScene)) {
                        if (!scenes.contains(missingScene)) {
                            // Only add the scene if it's the correct content type
                            if (missingScene.getContentType() == contentType) {
                                Log.d(TAG, "Adding missing SoundScene: " + missingScene.getLabel() + " (" + missingScene.getUUID() + ")");
                                scenes.add(missingScene);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the contents of the given list in place, keeping the same list object that
     * getScenesForList hands out; a null list or an empty name does nothing.
     */
    private void loadScenes(String soundlist, ArrayList<SoundScene> scenes, ArrayList<SoundScene> stockScenes) {

        if (scenes == null || soundlist == null || soundlist.length() == 0) {
            return;
        }

        ArrayList<SoundScene> localList = loadScenesFromFile(soundlist);

        // Make sure any missing stock data is added back in.
        if (stockScenes != null) {
            mergeSoundLists(stockScenes, localList);
        }

        scenes.clear();
        scenes.addAll(localList);
    }

    /**
     * Reads sounds/<name>.plist from assets and wraps each parsed SoundInfo in its own scene.
     * Localized title, label and description replace the plist values only when non-empty, and a
     * failure to open or parse yields an empty list.
     */
    private ArrayList<SoundScene> loadScenesFromAssets(String name) {

        String soundFile = name + ".plist";
        List<SoundInfo> parsedScenes = null;
        try {
            InputStream is = mAppContext.getAssets().open("sounds/" + soundFile);
            parsedScenes = SoundParser.parseScenePropertyList(is);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open " + soundFile + " from assets: " + ex.getMessage());
            return new ArrayList<SoundScene>();
        }

        ArrayList<SoundScene> scenes = new ArrayList<SoundScene>();
        for (SoundInfo info : parsedScenes) {

            // Load localized strings
            String localized = SoundInfoUtils.getDisplayTitleForSound(mAppContext, info);
            if (localized.length() > 0) {
                info.setLocalizedTitle(localized);
            }

            localized = SoundInfoUtils.getDisplayLabelForSound(mAppContext, info);
            if (localized.length() > 0) {
                info.setLocalizedLabel(localized);
            }

            localized = SoundInfoUtils.getDisplayDescriptionForSound(mAppContext, info);
            if (localized.length() > 0) {
                info.setLocalizedDescription(localized);
            }

            SoundScene scene = new SoundScene(info);
            scenes.add(scene);
        }

        return scenes;
    }

    /**
     * Tries the plist format first and falls back to the legacy XML parser only when the plist
     * result is null or empty; import filtering runs on whatever was parsed.
     */
    private ArrayList<SoundScene> loadScenesFromFile(String soundlist) {

        ArrayList<SoundScene> scenes = new ArrayList<SoundScene>();

        // Try to load from SoundScene plist format
        Log.d(TAG, "Attempting to load " + soundlist);
        ArrayList<SoundScene> parsedScenes = SoundParser.parseSoundScenesPList(mAppContext, soundlist);

        // Try to load from legacy xml format
        if (parsedScenes == null || parsedScenes.size() == 0) {
            Log.i(TAG, "Load plist " + soundlist + " failed.  Fallback to xml format.");
            parsedScenes = SoundParser.parseSoundScenes(mAppContext, soundlist);
        }

        if (parsedScenes != null) {
            // Filter Invalid Imports
            WhiteNoiseShare.filterImports(mAppContext, parsedScenes);
            scenes.addAll(parsedScenes);
        }

        return scenes;
    }

    /**
     * Searches only mixes and the playlist by SoundInfo equals; a scene appears once for each list
     * it sits in.
     */
    private List<SoundScene> getScenesContainingSound(SoundInfo sound) {
        List<SoundScene> scenes = new ArrayList<SoundScene>();

        if (!isInitialized()) {
            return scenes;
        }

        // Find mixes and playlist scenes that contain a matching sound.
        for (int i = 0; i < mMixScenes.size(); i++) {
            SoundScene mixScene = mMixScenes.get(i);
            if (mixScene.getAllSounds().contains(sound)) {
                scenes.add(mixScene);
            }
        }

        for (int i = 0; i < mPlaylistScenes.size(); i++) {
            SoundScene playScene = mPlaylistScenes.get(i);
            if (playScene.getAllSounds().contains(sound)) {
                scenes.add(playScene);
            }
        }

        return scenes;
    }

    /**
     * Every mix or playlist scene containing the sound drops its cached images and has each
     * matching entry replaced with the given SoundInfo.
     */
    public void refreshScenesContainingSound(SoundInfo sound) {
        List<SoundScene> containingScenes = getScenesContainingSound(sound);

        for (SoundScene scene : containingScenes) {
            SoundInfoUtils.removeCachedImages(mAppContext, scene);
            List<SoundInfo> matches = scene.getSoundsEqualToSound(sound);

            for (int i = 0; i < matches.size(); i++) {
                SoundInfo match = matches.get(i);
                scene.replaceSound(match, sound);
            }
        }

    }

    /**
     * Collects the scenes that SoundInfoUtils.canDeleteOrShare accepts.
     */
    private ArrayList<SoundScene> extractImports(ArrayList<SoundScene> scenes) {
        ArrayList<SoundScene> imports = new ArrayList<SoundScene>();

        for (SoundScene scene : scenes) {
            if (SoundInfoUtils.canDeleteOrShare(mAppContext, scene)) {
                imports.add(scene);
            }
        }

        return imports;
    }

    /**
     * Removes scenes that SoundInfoUtils.isValidScene rejects, raising each one's missing count
     * first. A count of 10 or more drops the scene outright; below that, with checkMissing, it
     * moves into mMissingScenes if not already there. Valid scenes leave mMissingScenes and have
     * their count reset.
     */
    private void filterInvalidScenes(ArrayList<SoundScene> scenes, boolean checkMissing) {

        if (scenes == null) {
            Log.e(TAG, "Failed to filter invalid scenes, list is null.");
            return;
        }

        // Filter out bad sounds from the list
        SoundScene scene;
        Iterator<SoundScene> iterator = scenes.iterator();
        while (iterator.hasNext()) {
            scene = iterator.next();

            if (!SoundInfoUtils.isValidScene(mAppContext, scene)) {
                scene.incrementMissingCount();

                // Example: a scene whose count was 9 becomes 10 here and is discarded instead of
                // being parked as missing.
                if (scene.getMissingCount() >= 10) {
                    // Filter out scene
                    Log.e(TAG, "Removing invalid scene " + scene.getLabel() + " (" + scene.getUUID() + ") with missing count of " + scene.getMissingCount());
                    iterator.remove();
                    continue;
                } else if (checkMissing) {
                    if (!mMissingScenes.contains(scene)) {
                        Log.e(TAG, "Moving invalid scene to missing list: " + scene.getLabel() + " (uid=" + scene.getUUID() + " filename=" + scene.getFilename() + ")");
                        mMissingScenes.add(scene);
                    }
                }
                iterator.remove();

            } else {
                mMissingScenes.remove(scene);
                scene.resetMissingCount();
            }
        }
    }

    /**
     * Removes every entry that shares a case-insensitive id with a later one. The count includes
     * the scene itself, so it must exceed 1; with A, B and A2 where A and A2 share an id, A is
     * removed, and A2 then counts only itself and stays.
     */
    private void removeDuplicateScenes(ArrayList<SoundScene> scenes) {

        SoundScene scene;
        SoundScene otherScene;
        Iterator<SoundScene> iterator = scenes.iterator();
        while (iterator.hasNext()) {

            scene = iterator.next();

            String uuid = scene.getUUID();
            String filename = scene.getFilename();
            int equalCount = 0;

            // Check for any matching ids.
            for (int i = 0; i < scenes.size(); i++) {

                otherScene = scenes.get(i);
                if (uuid.equalsIgnoreCase(otherScene.getUUID())) {
                    equalCount++;
                }

                // More than one means duplicate
                if (equalCount > 1) {
                    Log.e(TAG, "Removing duplicate sound with id: " + uuid + " filename: " + filename);
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Resets all three version flags together.
     */
    public void clearUpgraded() {
        mUpgraded = false;
        mUpgradedMajor = false;
        mNewInstall = false;
    }

    public boolean isUpgraded() {
        return mUpgraded;
    }

    public boolean isUpgradedMajor() {
        return mUpgradedMajor;
    }

    public boolean isNewInstall() {
        return mNewInstall;
    }

    /**
     * Background audio needs the resource permission, the user's 'background_audio' preference,
     * which defaults to off, and no system background restriction.
     */
    public boolean isBGAudioAllowed() {
        final boolean bgPref = mAppSettings.getBooleanForKey("background_audio", false);
        final boolean isRestricted = Utils.isBackgroundRestricted(mAppContext);
        return (mAllowBGAudio && bgPref && !isRestricted);
    }

    public boolean isMixImportingEnabled() {
        return mAllowMixImport;
    }

    public boolean isSingleImportingEnabled() {
        return mAllowSingleImport;
    }

    public boolean isMixExportingEnabled() {
        return mAllowMixExport;
    }

    public boolean isSingleExportingEnabled() {
        return mAllowSingleExport;
    }

    /**
     * Upload stays off unless remote config explicitly sets 'share_disabled' to false, since the
     * lookup defaults to true.
     */
    public boolean isMarketUploadEnabled() {
        RemoteConfigHelper configHelper = RemoteConfigHelper.sharedInstance(mAppContext);
        return !configHelper.boolForKey("share_disabled", true);
    }

    /**
     * Compares the installed version of the package named by Utils.getMarketPackageName against
     * MarketLoginData.MARKET_UPLOAD_VERSION_CODE.
     */
    public boolean isMarketVersionSupportingUploads() {
        String pkgName = Utils.getMarketPackageName();
        return Utils.isInstalledAtLeastVersion(mAppContext, pkgName, MarketLoginData.MARKET_UPLOAD_VERSION_CODE);
    }

    /**
     * Logged in means a non-empty token and a login type that is present and not 'guest' in any
     * letter case.
     */
    public boolean isMarketUserLoggedIn() {

        MarketLoginData lm = MarketLoginData.sharedInstance(mAppContext);
        String type = lm.getString("loginType");
        String token = lm.getString("token");

        if (token != null && token.length() > 0 && type != null && !type.equalsIgnoreCase("guest")) {
            return true;
        }

        return false;
    }

    public boolean isMarketInstalled() {
        return Utils.isMarketInstalled(mAppContext);
    }

    /**
     * The scene must first pass SoundInfoUtils.canUploadScene; then admins may upload it
     * regardless of type, and other users only mixes or sounds they are enabled for.
     */
    public boolean canMarketUserUploadScene(SoundScene scene) {

        if (!SoundInfoUtils.canUploadScene(mAppContext, scene)) {
            return false;
        }

        MarketLoginData lm = MarketLoginData.sharedInstance(mAppContext);
        int contentType = scene.getContentType();

        boolean isAdmin = lm.isMarketAdmin();
        boolean canUploadMixes = lm.isMarketUploadMixEnabled();
        boolean canUploadSounds = lm.isMarketUploadSoundEnabled();

        if (isAdmin) {
            return true;
        }

        if (contentType == SoundScene.CONTENT_MIX && canUploadMixes) {
            return true;
        }

        if (contentType == SoundScene.CONTENT_SOUND && canUploadSounds) {
            return true;
        }

        return false;
    }

    /**
     * Resolves the scene by id among singles, mixes and music so the flag is cleared on the stored
     * instance rather than on the object passed in; returns true only if it was in favorites.
     */
    public boolean removeFavorite(SoundScene scene) {

        if (!isInitialized()) {
            return false;
        }

        if (scene == null) {
            return false;
        }

        SoundScene favoriteScene = findSoundSceneWithId(scene.getUUID());
        if (favoriteScene != null) {
            scene = favoriteScene;
        }

        scene.setFavorite(false);
        List<SoundScene> scenes = getScenesForList(SOUNDLIST_FAVORITES);
        if (scenes.contains(scene)) {
            removeSceneFromList(scene, SOUNDLIST_FAVORITES);
            return true;
        }

        return false;
    }

    /**
     * Same id lookup as removeFavorite; the flag is set even when the scene is already a favorite,
     * and only a new entry returns true and goes through addScene, which saves.
     */
    public boolean addFavorite(SoundScene scene) {

        if (!isInitialized()) {
            return false;
        }

        if (scene == null) {
            return false;
        }

        SoundScene favoriteScene = findSoundSceneWithId(scene.getUUID());
        if (favoriteScene != null) {
            scene = favoriteScene;
        }

        scene.setFavorite(true);
        List<SoundScene> scenes = getScenesForList(SOUNDLIST_FAVORITES);
        if (!scenes.contains(scene)) {
            addScene(scene, SOUNDLIST_FAVORITES);
            return true;
        }
        return false;
    }

    /**
     * Requires both the flag on the stored instance and membership in the favorites list.
     */
    public boolean isFavorite(SoundScene scene) {

        if (!isInitialized()) {
            return false;
        }

        if (scene == null) {
            return false;
        }

        SoundScene favoriteScene = findSoundSceneWithId(scene.getUUID());
        if (favoriteScene != null) {
            scene = favoriteScene;
        }


        List<SoundScene> scenes = getScenesForList(SOUNDLIST_FAVORITES);
        return scene.isFavorite() && scenes.contains(scene);
    }


    /**
     * Linear search by equals; -1 before init, for a null scene or when absent.
     */
    public int findIndexForScene(SoundScene scene, String list) {

        if (!isInitialized()) {
            return -1;
        }

        if (scene == null) {
            return -1;
        }

        int index = -1;

        List<SoundScene> scenes = getScenesForList(list);
        for (int i = 0; i < scenes.size(); i++) {
            SoundScene scene2 = scenes.get(i);
            if (scene.equals(scene2)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isMusicListActive() {
        String list = getActiveList();
        return (list != null && list.equalsIgnoreCase(SOUNDLIST_MUSIC));
    }

    public boolean isMixListActive() {
        String list = getActiveList();
        return (list != null && list.equalsIgnoreCase(SOUNDLIST_MIXES));
    }

    public boolean isPlayListActive() {
        String list = getActiveList();
        return (list != null && list.equalsIgnoreCase(SOUNDLIST_PLAYLIST));
    }

    public boolean isSoundListActive() {
        String list = getActiveList();
        return (list != null && list.equalsIgnoreCase(SOUNDLIST_SINGLES));
    }

    public boolean isFavoriteListActive() {
        String list = getActiveList();
        return (list != null && list.equalsIgnoreCase(SOUNDLIST_FAVORITES));
    }

    /**
     * Reads stored volume, default 100, and balance, default 50, and pushes them through
     * setVolume(int, int).
     */
    public void applyVolume() {
        int volume = mAppSettings.getIntForKey("sound_volume", 100);
        int balance = mAppSettings.getIntForKey("sound_balance", 50);
        setVolume(volume, balance);
    }

    /**
     * The default of 50 maps to 0.0 in setPitch.
     */
    public void applyPitch() {
        int pitch = mAppSettings.getIntForKey("sound_pitch", 50);
        setPitch(pitch);
    }

    /**
     * Loads alarm sounds from alarms/alarms.plist in assets, replacing only the label with a
     * localized one when available; a read failure leaves the alarm list empty.
     */
    private void loadAlarms() {

        List<SoundInfo> alarms;
        try {
            InputStream is = mAppContext.getAssets().open("alarms/alarms.plist");
            alarms = SoundParser.parseScenePropertyList(is);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to open alarms.plist: " + ex.getMessage());
            alarms = new ArrayList<SoundInfo>();
        }

        for (SoundInfo info : alarms) {
            // Load localized strings
            final String localized = SoundInfoUtils.getDisplayLabelForAlarm(mAppContext, info);
            if (localized.length() > 0) {
                info.setLocalizedLabel(localized);
            }
        }

        mAlarmSounds.clear();
        mAlarmSounds.addAll(alarms);
    }

    /**
     * One-time move from the legacy timers.xml: parsed events are written to timers.plist before
     * the XML file is removed.
     */
    private void migrateTimersIfNeeded() {
        File file = mAppContext.getFileStreamPath("timers.xml");

        if (file.exists()) {
            Log.d(TAG, "Migrating timers from timers.xml to timers.plist...");

            ArrayList<Event> timerEvents = TimerParser.parseTimerList(mAppContext, "timers.xml");
            TimerParser.savePropertyList(mAppContext, "timers.plist", timerEvents);

            // Remove the legacy timers file.
            boolean result = Utils.fileRemove(file.getAbsolutePath());
            Log.d(TAG, "Removing legacy timer file result: " + result);
        }
    }

    /**
     * Migration runs first so the plist read below sees converted timers.
     */
    private void loadTimers() {

        migrateTimersIfNeeded();

        ArrayList<Event> timerEvents = TimerParser.loadPropertyList(mAppContext, "timers.plist");
        mTimerEvents.clear();
        mTimerEvents.addAll(timerEvents);
        Log.d(TAG, "Loaded " + mTimerEvents.size() + " from timers.plist");
    }

    /**
     * Schedules one playlist event lasting the active scene's play length, labelled with the next
     * scene or the end-of-playlist text.
     */
    private void scheduleNextPlaylistEvent() {

        if (mScheduler == null) {
            Log.e(TAG, "Attempted to schedule next playlist event after scheduler has been destroyed");
            return;
        }

        if (!mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            Log.d(TAG, "Skipping scheduling nextPlayListEvent, not Playlist category.");
            return;
        }

        SoundScene sound = getActiveScene();
        if (sound == null) {
            Log.d(TAG, "Scheduling playlist event failed to retrieve the active scene.");
            return;
        }

        int index = getActiveIndex();
        int duration = sound.getPlayLength();
        // Lengths under 60 or over 60*60*24 are replaced with 600, so a length of 30 becomes 600.
        if (duration < 60 || duration > 60 * 60 * 24) {
            duration = 600;
        }

        // When a following entry exists its label names the event, the pre-alert is
        // PLAYLIST_FADE_TIME + 1 and the post-alert fade is PLAYLIST_FADE_TIME.
        if (index >= 0 && index + 1 < mPlaylistScenes.size()) {
            SoundScene nextScene = mPlaylistScenes.get(index + 1);
            Event event = new Event(duration, nextScene.getLabel(), EVENT_TAG_PLAYLIST, PLAYLIST_FADE_TIME + 1, PLAYLIST_FADE_TIME);
            mScheduler.addEvent(event);
        } else if (index == mPlaylistScenes.size() - 1) {

            // At the last entry the post-alert fade is kept only when looping, so a non-looping
            // playlist ends without a post-alert fade.
            final boolean loop = mAppSettings.getBooleanForKey("loop_playlist", false);
            int fade = 0;

            if (loop) {
                fade = PLAYLIST_FADE_TIME;
            }

            String msg = mAppContext.getString(R.string.end_of_playlist);
            Event event = new Event(duration, msg, EVENT_TAG_PLAYLIST, PLAYLIST_FADE_TIME + 1, fade);
            mScheduler.addEvent(event);

        } else {
            Log.d(TAG, "Unable to determine the next playlist event.");
        }
    }

    public EventScheduler getEventScheduler() {
        return mScheduler;
    }

    public StatsEngine getStatsEngine() {
        return mStatsEngine;
    }

    /**
     * Clamps the stored index to the active list and persists any correction through
     * setActiveIndex. With 5 scenes a stored 7 becomes 4; a negative index becomes 0; an empty
     * list returns 0 without changing anything.
     */
    public int getActiveIndex() {

        int index = 0;
        List<SoundScene> scenes = getScenesForList(mActiveList);

        if (scenes.size() == 0) {
            return 0;
        } else if (mActiveIndex >= 0) {
            index = mActiveIndex;
        }

        if (index >= scenes.size()) {
            index = scenes.size() - 1;
        }

        if (index != mActiveIndex) {
            Log.d(TAG, "adjusting index to " + index);
            setActiveIndex(index);
        }

        return mActiveIndex;
    }

    public int getDefaultAlarm() {
        return mDefaultAlarm;
    }

    /**
     * Null for an empty list; otherwise the scene at the clamped active index.
     */
    public SoundScene getActiveScene() {
        List<SoundScene> scenes = getScenesForList(mActiveList);

        int index;
        SoundScene scene = null;

        if (scenes.size() == 0) {
            return null;
        }

        index = getActiveIndex();

        if (index < scenes.size() && index >= 0) {
            scene = scenes.get(index);
        }

        return scene;
    }

    /**
     * Uses the raw stored index of the given list without clamping, so an out-of-range stored
     * index gives null.
     */
    public SoundScene getActiveSceneForList(String list) {

        List<SoundScene> scenes = getScenesForList(list);

        int index;
        SoundScene scene = null;

        if (scenes.size() == 0) {
            return null;
        }

        index = getActiveIndexForList(list);

        if (index < scenes.size() && index >= 0) {
            scene = scenes.get(index);
        }

        return scene;
    }


    public List<SoundInfo> getAlarms() {
        return mAlarmSounds;
    }

    public List<SoundScene> getStockScenes() {
        return mStockScenes;
    }

    /**
     * Maps an old sound to its replacement through the upgrade map. If the new id exists locally
     * as a single-sound scene its first sound is returned; if it is absent, a copy of the old
     * sound carrying the new id with the old label and title is returned; a mix with that id, or
     * no mapping, gives null.
     */
    public SoundInfo getUpgradedSound(SoundInfo sound) {

        if (mSoundUpgradeMap == null) {
            return null;
        }

        String sourceUUID = sound.getUUID();
        if (!mSoundUpgradeMap.containsKey(sourceUUID)) {
            return null;
        }

        String newUUID = mSoundUpgradeMap.get(sourceUUID);
        SoundScene upgradedScene = findSoundSceneWithId(newUUID);

        // Upgraded sound unavailable locally, build placeholder with new id
        if (upgradedScene == null) {
            SoundInfo placeholderSound = new SoundInfo(sound);
            placeholderSound.getDictionary().put("uid", newUUID);
            placeholderSound.getDictionary().put("label", sound.getLabel());
            placeholderSound.getDictionary().put("title", sound.getTitle());
            return placeholderSound;
        }

        // Upgrade sound is available locally
        if (upgradedScene.getContentType() == SoundScene.CONTENT_SOUND) {
            return upgradedScene.getSound(0);
        }

        return null;
    }

    /**
     * Reverse of getUpgradedSound, except that an unavailable old sound is represented by a fresh
     * SoundInfo holding only the old id, label and title.
     */
    public SoundInfo getDowngradedSound(SoundInfo sound) {

        if (mSoundDowngradeMap == null) {
            return null;
        }

        String currentUUID = sound.getUUID();
        if (!mSoundDowngradeMap.containsKey(currentUUID)) {
            return null;
        }

        String oldUUID = mSoundDowngradeMap.get(currentUUID);
        SoundScene downgradedScene = findSoundSceneWithId(oldUUID);

        // Downgraded sound unavailable locally, build placeholder with old id
        if (downgradedScene == null) {
            SoundInfo placeholderSound = new SoundInfo();
            placeholderSound.getDictionary().put("uid", oldUUID);
            placeholderSound.getDictionary().put("label", sound.getLabel());
            placeholderSound.getDictionary().put("title", sound.getTitle());
            return placeholderSound;
        }

        if (downgradedScene.getContentType() == SoundScene.CONTENT_SOUND) {
            return downgradedScene.getSound(0);
        }

        return null;
    }

    /**
     * Reads an array of dictionaries with 'old' and 'new' ids; non-dictionary items and entries
     * lacking either id are skipped, and a later entry for the same id overwrites an earlier one.
     * On failure the maps keep whatever was read and the counts are still logged.
     */
    private void buildUpgradeMap() {

        mSoundUpgradeMap = new HashMap<String, String>();
        mSoundDowngradeMap = new HashMap<String, String>();

        try {
            InputStream is = mAppContext.getAssets().open("sounds/upgrades.plist");
            if (is == null) {
                return;
            }

            NSObject dict = PropertyListParser.parse(is);
            is.close();

            if (dict == null) {
                return;
            }

            if (dict instanceof NSArray) {
                NSArray array = (NSArray) dict;
                for (NSObject item : array.getArray()) {

                    if (item instanceof NSDictionary == false) {
                        continue;
                    }

                    NSDictionary upgrade = (NSDictionary) item;
                    String oldId = DictionaryObject.getStringForKey(upgrade, "old");
                    String newId = DictionaryObject.getStringForKey(upgrade, "new");

                    if (oldId == null || newId == null || oldId.length() == 0 || newId.length() == 0) {
                        continue;
                    }

                    mSoundDowngradeMap.put(newId, oldId);
                    mSoundUpgradeMap.put(oldId, newId);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to read upgrades.plist: " + ex.getMessage());
        }

        Log.d(TAG, String.format(Locale.US, "Loaded %d downgrade ids and %d upgrade ids", mSoundDowngradeMap.size(), mSoundUpgradeMap.size()));
    }

    /**
     * Replaces, in place, each sound of the scene that has an upgraded counterpart.
     */
    private void upgradeSceneIfNeeded(SoundScene scene) {

        SoundInfo replacement;
        for (int i = 0; i < scene.getSoundCount(); i++) {
            SoundInfo info = scene.getSound(i);

            replacement = getUpgradedSound(info);

            if (replacement != null) {
                Log.d(TAG, "Upgrading sound from: " + info.getUUID() + " to: " + replacement.getUUID());
                scene.replaceSound(info, replacement);
            }
        }
    }

    /**
     * Compares the installed versionCode with the stored 'lastversion': 0 means a new install, a
     * higher code an upgrade, and an equal or lower code does nothing. An upgrade is major when
     * the stored version name is empty or its first character differs, so '3.9' to '4.0' is major
     * and '4.1' to '4.2' is minor. Exceptions are logged and leave the flags as set so far.
     */
    private void checkUpgrade(AppSettings settings) {

        try {
            String versionName = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
            int versionCode = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;

            int lastVersion = settings.getIntForKey("lastversion", 0);
            String lastVersionName = settings.getStringForKey("lastversionname", "");

            // Check if we need to upgrade
            if (lastVersion == 0) {
                Log.i(TAG, "New installation of version " + versionCode + " (" + versionName + ")");
                mNewInstall = true;
            } else if (versionCode > lastVersion) {
                mUpgraded = true;

                if (lastVersionName.length() == 0 || lastVersionName.charAt(0) != versionName.charAt(0)) {
                    Log.i(TAG, "Performing MAJOR upgrade from version " + lastVersion + " (" + lastVersionName + ") to version " + versionCode + " (" + versionName + ")");
                    mUpgradedMajor = true;
                } else {
                    Log.i(TAG, "Performing minor upgrade from version " + lastVersion + " (" + lastVersionName + ") to version " + versionCode + " (" + versionName + ")");
                }
            }

            // The new version is recorded before performUpgrade runs.
            if (mNewInstall || mUpgraded) {
                mAppSettings.setIntForKey("lastversion", versionCode);
                mAppSettings.setStringForKey("lastversionname", versionName);

                performUpgrade();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to check version information: " + ex.getMessage());
        }
    }

    /**
     * Runs on a new install or an upgrade, during init, so the saves triggered by addEvent below
     * do not write yet.
     */
    private void performUpgrade() {

        // Import default mixes
        if (mMixScenes.size() == 0) {

            // Bundled default mixes are imported only when the user has none.
            try {
                InputStream is = mAppContext.getAssets().open("sounds/mixes.plist");
                ArrayList<SoundScene> mixes = SoundParser.parseSceneArrayPropertyList(is);
                mMixScenes.addAll(mixes);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse default mixes: " + ex.getMessage());
            }
        }

        // Mix and playlist sounds are upgraded only for a major upgrade of the pro version.
        if (mUpgradedMajor && Utils.isProVersion(mAppContext)) {

            // Upgrade old sounds inside of any mixes or play lists.
            List<SoundScene> scenes = getScenesForList(SOUNDLIST_MIXES);
            for (SoundScene scene : scenes) {
                upgradeSceneIfNeeded(scene);
            }

            scenes = getScenesForList(SOUNDLIST_PLAYLIST);
            for (SoundScene scene : scenes) {
                upgradeSceneIfNeeded(scene);
            }
        }

        // getTimerEvents returns a copy, so the addEvent calls below do not alter this list; with
        // no timers at all, three defaults are added.
        List<Event> timerEvents = getTimerEvents();
        if (timerEvents.size() <= 0) {

            // Import default timers
            Event event = new Event(45 * 60, mAppContext.getString(R.string.event_sound_alarm), EVENT_TAG_TIMER, 60, 3600);
            // Countdown alarm with 45*60 as first argument, fade and pre-alert of 60, a 3600
            // post-alert and alarm index 0.
            NSDictionary dict = event.getEventExtras();
            dict.put(WhiteNoiseEngine.EVENT_KEY_ACTION, WhiteNoiseEngine.EVENT_ACTION_ALARM);
            dict.put(WhiteNoiseEngine.EVENT_KEY_FADE, 60);
            dict.put(WhiteNoiseEngine.EVENT_KEY_ALARM_INDEX, 0);
            dict.put(WhiteNoiseEngine.EVENT_KEY_ALARM_TYPE, WhiteNoiseEngine.EVENT_ALARM_TYPE_ALARM);
            addEvent(event);

            // Countdown stop timer with 8*60*60 as first argument, fade 60 and no post-alert.
            event = new Event(8 * 60 * 60, mAppContext.getString(R.string.event_sound_stops), EVENT_TAG_TIMER, 60, 0);
            dict = event.getEventExtras();
            dict.put(WhiteNoiseEngine.EVENT_KEY_ACTION, WhiteNoiseEngine.EVENT_ACTION_STOP);
            dict.put(WhiteNoiseEngine.EVENT_KEY_FADE, 60);
            addEvent(event);

            // Clock alarm at 8:00 through the hour-and-minute constructor, with the same fade and
            // alert values as the first default.
            event = new Event(8, 0, mAppContext.getString(R.string.event_sound_alarm), EVENT_TAG_TIMER, 60, 3600);
            dict = event.getEventExtras();
            dict.put(WhiteNoiseEngine.EVENT_KEY_ACTION, WhiteNoiseEngine.EVENT_ACTION_ALARM);
            dict.put(WhiteNoiseEngine.EVENT_KEY_FADE, 60);
            dict.put(WhiteNoiseEngine.EVENT_KEY_ALARM_INDEX, 0);
            dict.put(WhiteNoiseEngine.EVENT_KEY_ALARM_TYPE, WhiteNoiseEngine.EVENT_ALARM_TYPE_ALARM);
            addEvent(event);

        } else {

            // Remove stored description overrides from timer and playlist events
            for (Event event : timerEvents) {
                // Events with any other tag keep their overrides.
                if (event.getTag() == EVENT_TAG_TIMER || event.getTag() == EVENT_TAG_PLAYLIST) {
                    Log.d(TAG, "Removing description override from event.");
                    event.setDescriptionOverride(null);
                }
            }
        }

        // Enable background audio for the free version if this upgrade hasn't happened before.
        boolean prefAlreadyUpgraded = mAppSettings.getBooleanForKey("background_audio_upgraded", false);
        // The 'background_audio_upgraded' marker makes this a one-time switch, so a user who later
        // turns background audio off is not overridden by the next upgrade.
        if (Utils.isFreeVersion(mAppContext) && !prefAlreadyUpgraded) {
            mAppSettings.setBooleanForKey("background_audio_upgraded", true);
            mAppSettings.setBooleanForKey("background_audio", true);
        }

        // Remove cache data
        Utils.fileRemove(Utils.getCacheDir(mAppContext));
    }

    /**
     * Returns 0 when stats are disabled.
     */
    public long getPlayTime() {

        if (!mUseStats) {
            return 0;
        }

        return mStatsEngine.getPlayTimeSeconds();
    }

    public void setUseStats(boolean useStats) {
        mUseStats = useStats;
    }

    /**
     * Reports the target fade factor rather than the current one, and 1.0 after destroy.
     */
    public float getFadeFactor() {
        return (mAudioEngine != null) ? mAudioEngine.getTargetFadeFactor() : 1.0f;
    }

    public float getMaxFadeFactor() {
        return (mAudioEngine != null) ? mAudioEngine.getMaxFadeFactor() : 1.0f;
    }

    /**
     * If the active index no longer points at mActiveScene, the index moves to wherever that scene
     * now sits: with the active scene at 2, an insert at 0 shifts it to 3 and the index follows.
     * If the scene is gone the index stays.
     */
    private void adjustActiveIndex() {

        if (mActiveScene != null) {
            SoundScene scene = getSoundSceneAtIndex(getActiveIndex());
            if (scene == null || !mActiveScene.equals(scene)) {
                int index = findIndexForScene(mActiveScene, getActiveList());
                if (index >= 0) {
                    Log.d(TAG, "Adjusting active index for " + mActiveScene.getLabel() + " to " + index);
                    setActiveIndex(index);
                }
            }
        }
    }

    public void markScenesChanged() {
        mScenesChanged = true;
    }

    public boolean haveScenesChanged() {
        boolean changed = mScenesChanged;
        mScenesChanged = false;
        return changed;
    }

    public SoundScene getPlayingScene() {
        return mPlayingScene;
    }

    /**
     * Only when the given scene equals mPlayingScene are volume, position, speed, pitch, radius
     * and mode copied onto matching sounds of the playing scene, after which the audio engine
     * re-applies them to the live streams.
     */
    public void updateActiveScene(SoundScene activeScene) {

        if (mPlayingScene != null && mPlayingScene.equals(activeScene)) {

            // Scene array for playing scene
            List<SoundInfo> sounds = mPlayingScene.getAllSounds();
            List<SoundInfo> updatedSounds = activeScene.getAllSounds();

            // Update sound volume and pan in playing sound scene
            for (SoundInfo info : updatedSounds) {
                for (SoundInfo playingSound : sounds) {
                    if (info.equals(playingSound)) {
                        playingSound.setVolume(info.getVolume());
                        playingSound.setXPos(info.getXPos());
                        playingSound.setYPos(info.getYPos());
                        playingSound.setZPos(info.getZPos());
                        playingSound.setSpeed(info.getSpeed());
                        playingSound.setPitch(info.getPitch());
                        playingSound.setRadius(info.getRadius());
                        playingSound.setMode(info.getMode());
                        break;
                    }
                }
            }

            // Apply any updated information to running audio streams.
            if (mAudioEngine != null) {
                mAudioEngine.applySoundSettings(mPlayingScene);
            }
        }
    }

    /**
     * Counts single scenes whose first sound is a recording the user can edit.
     */
    public int getRecordingCount() {

        int count = 0;
        SoundInfo soundInfo;
        List<SoundScene> sounds = getScenesForList(SOUNDLIST_SINGLES);

        for (int i = 0; i < sounds.size(); i++) {

            // Validate this is a scene that can be edited
            SoundScene scene = sounds.get(i);
            soundInfo = scene.getAllSounds().get(0);

            if (!SoundInfoUtils.isRecording(mAppContext, soundInfo)) {
                continue;
            }

            if (SoundInfoUtils.canEdit(mAppContext, soundInfo)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts single scenes that may be deleted or shared and whose first sound is not a recording.
     */
    public int getImportCount() {

        int count = 0;
        SoundInfo soundInfo;
        List<SoundScene> sounds = getScenesForList(SOUNDLIST_SINGLES);

        for (int i = 0; i < sounds.size(); i++) {

            // Count imported scenes that are not recordings
            SoundScene scene = sounds.get(i);
            soundInfo = scene.getAllSounds().get(0);

            if (!SoundInfoUtils.canDeleteOrShare(mAppContext, scene)) {
                continue;
            }

            if (SoundInfoUtils.isRecording(mAppContext, soundInfo)) {
                continue;
            }

            count++;
        }

        return count;
    }

    /**
     * First triggered alarm-action event among the scheduler's timer events, or null.
     */
    public Event getActiveAlarmEvent() {
        Event result = null;

        if (!isInitialized()) {
            return result;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i = 0; i < events.size(); i++) {

            Event event = events.get(i);
            NSDictionary dict = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, 0);

            if (action == EVENT_ACTION_ALARM && event.hasTriggered()) {
                result = event;
                break;
            }
        }

        return result;
    }

    /**
     * Any timer-tagged event in the scheduler counts, triggered or not.
     */
    public boolean hasScheduledTimerEvents() {

        if (mScheduler == null) {
            return false;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        return events.size() > 0;
    }

    /**
     * True when a stop or exit timer is still pending.
     */
    public boolean hasScheduledSoundTimerEvents() {

        if (mScheduler == null) {
            return false;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i = 0; i < events.size(); i++) {

            Event timer = events.get(i);
            NSDictionary dict = timer.getEventExtras();
            int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, 0);

            if ((action == EVENT_ACTION_EXIT || action == EVENT_ACTION_STOP) && !timer.hasTriggered()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an alarm or sound timer is still pending; mix and playlist timers are not counted.
     */
    public boolean hasScheduledAlarmTimerEvents() {

        if (mScheduler == null) {
            return false;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i = 0; i < events.size(); i++) {

            Event timer = events.get(i);
            NSDictionary dict = timer.getEventExtras();
            int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, 0);

            if ((action == EVENT_ACTION_ALARM || action == EVENT_ACTION_SOUND) && !timer.hasTriggered()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEffectPlaying(int channel) {
        return mAudioEngine != null && mAudioEngine.isEffectPlaying(channel);
    }

    public boolean isPlaying() {
        return mAudioEngine != null && mAudioEngine.isPlaying();
    }

    public boolean isMusicPlaying() {
        return (mAudioEngine != null && mAudioEngine.isMusicPlaying());
    }

    public boolean isMusicAvailable() {
        return (mAudioEngine != null && mAudioEngine.isMusicAvailable());
    }

    /**
     * Alarm playback counts whether it runs as a scene or as music.
     */
    public boolean isAlarmPlaying() {
        return (isPlaying() || isMusicPlaying()) && mAlarmActive;
    }

    /**
     * Steps the active index forward with wrap-around, so with 5 scenes index 4 goes to 0;
     * playback is not restarted.
     */
    public void nextSound() {

        if (!isInitialized()) {
            return;
        }

        int index = getActiveIndex();
        List<SoundScene> scenes = getScenesForList(mActiveList);

        index++;

        if (index >= scenes.size()) {
            index = 0;
        }

        if (index < 0) {
            index = scenes.size() - 1;
        }

        setActiveIndex(index);
    }

    /**
     * Wraps backward, so index 0 goes to the last entry.
     */
    public void previousSound() {

        if (!isInitialized()) {
            return;
        }

        int index = getActiveIndex();
        List<SoundScene> scenes = getScenesForList(mActiveList);

        index--;

        if (index >= scenes.size()) {
            index = 0;
        }

        if (index < 0) {
            index = scenes.size() - 1;
        }

        setActiveIndex(index);
    }

    /**
     * Same arithmetic as nextSound without changing any state.
     */
    public int getNextIndex() {

        if (!isInitialized()) {
            return 0;
        }

        int index = getActiveIndex();
        List<SoundScene> scenes = getScenesForList(mActiveList);
        index++;

        if (index >= scenes.size()) {
            index = 0;
        }

        if (index < 0) {
            index = scenes.size() - 1;
        }

        return index;
    }

    public int getPreviousIndex() {

        if (!isInitialized()) {
            return 0;
        }

        int index = getActiveIndex();
        List<SoundScene> scenes = getScenesForList(mActiveList);
        index--;

        if (index >= scenes.size()) {
            index = 0;
        }

        if (index < 0) {
            index = scenes.size() - 1;
        }

        return index;
    }

    /**
     * Short description of the next active scheduled event in the device's 12 or 24 hour form;
     * empty when there is none.
     */
    public String getNextEventStatusMessage() {
        String msg = "";

        if (mScheduler == null) {
            return msg;
        }

        Event nextEvent = mScheduler.getNextEventWithActive(true);

        if (nextEvent != null) {
            msg = nextEvent.getShortDescription(Utils.is24HourTime(mAppContext));
        }

        return msg;
    }

    /**
     * Clamps into the active list, persists under '<list>_index' and refreshes mActiveScene. For
     * an empty list the clamp ends at -1, so the stored index becomes -1 and mActiveScene null.
     */
    public void setActiveIndex(int index) {

        List<SoundScene> scenes = getScenesForList(mActiveList);

        if (index < 0) {
            index = 0;
        }

        if (index >= scenes.size()) {
            index = scenes.size() - 1;
        }

        mActiveIndex = index;
        mAppSettings.setIntForKey(mActiveList + "_index", mActiveIndex);
        mActiveScene = getActiveScene();
    }

    /**
     * The outgoing list's index is saved before mActiveList changes, so each list keeps its own
     * position. The incoming list's stored index, with singles defaulting to mDefaultSound, is
     * clamped and applied, 'soundlist' is saved, and CATEGORY_CHANGE goes out only when the name
     * differs ignoring case.
     */
    public void setActiveList(String listname) {

        // Save the old category values
        mAppSettings.setIntForKey(mActiveList + "_index", mActiveIndex);

        boolean changed = !listname.equalsIgnoreCase(mActiveList);
        mActiveList = listname;

        int defaultIndex = 0;
        if (listname.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            defaultIndex = mDefaultSound;
        }

        int index = mAppSettings.getIntForKey(mActiveList + "_index", defaultIndex);
        List<SoundScene> scenes = getScenesForList(mActiveList);
        if (index < 0) {
            index = 0;
        }

        if (index >= scenes.size()) {
            index = scenes.size() - 1;
        }

        setActiveIndex(index);

        // Save the new active category
        mAppSettings.setStringForKey("soundlist", mActiveList);

        if (changed) {
            notifyApp(CATEGORY_CHANGE, null);
        }
    }

    public String getActiveList() {
        return mActiveList;
    }

    /**
     * Raw stored index for any list, unclamped; singles default to mDefaultSound and other lists
     * to 0.
     */
    public int getActiveIndexForList(String list) {

        int defaultIndex = 0;
        if (list.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            defaultIndex = mDefaultSound;
        }

        return mAppSettings.getIntForKey(list + "_index", defaultIndex);
    }

    /**
     * Unlike setActiveIndex this wraps: -1 becomes the last index and anything past the end
     * becomes 0. The value is stored for the list either way and applied live only if that list is
     * active.
     */
    public void setActiveIndexForList(int index, String list) {

        if (index < 0) {
            index = getScenesForList(list).size() - 1;
        } else if (index >= getScenesForList(list).size()) {
            index = 0;
        }

        if (mActiveList.equalsIgnoreCase(list)) {
            setActiveIndex(index);
        }

        mAppSettings.setIntForKey(list + "_index", index);
    }

    public void setDefaultSound(int index) {
        mDefaultSound = index;
    }

    public void setDefaultAlarm(int index) {
        mDefaultAlarm = index;
    }

    public void setAutoManageRinger(boolean enabled) {
        mAutoManageRinger = enabled;
    }

    /**
     * Needs Do Not Disturb access. From API 23 it remembers the current interruption filter in
     * 'prev_note_filter' and switches to priority-only. Older versions change the ringer mode
     * instead, reading the music stream volume first and writing it back afterwards so silencing
     * leaves media volume as it was.
     */
    public void silenceRingerIfNeeded() {

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            int newFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
            int defFilter = notificationManager.getCurrentInterruptionFilter();
            mAppSettings.setIntForKey("prev_note_filter", defFilter);

            notificationManager.setInterruptionFilter(newFilter);
            Log.d(TAG, "Enabled do not disturb with priority filter. Previous Filter: " + defFilter);
        } else {

            AudioManager manager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                return;
            }

            boolean hasPhone = Utils.canMakePhoneCalls(mAppContext);

            int streamVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (hasPhone) {

                int ringerMode = manager.getRingerMode();

                // Save the users old ringer mode
                if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                    // A silent ringer is recorded as a flag instead of a mode, so restoring leaves
                    // it untouched.
                    mAppSettings.setIntForKey("prev_ringer_mode", ringerMode);
                    mAppSettings.setBooleanForKey("prev_ringer_silent", false);
                } else {
                    mAppSettings.setBooleanForKey("prev_ringer_silent", true);
                }

                // Silence ringer
                Log.d(TAG, "Silencing ringer");
                manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {

                Log.d(TAG, "Silencing stream volumes");
                // Devices that cannot make calls also get notification and ring volumes zeroed,
                // with those volumes and the mode saved for restoring.
                int noteVolume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int ringVolume = manager.getStreamVolume(AudioManager.STREAM_RING);
                int ringerMode = manager.getRingerMode();

                mAppSettings.setIntForKey("prev_note_volume", noteVolume);
                mAppSettings.setIntForKey("prev_ring_volume", ringVolume);
                mAppSettings.setIntForKey("prev_ringer_mode", ringerMode);

                manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                manager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            }

            // Restore the original music stream volume
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        }
    }

    /**
     * Reverses silenceRingerIfNeeded with the saved values; when nothing was saved the defaults
     * are the all-interruptions filter, normal ringer mode and each stream's maximum volume.
     */
    public void restoreRingerIfNeeded() {

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            int defNoteFilter = mAppSettings.getIntForKey("prev_note_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
            notificationManager.setInterruptionFilter(defNoteFilter);
            Log.d(TAG, "Disabled do not disturb with previous filter: " + defNoteFilter);
        } else {

            AudioManager manager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                return;
            }

            final boolean hasPhone = Utils.canMakePhoneCalls(mAppContext);

            if (hasPhone) {
                boolean prevRingSilent = mAppSettings.getBooleanForKey("prev_ringer_silent", false);

                // Restore saved ringer mode
                if (!prevRingSilent) {
                    int prevRingMode = mAppSettings.getIntForKey("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
                    Log.d(TAG, "Restoring ringer");
                    manager.setRingerMode(prevRingMode);
                }
            } else {

                Log.d(TAG, "Restoring stream volumes");
                final int MAX_NOTE_VOLUME = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                final int MAX_RING_VOLUME = manager.getStreamMaxVolume(AudioManager.STREAM_RING);

                int prevNoteVolume = mAppSettings.getIntForKey("prev_note_volume", MAX_NOTE_VOLUME);
                int prevRingVolume = mAppSettings.getIntForKey("prev_ring_volume", MAX_RING_VOLUME);
                int prevRingMode = mAppSettings.getIntForKey("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);

                manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prevNoteVolume, 0);
                manager.setStreamVolume(AudioManager.STREAM_RING, prevRingVolume, 0);
                manager.setRingerMode(prevRingMode);
            }
        }
    }

    public void setDecodeCaching(boolean enabled) {

        if (mAudioEngine != null) {
            mAudioEngine.setDecodeCaching(enabled);
        }
    }

    public void setMonoPlayback(boolean enabled) {
        if (mAudioEngine != null) {
            mAudioEngine.setMonoPlayback(enabled);
        }
    }

    public boolean isMonoPlayback() {
        return (mAudioEngine != null) && (mAudioEngine.isMonoPlayback());
    }

    public void setUseAnimations(boolean useAnimations) {
        if (mAudioEngine != null) {
            mAudioEngine.setUseAnimations(useAnimations);
        }
    }

    public void setAlwaysStopOnInterruption(boolean allow) {
        mAlwaysStopOnInterruption = allow;
    }

    public boolean shouldStopOnInterruption() {
        return mAlwaysStopOnInterruption;
    }

    /**
     * A direct float volume is applied only on the native engine; otherwise it is just logged.
     */
    public void setVolume(float volume) {
        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                mAudioEngine.setVolume(volume);
            } else {
                Log.d(TAG, "Method setVolume(float) is only supported with native engine.");
            }
        }
    }

    /**
     * Percent to fraction, so 75 becomes 0.75.
     */
    public void setVolume(int volume) {
        float volumeF = (volume / 100f);
        setVolume(volumeF);
    }

    /**
     * On the native engine volume 0 to 100 becomes 0.0 to 1.0 and balance 0 to 100 becomes -1.0 to
     * 1.0, so 50 is centred and 75 gives 0.5. Other engines get left and right levels from
     * AudioThread.calculateVolumeLevels.
     */
    public void setVolume(int newVol, int newBal) {

        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                float volumeF = (newVol / 100f);
                mAudioEngine.setVolume(volumeF);

                float balanceF = (((newBal - 50) / 100f) * 2f);
                mAudioEngine.setBalance(balanceF);
            } else {
                float[] volumes = AudioThread.calculateVolumeLevels(newVol, newBal);
                mAudioEngine.setStereoVolume(volumes[0], volumes[1]);
            }
        }
    }

    public void setBalance(int balance) {

        if (mAudioEngine != null && mAudioEngine.shouldUseNativeEngine()) {
            float balanceF = (((balance - 50) / 100f) * 2f);
            mAudioEngine.setBalance(balanceF);
        }
    }

    /**
     * Same 0 to 100 mapping as balance: 50 gives 0.0 and 25 gives -0.5.
     */
    public void setPitch(int pitch) {

        if (mAudioEngine != null) {
            final float pitchF = (((pitch - 50) / 100f) * 2f);
            mAudioEngine.setPitch(pitchF);
        }
    }

    public void stopEffects() {
        if (mAudioEngine != null) {
            mAudioEngine.stopEffects();
        }
    }

    /**
     * Forwards destination, start, factor and active flag to setTargetFadeFactor in that order;
     * the cross-fade thread passes its time interval as the factor.
     */
    public void setTargetVolume(float dest, float start, float factor, boolean active) {

        if (mAudioEngine != null) {
            mAudioEngine.setTargetFadeFactor(dest, start, factor, active);
        }
    }

    public void setFadeFactor(float factor) {
        if (mAudioEngine != null) {
            mAudioEngine.setFadeFactor(factor);
        }
    }

    /**
     * Target fade is timeLeft/duration capped at the current max fade factor, so 15 left of 30
     * gives 0.5; a duration of 0 or less targets 1.0 before the cap. The animation timer is
     * started if it is not already animating.
     */
    public void setFadeFactorWithTimeLeft(int timeLeft, int duration) {

        if (mAudioEngine == null) {
            return;
        }

        float fade = 1.0f;
        if (duration > 0) {
            fade = timeLeft / (float) duration;
        }

        if (fade > mAudioEngine.getMaxFadeFactor()) {
            fade = mAudioEngine.getMaxFadeFactor();
        }

        mAudioEngine.setTargetFadeFactor(fade, mAudioEngine.getFadeFactor(), 0.5f, false);
        if (!mAudioEngine.isAnimating()) {
            mAudioEngine.startAnimationTimer();
        }
    }

    /**
     * Lifts both the cap and the current fade factor to 1.0.
     */
    public void resetFadeFactor() {

        if (mAudioEngine == null) {
            return;
        }

        mAudioEngine.setMaxFadeFactor(1.0f);
        mAudioEngine.setFadeFactor(1.0f);

        if (!isPlaying() || !mAudioEngine.shouldUseAnimations()) {
            mAudioEngine.stopAnimationTimer();
        }
    }

    public void setSoundFilter(String filter) {
        mSoundFilter = filter;
        SoundInfoUtils.SOUND_FILTER = mSoundFilter;
    }

    /**
     * Values below 1 are raised to 1 before being passed to the audio engine.
     */
    public void setMaxSoundsPerMix(int maxSounds) {

        mMaxSoundsPerMix = maxSounds;
        if (mMaxSoundsPerMix < 1) {
            mMaxSoundsPerMix = 1;
        }

        if (mAudioEngine != null) {
            mAudioEngine.setMaxSounds(mMaxSoundsPerMix);
        }
    }

    public void setMaxImports(int maxImports) {
        mMaxImports = maxImports;
    }

    public void setMaxRecordings(int maxRecordings) {
        mMaxRecordings = maxRecordings;
    }

    public void setMaxMixes(int maxMixes) {
        mMaxMixes = maxMixes;
    }

    public void setMaxPlaylistItems(int maxItems) {
        mMaxPlaylistItems = maxItems;
    }

    public void setAllowBGAudio(boolean allow) {
        mAllowBGAudio = allow;
    }

    public void setAllowMixImporting(boolean allow) {
        mAllowMixImport = allow;
    }

    public void setAllowMixExporting(boolean allow) {
        mAllowMixExport = allow;
    }

    public void setAllowSingleImporting(boolean allow) {
        mAllowSingleImport = allow;
    }

    public void setAllowSingleExporting(boolean allow) {
        mAllowSingleExport = allow;
    }

    /**
     * Returns the engine's own list for a name, so callers mutate engine state directly. Names
     * match case-sensitively through the switch, an unknown name yields a new unconnected empty
     * list, and a null name throws NullPointerException.
     */
    public ArrayList<SoundScene> getMutableScenesForList(String list) {

        ArrayList<SoundScene> scenes = new ArrayList<SoundScene>();

        switch (list) {
            case SOUNDLIST_SINGLES:
                scenes = mSingleScenes;
                break;
            case SOUNDLIST_MIXES:
                scenes = mMixScenes;
                break;
            case SOUNDLIST_MUSIC:
                scenes = mMusicScenes;
                break;
            case SOUNDLIST_FAVORITES:
                scenes = mFavoriteScenes;
                break;
            case SOUNDLIST_PLAYLIST:
                scenes = mPlaylistScenes;
                break;
        }

        return scenes;
    }

    /**
     * Same lookup as getMutableScenesForList with a List return type; the returned list is still
     * the live one.
     */
    public List<SoundScene> getScenesForList(String list) {

        ArrayList<SoundScene> scenes = new ArrayList<SoundScene>();

        switch (list) {
            case SOUNDLIST_SINGLES:
                scenes = mSingleScenes;
                break;
            case SOUNDLIST_MIXES:
                scenes = mMixScenes;
                break;
            case SOUNDLIST_MUSIC:
                scenes = mMusicScenes;
                break;
            case SOUNDLIST_FAVORITES:
                scenes = mFavoriteScenes;
                break;
            case SOUNDLIST_PLAYLIST:
                scenes = mPlaylistScenes;
                break;
        }

        return scenes;
    }

    /**
     * Collects favorite-flagged singles, then mixes, each once by equals, into a fresh list
     * object.
     */
    private void buildFavoritesList() {

        mFavoriteScenes = new ArrayList<SoundScene>();

        SoundScene scene;
        for (int i = 0; i < mSingleScenes.size(); i++) {
            scene = mSingleScenes.get(i);

            if (scene.isFavorite()) {
                if (!mFavoriteScenes.contains(scene)) {
                    mFavoriteScenes.add(scene);
                }
            }
        }

        for (int i = 0; i < mMixScenes.size(); i++) {
            scene = mMixScenes.get(i);

            if (scene.isFavorite()) {
                if (!mFavoriteScenes.contains(scene)) {
                    mFavoriteScenes.add(scene);
                }
            }
        }
    }

    /**
     * Appends to mixes, singles, favorites or playlist, matched ignoring case; any other name,
     * music included, adds nothing and only logs. Either way the change flag is set, the index
     * realigned and a save queued.
     */
    public void addScene(SoundScene scene, String list) {

        if (!isInitialized()) {
            return;
        }

        boolean success = false;
        if (list.equalsIgnoreCase(SOUNDLIST_MIXES)) {
            success = mMixScenes.add(scene);
        } else if (list.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            success = mSingleScenes.add(scene);
        } else if (list.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
            success = mFavoriteScenes.add(scene);
        } else if (list.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            success = mPlaylistScenes.add(scene);
        }

        if (!success) {
            Log.e(TAG, "Failed to add scene " + scene.getLabel() + " to list " + list);
        }

        mScenesChanged = true;
        adjustActiveIndex();

        save();
    }

    /**
     * Inserts by appending and then moving the new last entry to the target clamped into range:
     * with 4 entries, index 1 appends at 4 and moves 4 to 1, while index 9 clamps to 4 and no move
     * happens. Music is not accepted.
     */
    public void insertScene(SoundScene scene, int index, String list) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null || list == null) {
            return;
        }

        ArrayList<SoundScene> scenes = null;
        if (list.equalsIgnoreCase(SOUNDLIST_MIXES)) {
            scenes = mMixScenes;
        } else if (list.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            scenes = mSingleScenes;
        } else if (list.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
            scenes = mFavoriteScenes;
        } else if (list.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            scenes = mPlaylistScenes;
        }

        if (scenes == null) {
            return;
        }

        if (scenes.add(scene)) {
            if (index < 0) {
                index = 0;
            }

            if (index >= scenes.size()) {
                index = scenes.size() - 1;
            }

            int from = scenes.size() - 1;
            moveSceneInList(from, index, list);

        } else {
            Log.e(TAG, "Failed to add scene " + scene.getLabel() + " to list " + list);
        }

        mScenesChanged = true;
        adjustActiveIndex();

        save();
    }

    /**
     * If the scene is the one showing in the active list, playback stops and the index goes to 0
     * before removal. Removal is by equals; on success the index is realigned, playlist events are
     * rebuilt for the playlist, and a save is queued.
     */
    public void removeSceneFromList(SoundScene scene, String list) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null || list == null || list.length() == 0) {
            return;
        }

        String activeList = getActiveList();
        if (activeList.equalsIgnoreCase(list)) {
            SoundScene currentScene = getActiveScene();
            if (currentScene != null && scene.equals(currentScene)) {
                stopSound();
                setActiveIndex(0);
            }
        }

        List<SoundScene> scenes = getMutableScenesForList(list);
        final boolean success = scenes.remove(scene);
        final boolean isPlaylist = list.equalsIgnoreCase(SOUNDLIST_PLAYLIST);

        if (success) {
            mScenesChanged = true;
            adjustActiveIndex();

            if (isPlaylist) {
                recalculatePlaylistEvents();
            }

            save();
        } else {
            Log.e(TAG, "Failed to remove scene " + scene.getLabel() + " to list " + list);
        }
    }


    /**
     * Index-based counterpart of removeSceneFromList; an index outside the list returns without
     * change after the active-scene check.
     */
    public void removeSceneAtIndex(int index, String list) {

        if (!isInitialized()) {
            return;
        }

        if (list == null || list.length() == 0) {
            return;
        }

        String activeList = getActiveList();
        if (activeList.equalsIgnoreCase(list)) {
            if (getActiveIndex() == index) {
                stopSound();
                setActiveIndex(0);
            }
        }

        List<SoundScene> scenes = getMutableScenesForList(list);

        if (index < 0 || index >= scenes.size()) {
            return;
        }

        SoundScene result = scenes.remove(index);

        boolean success = (result != null);
        final boolean isPlaylist = list.equalsIgnoreCase(SOUNDLIST_PLAYLIST);

        if (success) {
            mScenesChanged = true;
            adjustActiveIndex();

            if (isPlaylist) {
                recalculatePlaylistEvents();
            }

            save();
        } else {
            Log.e(TAG, "Failed to remove scene at index:" + index + " from list " + list);
        }
    }

    /**
     * Forgets all missing singles and saves, which drops them from sounds.plist.
     */
    public void removeMissingSounds() {
        mMissingScenes.clear();
        this.save();
    }

    public void removeScene(SoundScene scene) {
        removeScene(scene, false);
    }

    /**
     * Removes a scene from singles, mixes, favorites and playlist, stopping playback first if it
     * is the active scene; music is not touched. Its position in singles or mixes is taken first
     * so that, with removeFiles, a matching stock scene can be reinserted there, and its plist
     * files are deleted and orphans swept. Any installed .wna import file is removed either way,
     * then a save is queued.
     */
    public void removeScene(SoundScene scene, boolean removeFiles) {

        if (!isInitialized()) {
            Log.e(TAG, "Failed to remove scene: Engine is not finished initializing.");
            return;
        }

        if (scene == null) {
            Log.e(TAG, "Failed to remove scene: Invalid scene (null).");
            return;
        }

        SoundScene activeScene = getActiveScene();
        if (activeScene != null && scene.equals(activeScene)) {
            stopSound();
            setActiveIndex(0);
        }

        // Find the index to insert a matching stock sound back into the list
        int targetIndex = 0;
        String targetList = "";
        boolean success = false;

        // A scene that is neither a sound nor a mix skips the lookup and keeps target index 0.
        if (scene.isSound()) {
            targetList = SOUNDLIST_SINGLES;
            targetIndex = findIndexForScene(scene, targetList);
        } else if (scene.isMix()) {
            targetList = SOUNDLIST_MIXES;
            targetIndex = findIndexForScene(scene, targetList);
        }

        // Removal stops here if the scene is not found in its own list.
        if (targetIndex < 0) {
            Log.e(TAG, "Failed to remove scene: Could not find scene in installed sounds or mixes.");
            return;
        }

        // Remove from all lists
        mSingleScenes.remove(scene);
        mMixScenes.remove(scene);
        mFavoriteScenes.remove(scene);
        mPlaylistScenes.remove(scene);

        // If we're removing files, we're going to attempt to restore a stock scene.
        if (removeFiles) {

            // Find a matching stock scene
            SoundScene stockScene = null;

            // Only scenes SoundInfoUtils reports as stock are looked up among mStockScenes, by id
            // ignoring case.
            if (SoundInfoUtils.isStockSound(mAppContext, scene)) {
                stockScene = findStockSceneWithId(scene.getUUID());
            }

            // Attempt to restore the stock scene into the correct list
            if (stockScene != null) {
                if (stockScene.isSound()) {
                    Log.i(TAG, "Restoring stock scene " + stockScene.getLabel() + " to sound list.");
                    insertScene(stockScene, targetIndex, SOUNDLIST_SINGLES);
                } else if (stockScene.isMix()) {
                    Log.i(TAG, "Restoring stock scene " + stockScene.getLabel() + " to mix list.");
                    insertScene(stockScene, targetIndex, SOUNDLIST_MIXES);
                }
            }
        }

        mScenesChanged = true;
        adjustActiveIndex();

        SoundInfoUtils.removeCachedImages(mAppContext, scene);

        // Remove underlying files
        if (removeFiles) {
            String plistName = scene.getFilename() + ".plist";
            String plistPath = Utils.getDataDirWithFile(mAppContext, plistName);

            String legacyPlist = scene.getLegacyFilename() + ".plist";
            String legacyPlistPath = Utils.getDataDirWithFile(mAppContext, legacyPlist);

            success = Utils.fileRemove(plistPath);
            if (success) {
                Log.d(TAG, "Removed plist file for scene: " + scene.getLabel());
            }

            success = Utils.fileRemove(legacyPlistPath);
            if (success) {
                Log.d(TAG, "Removed legacy plist file for scene: " + scene.getLabel());
            }

            removeOrphanedFiles();
        }

        // Remove import wna file if it exists
        String filename = scene.getStringForKey("importFilename");
        // Without a stored import filename the name is rebuilt with
        // WhiteNoiseShare.createShareName and the .wna extension.
        if (filename == null || filename.length() == 0) {
            filename = WhiteNoiseShare.createShareName(scene, ".wna");
        }
        WhiteNoiseShare.removeInstalledFile(mAppContext, filename);

        save();
    }

    public void removeAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.removeAnimationListener(listener);
        }
    }

    public void addAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.addAnimationListener(listener);
        }
    }

    /**
     * Deletes data-directory files that no known sound refers to. Names in skipFiles are left
     * alone; every other file survives only if its name contains the filename of some sound in
     * singles, favorites, mixes or missing scenes, so 'abc.wav' stays while a sound named 'abc'
     * exists. Playlist and music sounds are not gathered. Runs only after init.
     */
    public void removeOrphanedFiles() {

        if (mSingleScenes == null || mFavoriteScenes == null || mMixScenes == null || !isInitialized()) {
            Log.d(TAG, "Skipping clean, all sounds not yet loaded.");
            return;
        }

        // Matched against whole file names, ignoring case.
        final String[] skipFiles = {".nomedia", "cache", "files", "log.txt", "log2.txt", "recording.jpg", "recording.wnd", "recording.wav", "shared", "tmp"};
        String dataDir = Utils.getDataDir(mAppContext);

        File dir = new File(dataDir);
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }

        ArrayList<SoundInfo> allSounds = new ArrayList<SoundInfo>();
        List<SoundInfo> sounds;

        // Sound imports
        for (int j = 0; j < mSingleScenes.size(); j++) {
            sounds = mSingleScenes.get(j).getAllSounds();

            for (int k = 0; k < sounds.size(); k++) {

                SoundInfo soundInfo = sounds.get(k);
                allSounds.add(soundInfo);
            }
        }

        // Favorites
        for (int j = 0; j < mFavoriteScenes.size(); j++) {
            sounds = mFavoriteScenes.get(j).getAllSounds();

            for (int k = 0; k < sounds.size(); k++) {

                SoundInfo soundInfo = sounds.get(k);
                allSounds.add(soundInfo);
            }
        }

        // Mix scenes
        for (int j = 0; j < mMixScenes.size(); j++) {
            sounds = mMixScenes.get(j).getAllSounds();

            for (int k = 0; k < sounds.size(); k++) {

                SoundInfo soundInfo = sounds.get(k);
                allSounds.add(soundInfo);
            }
        }

        // Missing sounds
        for (int j = 0; j < mMissingScenes.size(); j++) {
            sounds = mMissingScenes.get(j).getAllSounds();

            for (int k = 0; k < sounds.size(); k++) {

                SoundInfo soundInfo = sounds.get(k);
                allSounds.add(soundInfo);
            }
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            boolean skip = false;

            for (String ignoreFile : skipFiles) {
                if (file.getName().equalsIgnoreCase(ignoreFile)) {
                    skip = true;
                    break;
                }
            }

            if (skip) {
                continue;
            }

            // Orphan flag
            boolean valid = false;

            for (SoundInfo soundInfo : allSounds) {
                if (file.getName().contains(soundInfo.getFilename())) {
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                Log.d(TAG, file.getName() + " is orphaned, removing.");
                if (!file.delete()) {
                    Log.e(TAG, "Failed to remove file: " + file.getName());
                }
            }
        }
    }

    /**
     * Names other than singles, mixes, favorites and music, compared without case, resolve to
     * the playlist.
     */
    public void moveSceneInList(int from, int to, String list) {

        if (!isInitialized()) {
            return;
        }

        // Equal positions return before any persistence or broadcast.
        if (from == to) {
            return;
        }

        ArrayList<SoundScene> scenes;

        if (list.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            scenes = mSingleScenes;
        } else if (list.equalsIgnoreCase(SOUNDLIST_MIXES)) {
            scenes = mMixScenes;
        } else if (list.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
            scenes = mFavoriteScenes;
        } else if (list.equalsIgnoreCase(SOUNDLIST_MUSIC)) {
            scenes = mMusicScenes;
        } else {
            scenes = mPlaylistScenes;
        }

        // Entries between the two positions shift one step toward from and the moved scene lands
        // at to, with the active index carried along. With active index 2, moving 1 to 3 shifts
        // index 2 to 1 and index 3 to 2, so the active index becomes 1.
        final boolean reverse = from < to;
        final int indexIncrement = (reverse) ? 1 : -1;
        // The active index is the stored one for this list, read even when the list is not active.
        final int activeIndex = getActiveIndexForList(list);

        SoundScene fromScene = scenes.get(from);

        int newActive = activeIndex;
        int next;

        // Move items from their old locations to their new locations
        for (int i = from; i != to; i = next) {
            next = i + indexIncrement;
            scenes.set(i, scenes.get(next));

            if (next == newActive) {
                newActive = i;
            }
        }
        scenes.set(to, fromScene);

        // Moving the active entry itself makes its destination the new active index.
        if (from == activeIndex) {
            newActive = to;
        }

        // Stored through the wrapping setter, which applies it live only when this list is active;
        // no save is queued here, and insertScene saves after calling it.
        setActiveIndexForList(newActive, list);

        mScenesChanged = true;
        notifyApp(REFRESH_VIEWS, null);

        Log.d(TAG, "Moved scene: " + fromScene.getLabel() + "(" + fromScene.getUUID() + ") from: " + from + " to: " + to + " active: " + activeIndex + " newActive: " + newActive);
    }

    /**
     * Performs as many random two-position swaps as there are entries, then, if the same object is
     * still last, swaps it with a random earlier position. When this is the active list by exact
     * name, the index follows mActiveScene by reference. Changes are only flagged; nothing is
     * saved here.
     */
    public void shuffleList(String list) {

        if (!isInitialized()) {
            return;
        }

        int i = 0;

        List<SoundScene> scenes = getScenesForList(list);
        int size = scenes.size();

        if (size > 1) {
            Random pRandom = new Random();

            SoundScene lastScene = scenes.get(size - 1);

            // Swap two random elements
            for (i = 0; i < size; i++) {

                int swapA = pRandom.nextInt(size);
                int swapB = pRandom.nextInt(size);

                Collections.swap(scenes, swapA, swapB);
            }

            // Make sure the last element has changed
            if (lastScene == scenes.get(size - 1)) {

                // Fix the selection
                Collections.swap(scenes, size - 1, pRandom.nextInt(size - 1));
            }

            if (mActiveList.equals(list)) {

                if (mActiveScene != null) {
                    for (i = 0; i < size; i++) {
                        SoundScene soundScene = scenes.get(i);
                        if (soundScene == mActiveScene) {
                            setActiveIndex(i);
                            break;
                        }
                    }
                }
            }

            markScenesChanged();
        }
    }

    public int getMaxImports() {
        return mMaxImports;
    }

    public int getMaxRecordings() {
        return mMaxRecordings;
    }

    public int getMaxPlaylistItems() {
        return mMaxPlaylistItems;
    }

    public int getMaxMixes() {
        return mMaxMixes;
    }

    public int getMaxSoundsPerMix() {
        return mMaxSoundsPerMix;
    }

    /**
     * Also true for an unknown list name, which maps to a new empty list.
     */
    public boolean isActiveListEmpty() {
        List<SoundScene> scenes = getScenesForList(mActiveList);
        return scenes == null || scenes.isEmpty();
    }

    /**
     * Reads 'threadedPlayback2' as a string with default '0'; a value that does not parse keeps
     * mode 2.
     */
    private int getThreadedPlayback() {
        int mode = 2;

        try {
            String value = mAppSettings.getStringForKey("threadedPlayback2", "0");
            mode = Integer.parseInt(value);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to look up threaded playback setting: " + ex.getMessage());
        }
        return mode;
    }

    /**
     * Searches a copy of the timer list by id ignoring case; a null or empty id gives null.
     */
    public Event getTimerEvent(String uuid) {

        Event result = null;

        if (uuid == null || uuid.length() == 0) {
            return result;
        }

        List<Event> events = getTimerEvents();
        for (Event event : events) {
            if (uuid.equalsIgnoreCase(event.getUUID())) {
                result = event;
                break;
            }
        }

        return result;
    }

    /**
     * Returns a new list holding the same events, so callers can iterate while the engine adds or
     * removes timers, though the Event objects themselves are shared.
     */
    public List<Event> getTimerEvents() {

        ArrayList<Event> events = new ArrayList<Event>(mTimerEvents.size());
        events.addAll(mTimerEvents);
        return events;
    }

    public boolean hasTimerEvents() {
        return mTimerEvents != null && mTimerEvents.size() > 0;
    }

    /**
     * Engine volume 0.0 to 1.0 as a truncated percent, so 0.755 gives 75.
     */
    public int getVolume() {
        return (mAudioEngine != null) ? (int) (mAudioEngine.getVolume() * 100f) : 0;
    }

    /**
     * Non-positive sizes are ignored, keeping the previous value.
     */
    public void setMediaArtSize(int size) {
        if (size > 0) {
            mMediaArtSize = size;
        }
    }

    public int getDefaultMediaArtworkSize() {
        return mMediaArtSize;
    }

    public void setMediaArtBitmap(Bitmap bitmap) {
        mMediaArtBitmap = bitmap;
    }

    public Bitmap getDefaultMediaArtwork() {
        return mMediaArtBitmap;
    }

    // Cross fade listener
    private interface CrossFadeListener {
        /**
         * Called on the fade thread once the cross-fade factor reaches its target; a stopped fade
         * does not call it.
         */
        void onFadeComplete();
    }

    // Cross fade thread implementation
    private class CrossFadeThread extends Thread {

        /**
         * Direction of the fade, fixed at construction.
         */
        public static final int FADE_IN = 0;
        public static final int FADE_OUT = 1;

        private CrossFadeListener mListener;
        /**
         * Cleared by stopRunning to end the polling loop without reaching the listener.
         */
        private boolean mRunning = true;
        private float mTimeInterval = 0;
        private int mType = FADE_IN;

        public CrossFadeThread(int type, float timeInterval, CrossFadeListener listener) {
            mType = type;
            mTimeInterval = timeInterval;
            mListener = listener;
        }

        /**
         * Sets a target of 0 or 1 through setTargetVolume, starting from the engine's current
         * cross-fade factor over the interval, then polls getCrossFadeFactor against
         * getTargetCrossFade until the current value reaches the target, calls the listener once
         * and exits. Exceptions end the thread with a log line.
         */
        @Override
        public void run() {

            try {
                if (mAudioEngine == null) {
                    return;
                }

                float current = 0;
                float target = 0;

                if (mType == FADE_OUT) {
                    current = mAudioEngine.getCrossFadeFactor();
                    setTargetVolume(0, current, mTimeInterval, true);
                } else if (mType == FADE_IN) {
                    current = mAudioEngine.getCrossFadeFactor();
                    setTargetVolume(1, current, mTimeInterval, true);
                }

                // Wait for the fade to reach its target; a stopped fade never completes
                while (mRunning) {

                    current = mAudioEngine.getCrossFadeFactor();
                    target = mAudioEngine.getTargetCrossFade();

                    if (mType == FADE_OUT) {
                        if (current <= target) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    } else if (mType == FADE_IN) {
                        if (current >= target) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    }
                }

            } catch (Exception ex) {
                Log.e(TAG, "Cross fade error: " + ex.getMessage());
            }
        }

        public boolean running() {
            return mRunning;
        }

        /**
         * Sets the flag before start so running() reports true from the moment the thread is
         * launched.
         */
        public void startRunning() {
            mRunning = true;
            this.start();
        }

        public void stopRunning() {
            mRunning = false;
        }
    }


    /**
     * Ignored until init completes. Playlist and timer events are processed first, then every
     * update is rebroadcast locally as EVENT_SCHEDULER_UPDATE with the state and the event as a
     * Parcelable extra.
     */
    @Override
    public void eventSchedulerUpdated(Event event, int eventState) {

        if (!isInitialized()) {
            Log.w(TAG, "Ignoring event update while engine is initializing!");
            return;
        }

        Log.d(TAG, event.getDescription() + " state: " + EventScheduler.getStringForEventState(eventState));

        if (event.getTag() == EVENT_TAG_PLAYLIST) {
            processPlaylistEvent(event, eventState);
        } else if (event.getTag() == EVENT_TAG_TIMER) {
            processTimerEvent(event, eventState);
        }

        // Notify all listeners
        Bundle extras = new Bundle();
        extras.putInt("eventState", eventState);
        extras.putParcelable(Event.class.getName(), event);
        notifyApp(EVENT_SCHEDULER_UPDATE, extras);
    }

    /**
     * Handles playlist events by state: states 0 and 2 set fade targets from the event's remaining
     * times, state 1 advances to the next entry or stops, and state 3 restores the fade when no
     * post-alert fade follows.
     */
    private void processPlaylistEvent(Event event, int eventState) {

        // Build the fade factor based on how long till the music stops
        if (eventState == 0) {
            // Fade target is (PLAYLIST_FADE_TIME + getTimeLeftToPreFire()) / PLAYLIST_FADE_TIME
            // before the cap, so a value of -5 gives 0.5 and -10 gives 0.
            setFadeFactorWithTimeLeft(PLAYLIST_FADE_TIME + event.getTimeLeftToPreFire(), PLAYLIST_FADE_TIME);
        } else if (eventState == 1) {

            // Advance to the next playlist scene
            if (mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
                // If playback stopped or another list became active, the remaining playlist events
                // are cancelled instead of advancing.
                if (!isPlaying()) {
                    if (mScheduler != null) {
                        mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
                    }
                    return;
                }
            } else {
                if (mScheduler != null) {
                    mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
                }
                return;
            }

            List<SoundScene> scenes = getScenesForList(SOUNDLIST_PLAYLIST);
            final boolean loopPlaylist = mAppSettings.getBooleanForKey("loop_playlist", false);
            // Example with 3 entries and active index 2: the next index is 3, which stops playback
            // unless looping, where it wraps to 0.
            final int currentIndex = getActiveIndex() + 1;

            // Ending without looping clears mPlaylistWorking first, so this stopSound also clears
            // the playlist events.
            if (currentIndex >= scenes.size() && !loopPlaylist) {
                mPlaylistWorking = false;
                stopSound();
            } else {
                // mPlaylistWorking stays true across playSound so its internal stopSound keeps the
                // playlist event chain; playSound then schedules the next event.
                mPlaylistWorking = true;

                int index = currentIndex;
                if (loopPlaylist && currentIndex >= scenes.size()) {
                    index = 0;
                }

                setActiveIndex(index);
                playSound();
                mPlaylistWorking = false;
            }

            notifyApp(REFRESH_VIEWS, null);
        } else if (eventState == 2) {
            // Fade target is (PLAYLIST_FADE_TIME - getTimeLeftToComplete()) / PLAYLIST_FADE_TIME
            // before the cap, so 4 left gives 0.6 and 0 left gives 1.0.
            final int fade = PLAYLIST_FADE_TIME - event.getTimeLeftToComplete();
            setFadeFactorWithTimeLeft(fade, PLAYLIST_FADE_TIME);
        } else if (eventState == 3) {

            // Restore the fade factor once the event finishes
            if (!mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) || event.getPostAlert() == 0) {
                // Reached only when the playlist is no longer active or the event has no
                // post-alert fade; the factor goes to the current cap, which is not necessarily
                // 1.0.
                if (mAudioEngine != null) {
                    mAudioEngine.setFadeFactor(mAudioEngine.getMaxFadeFactor());
                }
            }
        }
    }

    /**
     * Carries out timer events by state: state 4 keeps a silence track going while idle, state 0
     * lowers the fade before firing, state 1 performs the stored action, state 2 checks that
     * alarms are audible and raises the fade, and state 3 ends alarms and re-queues clock timers.
     */
    private void processTimerEvent(Event event, int eventState) {

        NSDictionary dict = event.getEventExtras();
        final int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, 0);

        if (eventState == 4) {

            // Keep the silence track running while nothing is playing
            if (!isPlaying()) {
                if (mAudioEngine != null) {
                    mAudioEngine.playSilence();
                }
            }

        } else if (eventState == 0) {

            // Fade out ahead of the event firing
            if ((action == EVENT_ACTION_EXIT) ||
                    (action == EVENT_ACTION_STOP) ||
                    (action == EVENT_ACTION_SOUND) ||
                    (action == EVENT_ACTION_MIX) ||
                    (action == EVENT_ACTION_PLAYLIST) ||
                    (action == EVENT_ACTION_ALARM)) {
                // Fade length defaults to 30 when absent; 0 skips the cap below and makes
                // setFadeFactorWithTimeLeft target 1.0.
                final int fade = DictionaryObject.getIntForKey(dict, EVENT_KEY_FADE, 30);

                // Apply fade time for short period of time.
                if (fade != 0 && mAudioEngine != null) {

                    // The cap only moves down here: with 15 left to fire and fade 30 it drops to
                    // 0.5 unless already lower; stopSound and resetFadeFactor raise it again.
                    float prefade = (event.getTimeLeftToFire() / (float) fade);
                    if (prefade < mAudioEngine.getMaxFadeFactor()) {
                        mAudioEngine.setMaxFadeFactor(prefade);
                    }
                }

                setFadeFactorWithTimeLeft(event.getTimeLeftToFire(), fade);
            }

        } else if (eventState == 1) {

            // The event fired, perform its action
            if (action == EVENT_ACTION_STOP) {
                stopSound();
                notifyApp(REFRESH_VIEWS, null);
            } else if (action == EVENT_ACTION_EXIT) {
                stopSound();
                notifyApp(EXIT_APP, null);
            } else if (action == EVENT_ACTION_ALARM) {

                // Kill any other active alarms
                if (mAlarmActive) {
                    // The firing event is excluded so it stays scheduled, and mAlarmActive is
                    // cleared before stopSound so that call closes stats instead of removing
                    // triggered alarm events without excluding this one.
                    removeActiveAlarmsExcluding(event);
                    mAlarmActive = false;
                }

                // Playback and fade are reset before the alarm starts; a non-zero fade then starts
                // the alarm at factor 0 so the state-2 updates can bring it up.
                stopSound();
                resetFadeFactor();

                // Play the alarm sound
                int fade = DictionaryObject.getIntForKey(dict, EVENT_KEY_FADE, 30);

                if (mAudioEngine != null) {
                    if (fade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    } else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                int alarmType = DictionaryObject.getIntForKey(dict, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                boolean didPlayAlarm = false;

                if (alarmType == EVENT_ALARM_TYPE_ALARM) {
                    // validateTimers range-checks the alarm-type indices of stored timers during
                    // init.
                    int alarmIndex = DictionaryObject.getIntForKey(dict, EVENT_KEY_ALARM_INDEX, mDefaultAlarm);
                    SoundInfo info = mAlarmSounds.get(alarmIndex);
                    playSoundInfo(info, true);
                    didPlayAlarm = true;
                } else if (alarmType == EVENT_ALARM_TYPE_SOUND) {
                    String soundId = DictionaryObject.getStringForKey(dict, EVENT_KEY_SOUND_ID);
                    SoundScene scene = findSoundSceneWithId((soundId == null) ? "" : soundId);

                    if (scene != null) {
                        playSoundScene(scene, true);
                        didPlayAlarm = true;
                    }
                } else if (alarmType == EVENT_ALARM_TYPE_MUSIC) {
                    // Music alarms set mAlarmActive directly because playSoundScene, which
                    // normally sets it, is not involved.
                    String soundId = DictionaryObject.getStringForKey(dict, EVENT_KEY_SOUND_ID);
                    if (soundId != null && soundId.length() > 0) {
                        Log.d(TAG, "Attempting to play music content: " + soundId);
                        mAlarmActive = true;
                        if (mAudioEngine != null && mAudioEngine.playMusic(soundId)) {
                            didPlayAlarm = true;
                        }
                        if (!didPlayAlarm) {
                            Log.e(TAG, "Failed to play music content: " + soundId);
                        }
                    }
                }

                // Any alarm type that could not start, including a sound id with no scene or an
                // empty music id, falls back to the default alarm.
                if (!didPlayAlarm) {
                    playDefaultAlarm();
                }

                // The alarm receiver is notified even when the fallback played.
                notifyAlarmReceiver(event);

            } else if (action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX) {

                // Stop any current audio
                stopSound();
                if (mAudioEngine != null) {
                    int fade = DictionaryObject.getIntForKey(dict, EVENT_KEY_FADE, 30);
                    if (fade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    } else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }


                // A sound or mix event whose scene has gone is rewritten into a default alarm with
                // the alarm name and a 3600 post-alert, and the default alarm plays; the change is
                // made on the event object and is not saved here.
                if (isEventValid(event)) {

                    String soundId = DictionaryObject.getStringForKey(dict, EVENT_KEY_SOUND_ID);
                    SoundScene scene = findSoundSceneWithId((soundId == null) ? "" : soundId);

                    if (scene != null) {

                        String categoryOverride;
                        if (action == EVENT_ACTION_MIX) {
                            categoryOverride = SOUNDLIST_MIXES;
                        } else {
                            categoryOverride = SOUNDLIST_SINGLES;
                        }

                        // A stored category overrides the list derived from the action, so the
                        // scene can open in another list such as favorites.
                        String storedCategory = DictionaryObject.getStringForKey(dict, EVENT_KEY_CATEGORY);
                        if (storedCategory != null && storedCategory.length() > 0) {
                            categoryOverride = storedCategory;
                        }

                        // List and index are written to settings and applied before playing, so
                        // the timer-started scene becomes the active one; a -1 from
                        // findIndexForScene is clamped to 0 by setActiveIndex.
                        int index = findIndexForScene(scene, categoryOverride);
                        mAppSettings.setStringForKey("soundlist", categoryOverride);
                        mAppSettings.setIntForKey(categoryOverride + "_index", index);
                        setActiveList(categoryOverride);
                        setActiveIndex(index);

                        // Started with isAlarm false, so it counts in stats and stopSound treats
                        // it as ordinary playback.
                        playSoundScene(scene, false);

                    } else {
                        Log.e(TAG, "Valid event triggered, but no scene was found for play sound / mix event!");
                        resetFadeFactor();
                    }

                } else {
                    // Revert to default alarm since the event is no longer valid
                    dict.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
                    dict.put(EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                    dict.put(EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                    event.getDictionary().put("postAlert", 60 * 60);
                    event.getDictionary().put("name", mAppContext.getString(R.string.event_sound_alarm));
                    playDefaultAlarm();
                    notifyAlarmReceiver(event);
                }

                // Update views based on play changes
                notifyApp(REFRESH_VIEWS, null);

            } else if (action == EVENT_ACTION_PLAYLIST) {
                stopSound();
                if (mAudioEngine != null) {
                    int fade = DictionaryObject.getIntForKey(dict, EVENT_KEY_FADE, 30);
                    if (fade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    } else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                // Force playlist list
                mAppSettings.setStringForKey("soundlist", SOUNDLIST_PLAYLIST);
                // Playlist timers always start from the first entry.
                mAppSettings.setIntForKey("playlist_index", 0);
                setActiveList(SOUNDLIST_PLAYLIST);
                setActiveIndex(0);

                // Update views that list was changed
                notifyApp(REFRESH_VIEWS, null);

                // Start the playlist
                if (mPlaylistScenes.size() > 0) {
                    // Nothing plays for an empty playlist, though the switch to the playlist has
                    // already happened.
                    playSoundScene(mPlaylistScenes.get(0), false);
                    scheduleNextPlaylistEvent();
                }
            }

        } else if (eventState == 2) {

            // After the event fired
            if (action == EVENT_ACTION_ALARM || action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX || action == EVENT_ACTION_PLAYLIST) {

                // Make sure the alarm is still audible
                if (action == EVENT_ACTION_ALARM) {
                    // For music alarms the player state is the signal; -1, also used when the
                    // engine is gone, together with no alarm playback brings in the default alarm.
                    int alarmType = DictionaryObject.getIntForKey(dict, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                    if (alarmType == EVENT_ALARM_TYPE_MUSIC) {
                        int musicState = -1;
                        if (mAudioEngine != null) {
                            musicState = mAudioEngine.getMusicPlayerState();
                        }

                        if (musicState == -1 && !isAlarmPlaying()) {
                            Log.d(TAG, "Detected that music is not playing during music alarm post-fire. Playing default alarm.");
                            playDefaultAlarm();
                        }
                    } else if (!isAlarmPlaying()) {
                        Log.d(TAG, "Detected that alarm is not playing during alarm post-fire. Playing default alarm.");
                        playDefaultAlarm();
                    }
                }

                // Fade in to not-fading if event is done firing
                if (isPlaying() || isMusicPlaying()) {
                    // timeLeft is the time since firing, the negated time left to fire, so 10
                    // after firing with fade 30 targets about 0.33.
                    int fade = DictionaryObject.getIntForKey(dict, EVENT_KEY_FADE, 30);
                    int timeLeft = -(event.getTimeLeftToFire());
                    setFadeFactorWithTimeLeft(timeLeft, fade);
                }
            }

        } else if (eventState == 3) {

            // The event finished
            if (action == EVENT_ACTION_ALARM && mAlarmActive) {
                // A finished alarm that is still sounding is stopped and ALARM_STOP broadcast;
                // mAlarmActive is cleared first so stopSound does not remove other alarm events.
                mAlarmActive = false;
                stopSound();
                notifyApp(ALARM_STOP, null);
            }

            // Only events that actually triggered re-queue clock timers and lift the fade cap.
            if (event.hasTriggered()) {
                refreshClockTimers();
                resetFadeFactor();
            }

            // Stop silence track if no other timers are scheduled
            if (!hasScheduledTimerEvents()) {
                if (mAudioEngine != null) {
                    mAudioEngine.stopSilence();
                }
            }
        }
    }

    /**
     * Sends an explicit broadcast to the app's AlarmReceiver component with action
     * '<package>.ALARM_START' and the event attached, then repeats it as a local broadcast; a null
     * event sends nothing.
     */
    public void notifyAlarmReceiver(Event event) {

        if (event == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putParcelable(Event.class.getName(), event);

        // Notify the alarm receiver
        final String action = mAppContext.getPackageName() + "." + ALARM_START;
        Intent alarmIntent = getAlarmReceiverIntent(action, extras);
        mAppContext.sendBroadcast(alarmIntent);

        // Notify any registered receivers
        notifyApp(action, extras);
    }

    /**
     * Targets the receiver by class name within this package; a null action becomes an empty one.
     */
    private Intent getAlarmReceiverIntent(String action, Bundle extras) {

        if (action == null) {
            action = "";
        }

        Intent intent = new Intent(action);
        ComponentName cn = new ComponentName(mAppContext, "com.zenvira.whitenoise.app.AlarmReceiver");
        intent.setComponent(cn);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    /**
     * Local broadcasts reach only receivers registered through LocalBroadcastManager in this
     * process.
     */
    public void notifyApp(String action, Bundle extras) {

        final Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Unschedules triggered alarm-action timer events except the excluded one, compared by
     * reference; a null exclusion removes them all. Does nothing before init.
     */
    private void removeActiveAlarmsExcluding(Event excluded) {

        if (!isInitialized()) {
            return;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i = 0; i < events.size(); i++) {

            Event event = events.get(i);
            NSDictionary dict = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, 0);

            if (action == EVENT_ACTION_ALARM && event.hasTriggered()) {
                if (excluded != event) {
                    Log.d(TAG, "Removing active event: " + event);
                    mScheduler.removeEvent(event);
                }
            }
        }
    }

    public void removeActiveAlarmEvents() {
        removeActiveAlarmsExcluding(null);
    }

    /**
     * Keeps mTimerEvents sorted by Event's natural order and queues a save only when something was
     * removed; the save is skipped before init.
     */
    public boolean removeEvent(Event event) {
        boolean success = mTimerEvents.remove(event);
        if (success) {
            Collections.sort(mTimerEvents);
            save();
        }

        return success;
    }

    /**
     * Sorted after each add so the timer list stays ordered; the save is skipped before init.
     */
    public boolean addEvent(Event event) {
        boolean success = mTimerEvents.add(event);
        if (success) {
            Collections.sort(mTimerEvents);
            save();
        }
        return success;
    }

    /**
     * Only sound and mix actions can be invalid, when their scene id no longer resolves in
     * singles, mixes or music.
     */
    public boolean isEventValid(Event event) {
        NSDictionary dict = event.getEventExtras();
        int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, 0);

        if (action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX) {
            String soundId = DictionaryObject.getStringForKey(dict, EVENT_KEY_SOUND_ID);
            SoundScene scene = findSoundSceneWithId((soundId == null) ? "" : soundId);
            return scene != null;
        }

        return true;
    }

    /**
     * Repairs stored timers in place and reports whether any was reset. Invalid sound or mix
     * events become default alarms with pre-alert 30 and post-alert 3600. Alarm events get their
     * pre-alert set equal to their fade, which alone does not count as a change, and alarm-type
     * indices outside the alarm list are reset to the default alarm.
     */
    public boolean validateTimers() {

        boolean changed = false;

        List<Event> events = mTimerEvents;
        for (Event event : events) {
            NSDictionary dict = event.getEventExtras();
            NSDictionary srcDict = event.getDictionary();

            if (!isEventValid(event)) {
                changed = true;
                dict.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
                dict.put(EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                dict.put(EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                srcDict.put("name", mAppContext.getString(R.string.event_sound_alarm));
                srcDict.put("preAlert", 30);
                srcDict.put("postAlert", 60 * 60);
            } else {

                int action = DictionaryObject.getIntForKey(dict, EVENT_KEY_ACTION, EVENT_ACTION_ALARM);

                if (action != EVENT_ACTION_ALARM) {
                    continue;
                }

                // Check any old style alarm events for invalid indices
                int preAlert = DictionaryObject.getIntForKey(srcDict, "preAlert", 0);
                int fadeTime = DictionaryObject.getIntForKey(dict, EVENT_KEY_FADE, 0);
                if (fadeTime != preAlert) {
                    Log.d(TAG, "Upgraded preAlert time to match fade time for EVENT_ALARM (" + fadeTime + ").");
                    srcDict.put("preAlert", fadeTime);
                }

                int alarmType = DictionaryObject.getIntForKey(dict, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                if (alarmType != EVENT_ALARM_TYPE_ALARM) {
                    continue;
                }

                int index = DictionaryObject.getIntForKey(dict, EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                if (index >= mAlarmSounds.size() || index < 0) {
                    Log.d(TAG, "Resetting event to use default alarm. Old alarm sound unavailable.");
                    changed = true;
                    dict.put(EVENT_KEY_ALARM_INDEX, mDefaultAlarm);
                }
            }
        }

        return changed;
    }

    /**
     * Runs validation, sets 'event_reset' in settings when a timer was reset, and schedules every
     * timer that asks for scheduling and is not already scheduled; returns true only if at least
     * one was scheduled.
     */
    public boolean validateAndScheduleTimers() {
        boolean success = false;
        int count = 0;

        // Validate all timers before scheduling
        if (hasTimerEvents()) {
            Log.d(TAG, "Validating and scheduling timer events...");
            if (validateTimers()) {
                Log.d(TAG, "Engine has reset a timer event.");
                mAppSettings.setBooleanForKey("event_reset", true);
            }

            List<Event> events = getTimerEvents();
            for (Event event : events) {
                if (event.shouldAddToScheduler() && !isEventScheduled(event)) {
                    scheduleEvent(event);
                    count++;
                }
            }

            Log.d(TAG, "Scheduled " + count + " event(s).");
        }

        if (count > 0) {
            success = true;
        }

        return success;
    }

    /**
     * Exact, case-sensitive id match searched in singles, then mixes, then music; the first hit
     * wins, and favorites and playlist are not searched.
     */
    public SoundScene findSoundSceneWithId(String uuid) {

        List<SoundScene> scenes = getScenesForList(SOUNDLIST_SINGLES);

        for (SoundScene scene : scenes) {
            if (scene.getUUID().equals(uuid)) {
                return scene;
            }
        }

        scenes = getScenesForList(SOUNDLIST_MIXES);
        for (SoundScene scene : scenes) {
            if (scene.getUUID().equals(uuid)) {
                return scene;
            }
        }

        scenes = getScenesForList(SOUNDLIST_MUSIC);
        for (SoundScene scene : scenes) {
            if (scene.getUUID().equals(uuid)) {
                return scene;
            }
        }

        return null;
    }

    /**
     * Case-insensitive id match among stock singles; a null or empty id gives null.
     */
    private SoundScene findStockSceneWithId(String uuid) {

        if (uuid == null || uuid.length() == 0) {
            return null;
        }

        SoundScene result = null;
        List<SoundScene> scenes = getStockScenes();

        for (int i = 0; i < scenes.size(); i++) {

            SoundScene scene = scenes.get(i);
            if (scene.getUUID().equalsIgnoreCase(uuid)) {
                result = scene;
                break;
            }
        }

        return result;
    }

    /**
     * Stream queries answer 0 once the audio engine is gone.
     */
    public double getDurationForStream(int streamIndex) {
        return (mAudioEngine != null) ? mAudioEngine.getDuration(streamIndex) : 0;
    }

    public double getCurrentTimeForStream(int streamIndex) {
        return (mAudioEngine != null) ? mAudioEngine.getCurrentTime(streamIndex) : 0;
    }

    public float getStreamCurrentX(int streamIndex) {
        return (mAudioEngine == null) ? 0.0f : mAudioEngine.getCurrentX(streamIndex);
    }

    public float getStreamCurrentY(int streamIndex) {
        return (mAudioEngine == null) ? 0.0f : mAudioEngine.getCurrentY(streamIndex);
    }

    public List<Event> getScheduledTimerEvents() {

        if (mScheduler == null) {
            return new ArrayList<Event>();
        }

        return mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
    }

    /**
     * Index into the active list; an index outside it gives null.
     */
    public SoundScene getSoundSceneAtIndex(int index) {

        List<SoundScene> scenes = getScenesForList(getActiveList());
        if (scenes == null) {
            return null;
        }

        SoundScene info = null;
        if (index < scenes.size() && index >= 0) {
            info = scenes.get(index);
        }

        return info;
    }
}
