/*
 * Imports, exports and shares sound scenes packaged as zip archives with a .wna name, working
 * against the shared WhiteNoiseEngine. An import is carried by one ImportConfig, which holds the
 * input stream, extraction root, extracted file paths, parsed scene, step counter and result code.
 * importArchive extracts the zip, parses its .plist into a SoundScene, checks fatal errors, then
 * warnings, then install limits, and finally moves the files into the data directory and inserts
 * the scene. A problem is thrown as an ImportException after its code is set on the config, and
 * the step is left unchanged so a later call resumes at that stage. Export zips the scene on a
 * background thread for saving or emailing, market sharing stages files in a per-UUID folder, and
 * two line-based files in app storage, cached in static lists, record installed and already-seen
 * archives.
 */
package com.zenvira.whitenoise.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketLoginData;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundParser;
import com.zenvira.whitenoise.common.SoundScene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class WhiteNoiseShare {

    /**
     * Mutable state for one archive import. Every import step receives this object and returns the
     * same instance, so a caller's reference stays current across steps and across an
     * ImportException.
     */
    public static class ImportConfig {
        private boolean mAutoPlay;
        private List<String> mExtractedFiles;
        /**
         * One of the IMPORT_STEP_* values. importArchive runs each stage whose value matches and
         * adds one after it succeeds, so the value only grows until resetStep is called.
         */
        private int mCurrentStep;
        /**
         * Set by createSceneFromData. checkImportForWarnings may later change it by swapping
         * upgraded or downgraded sounds into a mix.
         */
        private SoundScene mScene;
        /**
         * An empty value makes extractImportData choose the data folder's tmp directory. Extracted
         * files stay here until installImport moves them or cancelImportArchive deletes them.
         */
        private String mRootDir;
        private InputStream mInputStream;
        /**
         * Filled only through addWarning. The import steps in this class throw their warnings
         * instead of adding them here.
         */
        private ArrayList<ImportException> mWarnings;
        /**
         * When true, checkInstallErrorsAndWarnings skips all of its checks, including the
         * existing-scene warning and the limit errors, so the installed scene is replaced.
         */
        private boolean mOverwrite;
        /**
         * IMPORT_OK (0) on success, a warning code from 1 to 4, or an error code from 5 to 8. It
         * is set just before each ImportException is thrown.
         */
        private int mResult;
        private Uri mImportUri;
        private String mImportName;

        /**
         * Leaves the stream null, so setStream must be called before the extraction step runs.
         */
        public ImportConfig() {
            mAutoPlay = false;
            mRootDir = "";

            mExtractedFiles = new ArrayList<String>();
            mWarnings = new ArrayList<ImportException>();

            resetStep();
        }

        /**
         * Keeps the stream, which extractImportData reads once and closes. A config built this way
         * can pass through extraction only once.
         */
        public ImportConfig(InputStream stream) {
            mAutoPlay = false;
            mInputStream = stream;
            mRootDir = "";

            mExtractedFiles = new ArrayList<String>();
            mWarnings = new ArrayList<ImportException>();

            resetStep();
        }

        public InputStream stream() {
            return mInputStream;
        }

        public void setStream(InputStream stream) {
            mInputStream = stream;
        }

        public void addWarning(ImportException e) {
            mWarnings.add(e);
        }

        public List<ImportException> warnings() {
            return mWarnings;
        }

        public void setImportUri(Uri importUri) {
            mImportUri = importUri;
        }

        public Uri importUri() {
            return mImportUri;
        }

        public void setImportName(String importName) {
            mImportName = importName;
        }

        public String importName() {
            return mImportName;
        }

        /**
         * When the stream is already null, close throws a NullPointerException inside the try,
         * which is only logged. The field is cleared only after a successful close.
         */
        public void closeStream() {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to close stream: " + ex.getMessage());
            }
        }

        public void setResult(int result) {
            mResult = result;
        }

        public int result() {
            return mResult;
        }

        /**
         * Replaces the list. extractImportData stores absolute paths here, which
         * cancelImportArchive deletes and installImport moves.
         */
        public void setFiles(List<String> files) {
            mExtractedFiles = files;
        }

        public List<String> files() {
            return mExtractedFiles;
        }

        public void setRootDir(String rootDir) {
            mRootDir = rootDir;
        }

        public String rootDir() {
            return mRootDir;
        }

        /**
         * Sends the next importArchive call back to extraction, which needs a fresh, unread stream
         * set on the config.
         */
        public void resetStep() {
            mCurrentStep = IMPORT_STEP_EXTRACT;
        }

        /**
         * The step constants are consecutive integers from 0 to 3, so one increment moves to the
         * next stage.
         */
        public void setNextStep() {
            mCurrentStep += 1;
        }

        public int currentStep() {
            return mCurrentStep;
        }

        public void setExtractedScene(SoundScene scene) {
            mScene = scene;
        }

        public SoundScene extractedScene() {
            return mScene;
        }

        public void setAutoPlay(boolean autoPlay) {
            mAutoPlay = autoPlay;
        }

        public boolean autoPlay() {
            return mAutoPlay;
        }

        public boolean hasWarnings() {
            return mWarnings.size() != 0;
        }

        public void setOverwrite(boolean overwrite) {
            mOverwrite = overwrite;
        }

        public boolean overwrite() {
            return mOverwrite;
        }
    }

    /**
     * Callbacks reporting a failed import, one finished import, or a finished batch of imports.
     */
    public static interface ImportCompleteListener {
        public void onImportException(Exception e);
        public void onImportComplete(ImportConfig result);
        public void onImportBatchComplete(List<ImportConfig> results);
    }

    /**
     * Carries the config so the handler can read its result code, decide whether the problem is a
     * warning, and pass the same config back to resume.
     */
    public static class ImportException extends Exception {
        private ImportConfig mImportConfig;

        public ImportException(ImportConfig result, String message) {
            super(message);
            mImportConfig = result;
        }

        public ImportConfig getImportConfig() {
            return mImportConfig;
        }

        /**
         * Codes 1 to 4 count as warnings. For example, a result of IMPORT_WARNING_SCENE_EXISTS (2)
         * returns true, while IMPORT_ERROR_MIX_LIMIT (7) and IMPORT_OK (0) both return false.
         */
        public boolean isWarning() {
            int result = mImportConfig.result();
            boolean isWarning = (
                    result == IMPORT_WARNING_MISSING_SOUNDS ||
                            result == IMPORT_WARNING_QUALITY_DOWNGRADE ||
                            result == IMPORT_WARNING_QUALITY_MONO ||
                            result == IMPORT_WARNING_SCENE_EXISTS
            );

            return isWarning;
        }
    }

    /**
     * Error result codes. Their range must stay apart from the warning codes 1 to 4 that isWarning
     * tests.
     */
    public static final int IMPORT_ERROR_UPDATE_APP = 5;
    public static final int IMPORT_ERROR_UPGRADE_APP = 6;
    public static final int IMPORT_ERROR_MIX_LIMIT = 7;
    public static final int IMPORT_ERROR_UNSPECIFIED = 8;

    public static final int IMPORT_WARNING_MISSING_SOUNDS = 1;
    public static final int IMPORT_WARNING_SCENE_EXISTS = 2;
    public static final int IMPORT_WARNING_QUALITY_DOWNGRADE = 3;
    public static final int IMPORT_WARNING_QUALITY_MONO = 4;

    /**
     * Intent actions that importBatch broadcasts through LocalBroadcastManager, with a "message"
     * extra holding the progress text.
     */
    public static final String IMPORT_ACTION_PREPARING = "com.zenvira.whitenoise.share.IMPORT_PREPARING";
    public static final String IMPORT_ACTION_SINGLES = "com.zenvira.whitenoise.share.IMPORT_SINGLES";
    public static final String IMPORT_ACTION_MIXES = "com.zenvira.whitenoise.share.IMPORT_MIXES";

    public static final int IMPORT_OK = 0;

    /**
     * These must stay consecutive and in this order, because importArchive tests them in sequence
     * and advances with setNextStep (plus one).
     */
    public static final int IMPORT_STEP_EXTRACT = 0;
    public static final int IMPORT_STEP_ERRORS = 1;
    public static final int IMPORT_STEP_WARNINGS = 2;
    public static final int IMPORT_STEP_INSTALL = 3;

    /**
     * At most one export progress dialog exists; showExportDialog dismisses the previous one
     * before creating another.
     */
    private static ProgressDialog mExportDialog;
    /**
     * Null until hasNewImportsAvailable first reads importCache.txt. markImportsAsSeen does
     * nothing while it is still null.
     */
    private static ArrayList<String> seenImportCache;

    /**
     * Loaded once by loadInstalledList and then reused. addInstalledFile and removeInstalledFile
     * change this same list in place before saving it.
     */
    private static ArrayList<String> installedImportsCache;

    public final static String LOG_TAG = "WhiteNoiseShare";

    /**
     * A name that is already listed causes no write. Otherwise the whole list is rewritten, and
     * getWNAFileFilter hides that archive from then on.
     */
    public static void addInstalledFile(Context ctx, String filename) {
        Log.d(LOG_TAG, "Adding import file " + filename + " to installed list.");

        ArrayList<String> installedFiles = loadInstalledList(ctx);
        if (!installedFiles.contains(filename)) {
            installedFiles.add(filename);
            saveInstalledList(ctx, installedFiles);
        }
    }

    /**
     * A null scene makes the two-argument version fall back to the engine's active scene.
     */
    public static String buildShareMessage(Context ctx) {
        return buildShareMessage(ctx, null);
    }

    /**
     * Deletes every extracted file, logging any that fail, then has the engine remove orphaned
     * files. It does not change the config's step or result; callers set the result themselves.
     */
    public static void cancelImportArchive(Context context, ImportConfig config) {
        List<String> importedFiles = config.files();
        for (String path : importedFiles) {
            boolean result = Utils.fileRemove(path);
            if (!result)
                Log.e(LOG_TAG, "Failed to remove file: " + path);
            Log.d(LOG_TAG, "Remove file " + path + " result: " + result);
        }
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        engine.removeOrphanedFiles();
    }

    /**
     * Fatal checks, run in a fixed order. Every failure here first deletes the extracted files
     * with cancelImportArchive, then sets an error code and throws, so the files are already gone
     * when the caller sees the exception.
     */
    private static ImportConfig checkImportForErrors(Context context, ImportConfig config) throws ImportException {
        SoundScene scene = config.extractedScene();
        int contentType = scene.getContentType();
        int version = scene.getVersion();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        boolean isSoundScene = (contentType == SoundScene.CONTENT_SOUND);
        boolean isMix = (contentType == SoundScene.CONTENT_MIX);

        Log.d(LOG_TAG, "Created import scene with version = " + version + " contentType = " + contentType);
        String appName = Utils.getAppName(context);
        // Built in advance because three failures share it: an unknown content type, a version
        // above the supported one, and an audio format that cannot be played.
        String updateMessage = String.format(context.getString(R.string.error_newer_version), appName);
        // Any content type other than a single sound or a mix is reported as needing an app update
        // rather than as an invalid file.
        if (!isSoundScene && !isMix) {
            Log.e(LOG_TAG, "Failing import for unknown contentType = " + contentType);
            cancelImportArchive(context, config);
            config.setResult(IMPORT_ERROR_UPDATE_APP);
            throw new ImportException(config, updateMessage);
        }

        // Engine feature flags are checked per content type. For example, a mix archive fails here
        // when mix importing is off, even if single importing is on.
        if (isSoundScene) {
            if (!engine.isSingleImportingEnabled()) {
                cancelImportArchive(context, config);
                String message = context.getString(R.string.error_sound_importing_unsupported);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }
        } else if (isMix) {
            if (!engine.isMixImportingEnabled()) {
                cancelImportArchive(context, config);
                String message = context.getString(R.string.error_mix_importing_unsupported);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }
        }

        // Runs before the version check, so a malformed scene reports error_file_invalid instead
        // of the update message.
        boolean isValidImport = SoundInfoUtils.isValidScene(context, scene, config.rootDir());
        if (!isValidImport) {
            cancelImportArchive(context, config);
            String message = context.getString(R.string.error_file_invalid);
            config.setResult(IMPORT_ERROR_UNSPECIFIED);
            throw new ImportException(config, message);
        }

        // Our version does not support this version!
        int supportedVersion = 2;
        // Any version up to 2 passes. For example, version 3 is refused with
        // IMPORT_ERROR_UPDATE_APP and the newer-version message.
        if (version > supportedVersion) {
            Log.d(LOG_TAG, "Failing import for unknown version = " + version + " wnd version = " + supportedVersion);
            cancelImportArchive(context, config);
            config.setResult(IMPORT_ERROR_UPDATE_APP);
            throw new ImportException(config, updateMessage);
        }

        // Only single sounds get per-file checks here. Sounds inside a mix are handled in
        // checkImportForWarnings.
        if (isSoundScene) {
            // Check for the single sound metadata and audio file
            if (scene.getSoundCount() <= 0) {
                cancelImportArchive(context, config);
                String message = context.getString(R.string.error_sound_info_incomplete);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }

            SoundInfo soundInfo = scene.getSound(0);
            // The audio is looked up in the extraction root, because installImport has not moved
            // any files into the data directory yet.
            String audioPath = SoundInfoUtils.findAudioFileInDirectory(config.rootDir(), soundInfo.getFilename());
            if (audioPath == null || audioPath.length() == 0) {
                cancelImportArchive(context, config);
                String message = context.getString(R.string.error_sound_missing);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }

            // Corruption is tested before playability, so a damaged file reports
            // error_sound_corrupt rather than the update message.
            if (SoundInfoUtils.isCorrupt(context, audioPath)) {
                cancelImportArchive(context, config);
                String message = context.getString(R.string.error_sound_corrupt);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }

            boolean canPlaySound = SoundInfoUtils.canPlay(context, audioPath);
            if (!canPlaySound) {
                // This sound's format is not supported on this platform!
                cancelImportArchive(context, config);
                String message = updateMessage;
                config.setResult(IMPORT_ERROR_UPDATE_APP);
                throw new ImportException(config, message);
            }

            // The audio must be deletable and the sound must not be a bundled asset. Otherwise the
            // import is refused with error_sound_export_flag.
            boolean canExportSound = SoundInfoUtils.canDeleteAudio(context, audioPath) && !SoundInfoUtils.isAsset(context, soundInfo);
            if (!canExportSound) {
                cancelImportArchive(context, config);
                String message = context.getString(R.string.error_sound_export_flag);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }
        }

        return config;
    }

    /**
     * Non-fatal checks that throw without calling cancelImportArchive, so the extracted files stay
     * on disk. importArchive does not reach setNextStep, so calling it again with the same config
     * repeats this stage. Only the first problem found in a call is raised.
     */
    private static ImportConfig checkImportForWarnings(Context context, ImportConfig config) throws ImportException {
        SoundScene scene = config.extractedScene();
        int contentType = scene.getContentType();
        int version = scene.getVersion();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        boolean isSoundScene = (contentType == SoundScene.CONTENT_SOUND);
        boolean isMix = (contentType == SoundScene.CONTENT_MIX);

        if (isSoundScene) {
            boolean isStockSound = SoundInfoUtils.isStockSound(context, scene);
            // The mono check is skipped only for a stock sound flagged "market". A stock sound
            // without that flag, or any non-stock sound, is checked.
            if (!isStockSound || !scene.getBoolForKey("market", false)) {
                SoundInfo soundInfo = scene.getSound(0);
                String audioPath = SoundInfoUtils.findAudioFileInDirectory(config.rootDir(), soundInfo.getFilename());

                boolean monoPlayback = engine.isMonoPlayback();
                boolean stereoSound = SoundInfoUtils.isStereoSound(context, scene, audioPath);
                // A stereo file on an engine set to mono playback raises
                // IMPORT_WARNING_QUALITY_MONO with the scene label in the message.
                if (stereoSound && monoPlayback) {
                    String message = String.format(context.getString(R.string.error_import_sound_quality_mono), scene.getLabel());
                    config.setResult(IMPORT_WARNING_QUALITY_MONO);
                    throw new ImportException(config, message);
                }
            }
        } else if (isMix) {
            // Look at all sounds currently referenced (including modified system sounds) and update their references.
            List<SoundInfo> allSounds = scene.getAllSounds();
            // Only sounds the engine does not already know are considered. An upgraded version is
            // swapped in silently. The first sound that can only be downgraded is swapped into the
            // scene and then throws, so later sounds are not examined in that call.
            for (int i = 0; i < allSounds.size(); i++) {
                SoundInfo soundInfo = allSounds.get(i);
                if (engine.findSoundSceneWithId(soundInfo.getUUID()) == null) {
                    SoundInfo upgradedSound = engine.getUpgradedSound(soundInfo);
                    SoundInfo downgradedSound = engine.getDowngradedSound(soundInfo);

                    if (upgradedSound != null) {
                        Log.d(LOG_TAG, "Upgrading sound in mix.");
                        scene.replaceSound(soundInfo, upgradedSound);
                    } else if (downgradedSound != null) {
                        Log.d(LOG_TAG, "Downgrading sound in mix.");
                        scene.replaceSound(soundInfo, downgradedSound);
                        String message = String.format(context.getString(R.string.error_import_sound_quality_downgrade), scene.getLabel());
                        config.setResult(IMPORT_WARNING_QUALITY_DOWNGRADE);
                        throw new ImportException(config, message);
                    }
                }
            }

            // Check for missing sounds in the mix.
            String rootDir = config.rootDir();
            boolean hasMissingSounds = SoundInfoUtils.hasMissingSounds(context, scene);

            // The warning is raised only when sounds are missing from the app and also absent from
            // the archive's own folder, since sounds shipped in the archive are installed with it.
            if (hasMissingSounds && SoundInfoUtils.hasMissingSoundsInDirectory(context, scene, rootDir)) {
                String message = String.format(context.getString(R.string.warning_missing_sounds), scene.getLabel());
                config.setResult(IMPORT_WARNING_MISSING_SOUNDS);
                throw new ImportException(config, message);
            }
        }

        return config;
    }

    /**
     * Run by installImport at the install step. A SCENE_EXISTS warning keeps the extracted files,
     * so the caller can set overwrite and retry. The limit errors call cancelImportArchive before
     * throwing.
     */
    private static ImportConfig checkInstallErrorsAndWarnings(Context context, ImportConfig config) throws ImportException {
        SoundScene scene = config.extractedScene();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        boolean overwrite = config.overwrite();

        if (!overwrite) {
            int contentType = scene.getContentType();
            if (contentType == SoundScene.CONTENT_SOUND) {
                List<SoundScene> soundList = engine.getScenesForList("sounds");
                // Relies on SoundScene equality to find an already installed copy of the same
                // scene.
                boolean contains = soundList.contains(scene);
                if (contains) {
                    boolean isStockSound = SoundInfoUtils.isStockSound(context, scene);
                    boolean isRemastered = scene.getBoolForKey("market", false);
                    // A stock sound flagged "market" gets the remastered wording; every other
                    // existing sound gets the generic scene-exists text.
                    String message = (isStockSound && isRemastered) ? String.format(context.getString(R.string.warning_scene_stock_remastered), scene.getLabel()) : String.format(context.getString(R.string.warning_scene_exists), scene.getLabel());
                    config.setResult(IMPORT_WARNING_SCENE_EXISTS);
                    throw new ImportException(config, message);
                }

                // If this is a recording or a user imported sound then check the max imports setting
                boolean isRecording = SoundInfoUtils.isRecording(context, scene);
                boolean allowEdit = SoundInfoUtils.canEdit(context, scene);
                // Editable recordings count against the recording limit. Every other single sound
                // counts against the imports limit.
                if (isRecording && allowEdit) {
                    int maxRecordings = engine.getMaxRecordings();
                    int numRecordings = engine.getRecordingCount();
                    // A limit of zero or less means unlimited. For example, a maximum of 5 with 5
                    // recordings already installed fails with IMPORT_ERROR_UPGRADE_APP, while a
                    // maximum of 0 never fails.
                    if (numRecordings >= maxRecordings && maxRecordings > 0) {
                        cancelImportArchive(context, config);
                        String message = String.format(context.getString(R.string.error_max_recordings), maxRecordings);
                        config.setResult(IMPORT_ERROR_UPGRADE_APP);
                        throw new ImportException(config, message);
                    }
                } else {
                    int maxImports = engine.getMaxImports();
                    int numImports = engine.getImportCount();
                    if (numImports >= maxImports && maxImports > 0) {
                        cancelImportArchive(context, config);
                        String message = String.format(context.getString(R.string.error_max_downloads), maxImports);
                        config.setResult(IMPORT_ERROR_UPGRADE_APP);
                        throw new ImportException(config, message);
                    }
                }
            } else if (contentType == SoundScene.CONTENT_MIX) {
                List<SoundScene> mixList = engine.getScenesForList("mixes");
                boolean contains = mixList.contains(scene);
                if (contains) {
                    String message = String.format(context.getString(R.string.warning_scene_exists), scene.getLabel());
                    config.setResult(IMPORT_WARNING_SCENE_EXISTS);
                    throw new ImportException(config, message);
                }

                // Check for max mixes
                int numMixes = engine.getScenesForList("mixes").size();
                int maxMixes = engine.getMaxMixes();
                // Unlike the sound limits, there is no zero guard here. For example, a maximum of
                // 10 with 10 mixes installed fails with IMPORT_ERROR_MIX_LIMIT.
                if (numMixes >= maxMixes) {
                    cancelImportArchive(context, config);
                    String message = String.format(context.getString(R.string.error_max_mixes), maxMixes);
                    config.setResult(IMPORT_ERROR_MIX_LIMIT);
                    throw new ImportException(config, message);
                }
            } else {
                // An unknown type at this stage sets an error and throws without calling
                // cancelImportArchive.
                String message = context.getString(R.string.error_unknown);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, message);
            }
        }

        return config;
    }

    /**
     * Errors from dismiss are ignored, and the reference is cleared only after a successful
     * dismiss.
     */
    private static void closeExportDialog() {
        try {
            if (mExportDialog != null) {
                mExportDialog.dismiss();
                mExportDialog = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the first .plist in extraction order into the scene. If the .plist is missing or
     * cannot be parsed, the archive is cancelled and an IOException is thrown; no result code is
     * set on the config in that case.
     */
    private static ImportConfig createSceneFromData(Context context, ImportConfig config) throws Exception {
        SoundScene scene = null;

        String plistFile = null;
        List<String> files = config.files();
        for (String file : files) {
            if (file.endsWith(".plist")) {
                plistFile = file;
                break;
            }
        }

        boolean missingFiles = (plistFile == null);

        if (!missingFiles) {
            File source = new File(plistFile);
            if (source != null)
                scene = SoundParser.parsePropertyList(source);

            // Attempted to import invalid file
            if (scene == null) {
                cancelImportArchive(context, config);
                throw new IOException(context.getString(R.string.error_sound_info_reading));
            }
        } else {
            cancelImportArchive(context, config);
            String message = context.getString(R.string.error_sound_info_missing);
            throw new IOException(message);
        }

        String filename = null;
        String importName = config.importName();
        // An explicit import name takes priority; otherwise the last path segment of the import
        // URI is used. For example, a URI ending in Rain.wna gives "Rain.wna".
        if (importName != null && importName.length() > 0) {
            filename = importName;
        } else {
            Uri uri = config.importUri();
            if (uri != null) {
                List<String> segments = uri.getPathSegments();
                int lastIndex = segments.size() - 1;
                if (lastIndex >= 0) {
                    filename = segments.get(lastIndex);
                }
            }
        }

        // The name is stored only when it ends in .wna or .WNA, so a mixed-case ending such as
        // .Wna is not kept. installImport later records this name as installed.
        if (filename != null && (filename.endsWith(".wna") || filename.endsWith(".WNA"))) {
            scene.getDictionary().put("importFilename", filename);
        }

        // The scene metadata is checked against the extraction root before the scene is stored for
        // the later steps.
        SoundInfoUtils.verifySoundSceneMeta(context, scene, config.rootDir());
        config.setExtractedScene(scene);

        return config;
    }

    /**
     * Mixes get a "Mix" suffix, so a sound and a mix with the same label get different names. For
     * example, a mix labelled "Ocean Waves" becomes "OceanWavesMix".
     */
    public static String createShareName(SoundScene scene) {
        String label = scene.getLabel();
        String result  = createShareNameFromLabel(label);

        int contentType = scene.getContentType();
        if (contentType == SoundScene.CONTENT_MIX) {
            result += "Mix";
        }

        return result;
    }

    /**
     * Removes commas, spaces, periods and the file and path separators, then percent-encodes
     * whatever remains. For example, "Rain, Vol. 2" becomes "RainVol2". A null label gives "".
     */
    public static String createShareNameFromLabel(String label) {
        if (label == null)
            return "";

        String result = label;
        result = result.replace(",", "");
        result = result.replace(" ", "");
        result = result.replace(".", "");
        result = result.replace(File.separator, "");
        result = result.replace(File.pathSeparator, "");
        result = Uri.encode(result);

        return result;
    }

    /**
     * Writes the scene into a .wna zip and returns the file's path. With showToUser the zip goes
     * in the public data folder; otherwise it goes under "shared" in the preferred data folder.
     * Any failure while writing the zip is logged and rethrown with the generic error_unknown
     * text.
     */
    private static String exportSoundScene(Context ctx, SoundScene scene, boolean showToUser) throws Exception {
        // These checks run before the try block, so their specific messages reach the caller
        // unchanged.
        if (scene == null || !SoundInfoUtils.canDeleteOrShare(ctx, scene)) {
            throw new Exception("Export failed. Invalid sound or sound cannot exported.");
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        boolean canExportMixes = engine.isMixExportingEnabled();
        boolean canExportSound = engine.isSingleExportingEnabled();

        // When both kinds of export are disabled, a general message is used. After that the check
        // is per type, and content types other than sound or mix pass through.
        if (!canExportMixes && !canExportSound) {
            throw new Exception(ctx.getString(R.string.error_exporting_unsupported));
        }

        int contentType = scene.getContentType();
        if (contentType == SoundScene.CONTENT_MIX) {
            if (!canExportMixes) {
                throw new Exception(ctx.getString(R.string.error_mix_exporting_unsupported));
            }
        } else if (contentType == SoundScene.CONTENT_SOUND) {
            if (!canExportSound) {
                throw new Exception(ctx.getString(R.string.error_sound_exporting_unsupported));
            }
        }

        String path;
        String zipFile;

        if (showToUser) {
            if (!Utils.isExternalStorageAvailable()) {
                throw new Exception(ctx.getString(R.string.android_error_storage_unavailable));
            }

            path = Utils.getPublicDataDir(ctx);
            zipFile = path + createShareName(scene, ".wna");

            File dataDir = new File(path);
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                throw new Exception(ctx.getString(R.string.error_create_data_directory));
            }
        } else {
            path = Utils.getPreferredDataDir(ctx);
            zipFile = Utils.getPreferredDataDirWithFile(ctx, "shared", createShareName(scene, ".wna"));
        }

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            String filename = scene.getFilename();

            // Makes sure the directory ends with a separator before the plist path is joined. For
            // example, "/data/wn" becomes "/data/wn/".
            if (path.charAt(path.length() - 1) != File.separatorChar) {
                path += File.separatorChar;
            }

            boolean deleteAfterSaving = false;

            String plistPath = path + filename + ".plist";
            File sourceFile = new File(plistPath);
            // When no plist exists, a temporary one is serialized from the scene, zipped, and then
            // deleted, so the export leaves no new plist behind.
            if (!sourceFile.exists()) {
                deleteAfterSaving = true;
                Log.d(LOG_TAG, "Plist file does not exist, saving plist file for export.");

                String plist = scene.serializeToPropertyList();
                PrintWriter pw = new PrintWriter(sourceFile);
                pw.write(plist);
                pw.close();
            }

            saveFileToZip(zos, plistPath);
            if (deleteAfterSaving) {
                Log.d(LOG_TAG, "Removing plist file created for export.");
                boolean result = sourceFile.delete();
                if (!result)
                    Log.w(LOG_TAG, "Failed to delete plist file at path: " + sourceFile.getAbsolutePath());
            }

            // Unique sounds, so a sound used several times in a mix is zipped only once. Bundled
            // assets are left out. A missing image or audio file is only logged, and the export
            // continues.
            List<SoundInfo> sounds = scene.getUniqueSounds();
            for (SoundInfo info : sounds) {
                if (SoundInfoUtils.isAsset(ctx, info)) {
                    continue;
                }

                String imagePath = SoundInfoUtils.findImageForSound(ctx, info);
                if (imagePath != null && imagePath.length() > 0) {
                    saveFileToZip(zos, imagePath);
                } else {
                    Log.d(LOG_TAG, "WARNING: Unable to locate image file for sound: " + info.getLabel());
                }

                String audioPath = SoundInfoUtils.findAudioFileWithName(ctx, info.getFilename());
                if (audioPath != null && audioPath.length() > 0) {
                    saveFileToZip(zos, audioPath);
                } else {
                    Log.w(LOG_TAG, "WARNING: Unable to locate audio file for sound: " + info.getLabel());
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Export failed: " + ex.getMessage());
            String message = ctx.getString(R.string.error_unknown);
            throw new Exception(message);
        }

        return zipFile;
    }

    /**
     * Writes each entry into targetRoot and returns the entries that were written. Data is copied
     * in 1 KiB chunks, and read stops at the end of the current entry. An entry whose canonical
     * path leaves the root is skipped: "../x.plist" is dropped, while "sub/../x.plist" is kept.
     */
    private static ArrayList<ZipEntry> extract(ZipInputStream in, String targetRoot) throws IOException {
        ArrayList<ZipEntry> items = new ArrayList<ZipEntry>();
        // The trailing separator keeps a sibling folder from passing the prefix test. For example,
        // "/tmp-other/a" does not start with "/tmp/".
        String canonicalRoot = new File(targetRoot).getCanonicalPath() + File.separator;

        for (ZipEntry ze; (ze = in.getNextEntry()) != null; ) {
            String name = ze.getName();
            // An entry named exactly "../" is skipped before the canonical check runs.
            String ignoreDir = ".." + File.separator;
            if (name.equalsIgnoreCase(ignoreDir))
                continue;

            // Skip entries that would be written outside the target directory
            if (!new File(targetRoot, name).getCanonicalPath().startsWith(canonicalRoot))
                continue;

            items.add(ze);

            String filename = targetRoot + File.separator + name;

            try (FileOutputStream fos = new FileOutputStream(filename)) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    fos.write(buf, 0, n);
                }
            }

            Log.d(LOG_TAG, "Extracted " + name + " to " + targetRoot + File.separator + name);
        }

        return items;
    }

    /**
     * Extracts into rootDir, which defaults to the data folder's "tmp" directory, and stores the
     * absolute path of every written entry in the config. The source stream is closed on the
     * storage and folder failures as well as after extraction, whether or not it succeeds.
     */
    private static ImportConfig extractImportData(Context context, ImportConfig config) throws Exception {
        if (!Utils.isExternalStorageAvailable()) {
            config.closeStream();
            String message = context.getString(R.string.android_error_storage_unavailable);
            throw new IOException(message);
        }

        String rootDir = config.rootDir();
        if (rootDir == null || rootDir.length() == 0) {
            // Defaults to the data folder plus "/tmp/". Storing it on the config makes later steps
            // and cancelImportArchive use the same root.
            rootDir = Utils.getDataDir(context) + File.separator + "tmp" + File.separator;
            config.setRootDir(rootDir);
        }

        // Create the temporary location
        File tmp = new File(rootDir);
        // The directory is created only when it does not already exist.
        if (!tmp.isDirectory() && !tmp.mkdirs()) {
            config.closeStream();
            String message = context.getString(R.string.error_create_data_directory);
            throw new IOException(message);
        }

        ArrayList<ZipEntry> files;
        // The finally block closes the config's stream even when extract throws.
        // try-with-resources also closes the ZipInputStream wrapped around it.
        try (ZipInputStream stream = new ZipInputStream(config.stream())) {
            files = extract(stream, tmp.getAbsolutePath());
        } finally {
            config.closeStream();
        }

        // Add the files to the config object
        ArrayList<String> fileNames = new ArrayList<String>(files.size());
        // Paths are rebuilt from the entry names relative to tmp, which matches where extract
        // wrote each file.
        for (ZipEntry file : files) {
            String filename = file.getName();
            File extractedFile = new File(tmp, filename);
            fileNames.add(extractedFile.getAbsolutePath());
        }
        config.setFiles(fileNames);

        return config;
    }

    /**
     * Removes, in place, scenes that can be deleted or shared but fail validateImport, and returns
     * true if any were removed. Scenes that cannot be deleted or shared are always kept. A null
     * list returns false.
     */
    public static boolean filterImports(Context context, ArrayList<SoundScene> scenes) {
        boolean cleanUp = false;

        if (scenes == null) {
            Log.e(LOG_TAG, "Sound list is null and not valid");
            return false;
        }

        Iterator<SoundScene> it = scenes.iterator();
        while (it.hasNext()) {
            SoundScene scene = it.next();
            boolean canDeleteOrShare = SoundInfoUtils.canDeleteOrShare(context, scene);
            if (canDeleteOrShare && !validateImport(context, scene)) {
                Log.e(LOG_TAG, "Removing invalid scene: " + scene.getLabel() + " (" + scene.getUUID() + ")");
                it.remove();
                cleanUp = true;
            }
        }

        return cleanUp;
    }

    /**
     * Keeps the first maxImports shareable non-recording scenes in list order and removes the
     * rest. For example, a maximum of 2 with three such scenes removes the third. Decrementing
     * after a removal holds the count at the limit, so each later one is removed too. A limit of
     * zero or less returns false at once.
     */
    public static boolean filterMaxImports(Context context, ArrayList<SoundScene> list) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        int maxDownloads = engine.getMaxImports();
        if (maxDownloads <= 0)
            return false;

        int importCount = 0;

        boolean removedItem = false;

        Iterator<SoundScene> it = list.iterator();
        while (it.hasNext()) {
            SoundScene scene = it.next();
            boolean canDeleteOrShare = SoundInfoUtils.canDeleteOrShare(context, scene);
            boolean isImport = !SoundInfoUtils.isRecording(context, scene);
            if (canDeleteOrShare && isImport) {
                importCount += 1;
                if (importCount > engine.getMaxImports()) {
                    Log.d(LOG_TAG, "User has over max imports (" + engine.getMaxImports() + ") Removing " + scene.getLabel() + ".");
                    it.remove();
                    importCount -= 1;
                    removedItem = true;
                }
            }
        }

        return removedItem;
    }

    /**
     * Like filterMaxImports, but only editable, shareable recordings are counted. For example, a
     * maximum of 1 with two such recordings removes the second.
     */
    public static boolean filterMaxRecordings(Context context, ArrayList<SoundScene> list) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        int maxRecordings = engine.getMaxRecordings();
        if (maxRecordings <= 0)
            return false;

        boolean removedItem = false;
        int recordingCount = 0;

        Iterator<SoundScene> it = list.iterator();
        while (it.hasNext()) {
            SoundScene scene = it.next();
            boolean canDeleteOrShare = SoundInfoUtils.canDeleteOrShare(context, scene);
            boolean isRecording = SoundInfoUtils.isRecording(context, scene);
            boolean allowEdit = SoundInfoUtils.canEdit(context, scene);
            if (canDeleteOrShare && isRecording && allowEdit) {
                recordingCount += 1;
                if (recordingCount > engine.getMaxRecordings()) {
                    Log.d(LOG_TAG, "User has over max recordings (" + engine.getMaxRecordings() + ") Removing " + scene.getLabel() + ".");
                    it.remove();
                    recordingCount -= 1;
                    removedItem = true;
                }
            }
        }

        return removedItem;
    }

    /**
     * Returns the names accepted by the filter as File objects under dir. A missing or unreadable
     * folder gives an empty list, because File.list returns null.
     */
    public static List<File> getImportAbsoluteFileList(Context ctx, String dir, FilenameFilter filter) {
        File rootDir = new File(dir);
        String[] fileList = rootDir.list(filter);

        List<File> files = new ArrayList<File>();
        if (fileList != null) {
            for (String filename : fileList) {
                File f = new File(dir, filename);
                files.add(f);
            }
        }

        return files;
    }

    /**
     * Returns bare file names from three folders: Download on external storage, an app folder
     * named after app_name, and the market data folder. A name found in two folders appears twice,
     * and the filter drops archives already installed.
     */
    public static List<String> getImportList(Context context) {
        FilenameFilter filter = getWNAFileFilter(context);

        // Searches for imports in the download folder, app data folder and market data folder
        String downloadRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
        File downloadDir = new File(downloadRoot);

        String appName = context.getResources().getString(R.string.app_name);
        String appRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ZENVIRA" + File.separatorChar + appName;
        File appDir = new File(appRoot);

        // Find all files in the private storage path
        String systemDir = Utils.getMarketDataDir(context);
        File sysDir = new File(systemDir);

        // Get the path listings for all paths
        String[] downloadFiles = downloadDir.list(filter);
        String[] appFiles = appDir.list(filter);
        String[] systemFiles = sysDir.list(filter);

        // Merge all lists into a single list
        List<String> imports = new ArrayList<String>();

        if (downloadFiles != null) {
            imports.addAll(Arrays.asList(downloadFiles));
        }

        if (appFiles != null) {
            imports.addAll(Arrays.asList(appFiles));
        }

        if (systemFiles != null) {
            imports.addAll(Arrays.asList(systemFiles));
        }

        return imports;
    }

    /**
     * Same names as getImportList, copied into an array in the same order.
     */
    public static String[] getImportsAvailable(Context context) {
        List<String> imports = getImportList(context);
        return imports.toArray(new String[imports.size()]);
    }

    /**
     * Returns labels in display order, and performShareAction matches on these same strings.
     * Market upload appears only when the scene can be uploaded and uploads are enabled. Photo
     * always appears. Email and export appear only for scenes that can be deleted or shared. A
     * null scene or context gives an empty list.
     */
    public static List<CharSequence> getShareActionsForScene(Context ctx, SoundScene scene) {
        if (scene == null || ctx == null)
            return new ArrayList<CharSequence>();

        String shareWebsite = ctx.getString(R.string.share_to_market);
        String sharePhoto = ctx.getString(R.string.share_photo);
        String shareEmail = ctx.getString(R.string.share_email_sound);
        String shareExport = ctx.getString(R.string.share_export_sound);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        boolean shareToMarket = engine.isMarketUploadEnabled();

        List<CharSequence> options = new ArrayList<CharSequence>();
        if (SoundInfoUtils.canUploadScene(ctx, scene) && shareToMarket)
            options.add(shareWebsite);
        options.add(sharePhoto);

        if (SoundInfoUtils.canDeleteOrShare(ctx, scene)) {
            options.add(shareEmail);
            options.add(shareExport);
        }

        return options;
    }

    /**
     * Accepts names whose last three characters are "wna" or "WNA" and that are not on the
     * installed list. The installed list is cached, so checking each name does not reread the
     * file.
     */
    public static FilenameFilter getWNAFileFilter(final Context ctx) {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                boolean extensionOK = name.endsWith("wna") || name.endsWith("WNA");

                boolean isInstalled = isFileInstalled(ctx, name);
                return extensionOK && !isInstalled;
            }
        };

        return filter;
    }

    public static boolean hasImportsAvailable(Context context) {
        List<String> files = getImportList(context);
        return files.size() > 0;
    }

    /**
     * Returns true when any current import name is missing from the seen cache. The cache is
     * loaded on the first call only. If importCache.txt cannot be read, the cache stays empty and
     * every import counts as new.
     */
    public static boolean hasNewImportsAvailable(Context context) {
        boolean hasNewItems = false;

        List<String> importFileItems = getImportList(context);
        int size = importFileItems.size();
        if (size ==  0)
            return false;

        if (seenImportCache == null) {
            try {
                seenImportCache = new ArrayList<String>();

                // Open the file for reading and read lines one by one
                FileInputStream in = context.openFileInput("importCache.txt");

                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String str;
                while((str = br.readLine()) != null) {
                    seenImportCache.add(str);
                }
                br.close();

                in.close();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to read import cache: " + ex.getMessage());
            }
        }

        for (String importFile : importFileItems) {
            boolean containsItem = seenImportCache.contains(importFile);
            hasNewItems = hasNewItems || !containsItem;
        }

        return hasNewItems;
    }

    /**
     * Adds each deletable sound of the installed mix as its own single at index 0 of the sounds
     * list. A sound is skipped when it is missing, when it is already listed, or when its limit is
     * reached. Limits and counts are read again for each sound, and a new SoundInfo reset for mix
     * use is wrapped in a fresh scene.
     */
    private static void installAllMixSounds(Context context, ImportConfig config) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        String soundsList = "sounds";
        int soundIndex = 0;

        SoundScene mix = config.extractedScene();
        List<SoundInfo> soundInfos = mix.getAllSounds();
        for (SoundInfo soundInfo : soundInfos) {
            // Skip sounds that cannot be deleted
            if (!SoundInfoUtils.canDelete(context, soundInfo))
                continue;

            // If the user has reached the max number of imports (downloads) or
            // max number of recordings then do not auto import enough to go over the user's limit.
            boolean allowRecordings = SoundInfoUtils.isRecording(context, soundInfo) && SoundInfoUtils.canEdit(context, soundInfo);
            // Editable recordings use the recording limit and every other sound uses the imports
            // limit, matching checkInstallErrorsAndWarnings. A limit of zero or less means
            // unlimited.
            if (allowRecordings) {
                int maxRecordings = engine.getMaxRecordings();
                int recordingsCount = engine.getRecordingCount();
                if (maxRecordings > 0 && recordingsCount >= maxRecordings) {
                    Log.d(LOG_TAG, "Skipping single scene from mix: at max recordings.");
                    continue;
                }
            } else {
                int maxDownloads = engine.getMaxImports();
                int downloadsCount = engine.getImportCount();
                if (maxDownloads > 0 && downloadsCount >= maxDownloads) {
                    Log.d(LOG_TAG, "Skipping single scene from mix: at max imports.");
                    continue;
                }
            }

            // If the sound file is missing, skip adding this as its own item.
            boolean soundMissing = SoundInfoUtils.isSoundMissing(context, soundInfo);
            if (soundMissing) {
                Log.d(LOG_TAG, "Skipping single scene from mix: sound is missing.");
                continue;
            }

            SoundInfo mediaSound = new SoundInfo(soundInfo);
            mediaSound.resetForMix();

            SoundScene mixPart = new SoundScene(mediaSound);

            List<SoundScene> list = engine.getScenesForList(soundsList);
            if (!list.contains(mixPart)) {
                engine.insertScene(mixPart, soundIndex, soundsList);
            }
        }
    }

    /**
     * Runs every stage from the config's current step onward in one call and returns the config
     * with IMPORT_OK once installed. A stage that throws leaves the step at that stage. A null
     * config throws without closing anything; a null context, or both import kinds disabled,
     * closes the stream first.
     */
    public static ImportConfig importArchive(Context context, ImportConfig config) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("Invalid import data. Data must not be null.");
        }

        if (context == null) {
            config.closeStream();
            throw new IllegalArgumentException("Invalid context. Context must not be null.");
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        boolean canInstallSingles = engine.isSingleImportingEnabled();
        boolean canInstallMixes = engine.isMixImportingEnabled();

        // Check the conditions for failure
        if (!canInstallSingles && !canInstallMixes) {
            config.closeStream();
            String message = context.getString(R.string.error_importing_unsupported);
            throw new Exception(message);
        }

        // Each step will perform different actions and success will advance the step
        // There are 4 steps to the import process
        if (config.currentStep() == IMPORT_STEP_EXTRACT) {
            config = extractImportData(context, config); // Extract and build our sound scene (Nothing optional at this step!!)
            config = createSceneFromData(context, config);
            config.setNextStep(); // If successful then go to the next step
        }

        // A resumed config enters the chain here. For example, importBatch advances to
        // IMPORT_STEP_ERRORS after extraction, so its call starts with the error checks.
        if (config.currentStep() == IMPORT_STEP_ERRORS) {
            config = checkImportForErrors(context, config); // Validate and return error if found (Nothing optional at this step!!)
            config.setNextStep(); // If successful then move to the next step
        }

        // A warning throws before setNextStep, so calling again with the same config repeats this
        // check.
        if (config.currentStep() == IMPORT_STEP_WARNINGS) {
            config = checkImportForWarnings(context, config); // Check and throw warnings (May or May not be fatal depending on user options)
            config.setNextStep();
        }

        if (config.currentStep() == IMPORT_STEP_INSTALL) {
            // Everything is good, install the result
            config = installImport(context, config);
            // installImport has already set IMPORT_OK.
            config.setResult(IMPORT_OK);
            return config;
        } else if (config.currentStep() > IMPORT_STEP_INSTALL || config.currentStep() < 0) {
            Log.e(LOG_TAG, "Import process reached an unknown step: " + config.currentStep());
        }

        return config;
    }

    /**
     * Works in two phases. First every archive is extracted and parsed and sorted into singles and
     * mixes. Then all singles are imported, followed by all mixes, each through importArchive
     * starting at the error step. Each failure is logged and the batch continues. It returns the
     * input list, whose configs now hold their results.
     */
    public static List<ImportConfig> importBatch(Context context, List<ImportConfig> imports) {
        Log.d(LOG_TAG, "Batch import: Extracting files.");

        // Prepare and extract our files for import
        List<ImportConfig> singles = new ArrayList<ImportConfig>();
        List<ImportConfig> mixes = new ArrayList<ImportConfig>();

        for (int i = 0; i < imports.size(); i++) {
            try {
                // The progress count is one-based. For example, the second of five archives passes
                // 2 and 5 to the template.
                String message = String.format(context.getString(R.string.import_batch_preparing_progress), i + 1, imports.size());
                notifyApp(context, IMPORT_ACTION_PREPARING, message);

                ImportConfig config = imports.get(i);
                // Failed until importArchive installs it, so a config that fails or is refused
                // before then is not counted as a success.
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                config = extractImportData(context, config);
                config = createSceneFromData(context, config);
                SoundScene scene = config.extractedScene();
                // A scene of any other content type is not queued for import, but its step still
                // advances.
                if (scene != null) {
                    if (scene.getContentType() == SoundScene.CONTENT_SOUND) {
                        singles.add(config);
                    } else if (scene.getContentType() == SoundScene.CONTENT_MIX) {
                        mixes.add(config);
                    }
                    config.setNextStep();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to batch import archive: " + ex.getMessage());
            }
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        // When single importing is disabled, every queued single is skipped and keeps the result
        // set during the first phase.
        if (engine.isSingleImportingEnabled()) {
            Log.d(LOG_TAG, "Batch import: Importing single scenes.");

            // Process the list of singles first.
            for (int i = 0; i < singles.size(); i++) {
                try {
                    ImportConfig config = singles.get(i);
                    String message = String.format(context.getString(R.string.import_batch_single_progress), i + 1, singles.size());
                    notifyApp(context, IMPORT_ACTION_SINGLES, message);

                    // Build and import our sound scene (Nothing optional at this step!!)
                    config = importArchive(context, config);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Failed to import single scene: " + ex.getMessage());
                }
            }
        }

        // Mixes run after all singles, so their sound lookups in checkImportForWarnings can find
        // singles installed earlier in this batch.
        if (engine.isMixImportingEnabled()) {
            Log.d(LOG_TAG, "Batch import: Importing mixes.");

            for (int i = 0; i < mixes.size(); i++) {
                try {
                    ImportConfig config = mixes.get(i);
                    String message = String.format(context.getString(R.string.import_batch_mix_progress), i + 1, mixes.size());
                    notifyApp(context, IMPORT_ACTION_MIXES, message);

                    // Build and import our sound scene (Nothing optional at this step!!)
                    config = importArchive(context, config);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Failed to import mix scene: " + ex.getMessage());
                }
            }
        }

        Log.d(LOG_TAG, "Batch import: Complete.");

        return imports;
    }

    /**
     * Runs the install checks, then stops playback if this scene is playing, moves the extracted
     * files into the data directory, and clears cached images. It then puts the scene back at its
     * previous index, or 0 if it is new, preloads its images, and records the archive name as
     * installed.
     */
    public static ImportConfig installImport(Context context, ImportConfig config) throws ImportException {
        config = checkInstallErrorsAndWarnings(context, config);
        SoundScene scene = config.extractedScene();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        SoundScene playing = engine.getPlayingScene();
        if (playing != null && playing.equals(scene)) {
            engine.stopSound();
        }

        // Move replacement files into place and overwrite if necessary
        List<String> files = config.files();
        for (String file : files) {
            // Each file keeps only its base name. For example, ".../tmp/rain.plist" moves to
            // rain.plist in the data directory. A failed move is only logged.
            int index = file.lastIndexOf(File.separator);
            if (index >= 0) {
                String filename = file.substring(index + 1, file.length());
                String result = Utils.getDataDirWithFile(context, filename);

                boolean success = Utils.fileMove(file, result);
                Log.d(LOG_TAG, "Moved " + file + " to " + result + " result: " + success);
            }
        }

        // Remove cached images for the scene
        SoundInfoUtils.removeCachedImages(context, scene);

        int index = 0;

        // The old scene's index is reused so a replaced scene keeps its position. A result of -1
        // (not found) becomes 0, the top.
        if (scene.isSound()) {
            index = engine.findIndexForScene(scene, "sounds");
            if (index < 0) {
                index = 0;
            }
        } else if(scene.isMix()) {
            index = engine.findIndexForScene(scene, "mixes");
            if (index < 0)
                index = 0;
        }

        // The old entry is removed before insertion, so the scene is not listed twice.
        engine.removeScene(scene, false);

        String foundImage = SoundInfoUtils.findImageForScene(context, scene);
        // Loads the picture and thumbnail only when an image exists; the returned drawables are
        // not used here.
        if (foundImage != null) {
            SoundInfoUtils.getPictureDrawableForScene(context, scene);
            SoundInfoUtils.getThumbnailDrawableForScene(context, scene);
        }

        if (scene.isSound()) {
            engine.insertScene(scene, index, "sounds");

            // Update scene thumbnails that contain this sound
            SoundInfo soundInfo = scene.getSound(0);
            if (soundInfo != null)
                engine.refreshScenesContainingSound(soundInfo);
        } else if (scene.isMix()) {
            engine.insertScene(scene, index, "mixes");
            installAllMixSounds(context, config);
        }

        // Falls back to createShareName(scene, ".wna"), the same name that exportSoundScene gives
        // its archives.
        String importFilename = scene.getStringForKey("importFilename");
        if (importFilename == null || importFilename.length() == 0) {
            importFilename = createShareName(scene, ".wna");
        }

        addInstalledFile(context, importFilename);

        config.setResult(IMPORT_OK);

        return config;
    }

    /**
     * Uses the cached installed list, so it reads the file at most once per process.
     */
    public static boolean isFileInstalled(Context ctx, String filename) {
        ArrayList<String> installedFiles = loadInstalledList(ctx);
        return installedFiles.contains(filename);
    }

    /**
     * Returns the shared static list. It first creates an empty cache file so that openFileInput
     * works on first use. If reading fails, the list keeps the lines read so far and is not read
     * again.
     */
    private static ArrayList<String> loadInstalledList(Context ctx) {
        if (installedImportsCache != null) {
            return installedImportsCache;
        }

        try {
            Log.d(LOG_TAG, "Loading installed imports cache.");

            installedImportsCache = new ArrayList<String>();

            File cacheFile = ctx.getFileStreamPath("installedCache.txt");
            if (cacheFile != null && !cacheFile.exists()) {
                boolean result = cacheFile.createNewFile();
                if (!result) {
                    Log.e(LOG_TAG, "Failed to create file at path: " + cacheFile.getAbsolutePath());
                }
            }

            // Open the file for reading and read lines one by one
            FileInputStream in = ctx.openFileInput("installedCache.txt");

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String str;
            while((str = br.readLine()) != null) {
                installedImportsCache.add(str);
            }
            br.close();

            in.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to load installed imports cache: " + ex.getMessage());
        }

        return installedImportsCache;
    }

    /**
     * Adds the current names to the in-memory cache, then writes only the current names to
     * importCache.txt, replacing what the file held.
     */
    public static void markImportsAsSeen(Context context) {
        if (seenImportCache == null)
            return;

        List<String> importFileItems = getImportList(context);
        for (String importFile : importFileItems) {
            boolean containsItem = seenImportCache.contains(importFile);
            if (!containsItem) {
                seenImportCache.add(importFile);
            }
        }

        saveImportList(context, importFileItems);
    }

    /**
     * Sends the broadcast through LocalBroadcastManager, so only receivers registered with it
     * inside this process get it.
     */
    private static void notifyApp(Context context, String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * An email export passes without the storage write permission. A plain export needs that
     * permission; without it a request is made and nothing is exported on this call. Scenes that
     * cannot be shared are ignored.
     */
    public static void performExportSoundScene(final Activity ctx, final SoundScene scene, final boolean asEmail) {
        if (scene == null)
            return;

        if (SoundInfoUtils.canDeleteOrShare(ctx, scene)) {
            boolean hasPermission = PermissionUtils.hasWritePermissions(ctx);
            if (asEmail || hasPermission) {
                Log.d(LOG_TAG, "Export sound scene: " + scene.getLabel() + " send email: " + asEmail);
                startExportBackground(ctx, scene, asEmail);
            } else {
                PermissionUtils.requestWritePermissions(ctx, R.string.permission_required, R.string.android_error_share_market_permission);
            }
        }
    }

    /**
     * The action is compared, ignoring case, with the localized labels that
     * getShareActionsForScene offers. For the market action the checks run in order: enabled and
     * uploadable, then permission, then market installed, then market version.
     */
    public static void performShareAction(final Activity ctx, String action, final SoundScene scene) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);

        String shareWebsite = ctx.getString(R.string.share_to_market);
        String sharePhoto = ctx.getString(R.string.share_photo);
        String shareEmail = ctx.getString(R.string.share_email_sound);
        String shareExport = ctx.getString(R.string.share_export_sound);

        if (shareWebsite.equalsIgnoreCase(action)) {
            MarketLoginData data = MarketLoginData.sharedInstance(ctx);
            data.refresh();

            boolean canShare = SoundInfoUtils.canUploadScene(ctx, scene);

            boolean enabled = engine.isMarketUploadEnabled();
            boolean isInstalled = engine.isMarketInstalled();
            boolean isSupported = engine.isMarketVersionSupportingUploads();

            boolean hasPermission = PermissionUtils.hasWritePermissions(ctx);

            int titleId = 0;
            int messageId = 0;
            int okayId = 0;

            String title = "";
            String message = "";
            String okayButton = "";
            String cancelButton = ctx.getString(R.string.cancel);

            DialogInterface.OnClickListener actionListener = null;

            // Disabled uploads and a missing permission both return at once, before any dialog
            // text is set.
            if (!enabled || !canShare) {
                Log.w(LOG_TAG, "Attempted to share to market, but sharing is disabled.");
                Toast.makeText(ctx, R.string.error_share_market_disabled, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!hasPermission) {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                PermissionUtils.requestPermissionWithAlert(ctx, permission, 0, ctx.getString(R.string.android_permission_storage_share_market));
                return;
            }

            // A missing or outdated market app fills in the dialog text. Empty text afterwards
            // means every check passed, so the upload goes ahead.
            if (!isInstalled) {
                Log.e(LOG_TAG, "Failed to share to market because the market app is not installed");
                titleId = R.string.share_to_market;
                messageId = R.string.share_error_market_install;
                okayId = R.string.download_market;

                title = ctx.getString(titleId);
                message = ctx.getString(messageId);
                okayButton = ctx.getString(okayId);

                actionListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Utils.getMarketAppUrl();
                        Utils.openURL(ctx, url);
                    }
                };
            } else if (!isSupported) {
                Log.e(LOG_TAG, "Failed to share to market because the market app is outdated.");
                titleId = R.string.share_to_market;
                messageId = R.string.share_error_market_update;
                okayId = R.string.update_market;

                title = ctx.getString(titleId);
                message = ctx.getString(messageId);
                okayButton = ctx.getString(okayId);

                actionListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Utils.getMarketAppUrl();
                        Utils.openURL(ctx, url);
                    }
                };
            }

            if (title.length() > 0 && message.length() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(okayButton, actionListener);
                alert.setNegativeButton(cancelButton, null);
                alert.create().show();
            } else {
                performShareSceneToMarket(ctx, scene);
            }
        } else if (sharePhoto.equalsIgnoreCase(action)) {
            performShareMessage(ctx, scene, true);
        } else if (shareEmail.equalsIgnoreCase(action)) {
            performExportSoundScene(ctx, scene, true);
        } else if (shareExport.equalsIgnoreCase(action)) {
            performExportSoundScene(ctx, scene, false);
        } else {
            Log.w(LOG_TAG, "Unknown share action: " + action);
        }
    }

    public static void performShareMessage(Activity current) {
        performShareMessage(current, null, true);
    }

    /**
     * A recording needs confirmation in a dialog that cannot be cancelled by tapping outside it.
     * In both cases, successful staging opens the market share screen with the scene UUID.
     */
    public static void performShareSceneToMarket(Context ctx, SoundScene scene) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        boolean canShare = SoundInfoUtils.canUploadScene(ctx, scene);

        if (!canShare) {
            Log.e(LOG_TAG, "Attempted to upload scene that cannot be shared or sharing is disabled.");
            return;
        }

        boolean isRecording = SoundInfoUtils.isRecording(ctx, scene);
        if (isRecording) {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.verify_recording)
                    .setMessage(R.string.verify_message)
                    .setPositiveButton(R.string.upload, (di, i) -> {
                        boolean result = shareSceneToMarket(ctx, scene);
                        Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);
                        if (result) {
                            Utils.openMarketShare(ctx, scene.getUUID());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            boolean result = shareSceneToMarket(ctx, scene);
            Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);
            if (result) {
                Utils.openMarketShare(ctx, scene.getUUID());
            }
        }
    }

    /**
     * A name that is not listed causes no write. Otherwise the updated list is saved, and the
     * archive becomes visible to getWNAFileFilter again.
     */
    public static void removeInstalledFile(Context ctx, String filename) {
        Log.d(LOG_TAG, "Removing import file " + filename + " to installed list.");

        ArrayList<String> installedFiles = loadInstalledList(ctx);
        if (installedFiles.contains(filename)) {
            installedFiles.remove(filename);
            saveInstalledList(ctx, installedFiles);
        }
    }

    /**
     * The entry name is the text after the last '/', so the archive has no folders. A path without
     * '/' is used whole, because lastIndexOf returns -1 and substring starts at 0.
     */
    private static void saveFileToZip(ZipOutputStream zos, String filePath) throws IOException {
        String filename = filePath.substring(filePath.lastIndexOf("/") + 1);

        ZipEntry ze = new ZipEntry(filename);
        zos.putNextEntry(ze);
        try (FileInputStream in = new FileInputStream(filePath)) {
            int len;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        }
        zos.closeEntry();
    }

    /**
     * Overwrites importCache.txt with one name per line through an 8 KiB buffer. Errors are only
     * logged.
     */
    private static void saveImportList(Context context, List<String> files) {
        try {
            // Save all items to the list
            FileOutputStream fos = context.openFileOutput("importCache.txt", Context.MODE_PRIVATE );
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( fos ), 8192);
            String str;
            for(int i = 0; i < files.size(); i++) {
                str = files.get(i);
                writer.write(str + '\n');
            }

            writer.close();
            fos.close();
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Error saving import cache: " + ex.getMessage());
        }
    }

    /**
     * Overwrites installedCache.txt with one name per line, the format loadInstalledList reads
     * back. Errors are only logged.
     */
    private static void saveInstalledList(Context ctx, List<String> files) {
        try {
            Log.d(LOG_TAG, "Saving installed imports cache.");

            // Save all items to the list
            FileOutputStream fos = ctx.openFileOutput("installedCache.txt", Context.MODE_PRIVATE );
            OutputStreamWriter writer = new OutputStreamWriter( fos );
            String str;
            for(int i = 0; i < files.size(); i++) {
                str = files.get(i);
                writer.write(str + '\n');
            }

            writer.close();
            fos.close();
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Failed to save installed imports cache: " + ex.getMessage());
        }
    }

    /**
     * The limit is 1024 * 1024 = 1,048,576 bytes. A 2 MB archive first shows a confirmation
     * dialog. A missing file has length 0 and goes straight to the chooser.
     */
    private static void sendEmailWithScene(final Activity context, final SoundScene scene, String path) {
        // Launch the share selection dialog in Android with the zip file included
        Log.d(LOG_TAG, "Sending email with path: " + path);

        final File file = new File(path);

        long MaxFileSize = 1024 * 1024; // Maximum file size that should be sent directly

        if (file.length() > MaxFileSize) {
            String message = context.getString(R.string.error_large_backup_message);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error_large_backup_title));
            builder.setMessage(message);
            builder.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showEmailChooser(context, scene, file);
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            builder.create().show();
        } else {
            showEmailChooser(context, scene, file);
        }
    }

    /**
     * Stages files in a per-UUID folder that is emptied and recreated each time. The files are
     * named "." plus the UUID, with .plist, .jpg, and for single sounds .wnd. It returns true only
     * when staging finishes, and each failure shows an alert before returning false.
     */
    private static boolean shareSceneToMarket(Context ctx, SoundScene scene) {
        try {
            String uuid = scene.getUUID();
            String szDir = Utils.getSharedDirWithFile(uuid, null);

            if (!szDir.endsWith(File.separator)) {
                szDir += File.separator;
            }

            String szPrefix = "." + uuid;
            File shareDir = new File(szDir);

            if (shareDir.exists()) {
                boolean removedDir = Utils.fileRemoveDirectory(szDir);
                if (!removedDir) {
                    Log.w(LOG_TAG, "Failed to delete shared file at path: " + shareDir.getAbsolutePath());
                }
            }

            // If the old folder could not be removed, mkdirs returns false here, and sharing stops
            // with the directory error.
            if (!shareDir.mkdirs()) {
                Log.e(LOG_TAG, "Failed to create shared directory: " + szDir);
                Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_directory));
                return false;
            }

            // Build and save the scene property list in our destination directory
            String plistFilename = szPrefix + ".plist";
            String szPlistPath = szDir + plistFilename;
            String plist = scene.serializeToPropertyList();
            PrintWriter pw = new PrintWriter(szPlistPath);
            pw.write(plist);
            pw.close();
            Log.d(LOG_TAG, "Saved property list file to: " + szPlistPath);

            String imageFilename = szPrefix + ".jpg";
            String szImagePath = szDir + imageFilename;
            final int MarketImageSize = 1024;


            // Every sound in a mix must be stock or from the market; the first sound that is
            // neither stops the share.
            if (scene.isMix()) {
                // Verify that all mixed sounds belong to the store or are available in the app currently. This means they have been downloaded from the market or are stock / remastered stock.
                List<SoundInfo> mixSounds = scene.getAllSounds();
                for (SoundInfo sound : mixSounds) {
                    boolean isStockSound = SoundInfoUtils.isStockSound(ctx, sound);
                    boolean isMarketSound = SoundInfoUtils.isMarketSound(sound);
                    if (isStockSound || isMarketSound) continue;

                    Log.e(LOG_TAG, "Sharing to Market requires that all sounds in the mix are downloaded from the Market or available in the application.");
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_mix_sounds));
                    return false;
                }

                // Generate an image for the mix we will submit to the store
                boolean success;
                // The mix image is rendered at 1024 by 1024. A null bitmap or a failed save is
                // only logged.
                int imageWidth = MarketImageSize;
                int imageHeight = MarketImageSize;
                Bitmap image = SoundInfoUtils.getPictureForSceneWithSize(ctx, scene, imageWidth, imageHeight);
                if (image != null) {
                    success = ImageUtils.saveBitmap(image, szImagePath, Bitmap.CompressFormat.JPEG);
                    Log.d(LOG_TAG, "Generated image for market result: " + success);
                }
            } else if (scene.isSound() && scene.getSoundCount() == 1) {
                SoundInfo sound = scene.getSound(0);
                if (sound == null) {
                    Log.e(LOG_TAG, "Failed to find sound info for market upload!");
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                    return false;
                }

                // Sounds that cannot be deleted do not support sharing
                boolean shouldShare = SoundInfoUtils.canDelete(ctx, sound);
                if (!shouldShare) {
                    Log.e(LOG_TAG, "Sound in market upload does not support sharing!");
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                    return false;
                }

                // Locate the image file associated with this file and copy it
                String imagePath = SoundInfoUtils.findImageForSound(ctx, sound);
                if (imagePath == null || imagePath.length() <= 0) {
                    Log.e(LOG_TAG, "Failed to locate image file for sound: " + sound.getLabel());
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_photo));
                    return false;
                }

                // Load the image and check the size. If the size is > threshold resize it
                boolean copiedImage = false;
                {
                    // Decode image size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the dimensions. For example, a 2048x1536 image
                    // is over 1024 and is resized, while an 800x600 image is copied unchanged.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);

                    if (options.outWidth > MarketImageSize || options.outHeight > MarketImageSize) {
                        Bitmap imageBitmap = SoundInfoUtils.getPictureForSoundWithSize(ctx, sound, MarketImageSize, MarketImageSize);
                        if (imageBitmap != null) {
                            copiedImage = ImageUtils.saveBitmap(imageBitmap, szImagePath, Bitmap.CompressFormat.JPEG);
                            Log.d(LOG_TAG, "Saving resized image to: " + szImagePath + " result: " + copiedImage);
                        }
                    }
                }

                // If we did not make the image then copy the original directly
                if (!copiedImage) {
                    boolean success = Utils.fileCopy(imagePath, szImagePath);
                    Log.d(LOG_TAG, "Copied " + imagePath + " to path " + szImagePath + " result: " + success);
                }

                // Locate the audio file associated with this file and copy it
                String audioPath = SoundInfoUtils.findAudioFileWithName(ctx, sound.getFilename());
                if (audioPath == null || audioPath.length() <= 0) {
                    Log.e(LOG_TAG, "Failed to locate audio file for sound: " + sound.getLabel());
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                    return false;
                }

                // The audio is always named with .wnd, whatever the source file's extension.
                String audioFilename = szPrefix + ".wnd";
                String szAudioPath = szDir + audioFilename;
                boolean success = Utils.fileCopy(audioPath, szAudioPath);
                Log.d(LOG_TAG, "Copied " + audioPath + " to path " + szAudioPath + " result: " + success);
            } else {
                Log.e(LOG_TAG, "Attempted to share an unknown or invalid scene!");
                Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                return false;
            }

            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to share sound with market: " + ex.getMessage());
        }

        // Reached only after an exception; earlier failures show their own alert and return.
        Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));

        return false;
    }

    /**
     * Builds an HTML message and converts it with Html.fromHtml. When the archive exists, it
     * attaches it through the package's ".fileprovider" authority with a read grant and switches
     * the type to application/whitenoise. Without the file, only text is sent. Any exception shows
     * a toast.
     */
    private static void showEmailChooser(Activity context, SoundScene scene, File file) {
        try {
            String label = scene.getLabel();
            String name = Utils.getAppName(context);

            String linkTemplate = context.getString(R.string.share_html_format);
            String url = Utils.getAppSharingUrl(context);
            String linkHTML = String.format(linkTemplate, url, url);

            String messageTemplate = context.getString(R.string.share_message);
            String message = String.format(messageTemplate, label, name, linkHTML);

            String freeDownloadTemplate = context.getString(R.string.share_message_free_download);
            String freeDownload = String.format(freeDownloadTemplate, linkHTML);

            message = String.format("%1$s %2$s", message, freeDownload);

            // A market sound with a non-empty slug has its message rebuilt, and the free-download
            // sentence is replaced with a preview-link sentence.
            if (SoundInfoUtils.isMarketSound(scene)) {
                // If this sound is from the market, add a link back to the market item.
                String slug = SoundInfoUtils.getSoundSlug(scene);
                String id = scene.getUUID();
                if (slug.length() > 0) {
                    String previewUrl = "http://market.example/sound/" + slug + "?id=" + id;
                    String previewURLHTML = String.format(linkTemplate, previewUrl, previewUrl);
                    String previewDownloadTemplate = context.getString(R.string.share_message_preview_format);
                    String previewDownload = String.format(previewDownloadTemplate, previewURLHTML);
                    message = String.format(messageTemplate, label, name, linkHTML);
                    message = String.format("%1$s %2$s", message, previewDownload);
                }
            }

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, scene.getLabel());

            if (file != null && file.exists()) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                if (uri != null) {
                    Log.d(LOG_TAG, "Attempting to share wna archive with uri: " + uri);
                    emailIntent.setType("application/whitenoise");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Utils.isAmazon()) {
                        Utils.grantUriPermissionToInstalledApps(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.error_sending_photo), Toast.LENGTH_SHORT).show();
                    Log.e(LOG_TAG, "Failed to resolve share uri for file: " + file.getAbsolutePath());
                }
            }

            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_via)));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception sending email: " + ex.getMessage());
            Toast.makeText(context, context.getString(R.string.error_sending_email), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates an indeterminate progress dialog that cannot be cancelled. The handler in
     * startExportBackground closes it when the export ends.
     */
    private static void showExportDialog(Activity context, String label) {
        closeExportDialog();

        mExportDialog = new ProgressDialog(context);
        String message = String.format(context.getString(R.string.exporting_message), label);
        mExportDialog.setMessage(message);
        mExportDialog.setIndeterminate(true);
        mExportDialog.setCancelable(false);
        mExportDialog.show();
    }

    /**
     * A null scene, a stock sound, or no available options falls back to the plain share message.
     * Otherwise a list dialog shows the labels and passes the chosen one to performShareAction.
     */
    public static void showShareActions(final Activity ctx, final SoundScene scene) {
        final List<CharSequence> options = getShareActionsForScene(ctx, scene);

        boolean isStock = scene != null && SoundInfoUtils.isStockSound(ctx, scene);

        // If the scene does not support custom actions then open the default share dialog
        if (scene == null || isStock || options.size() == 0) {
            performShareMessage(ctx, scene, true);
            return;
        }

        CharSequence[] choices = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.options);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against an index outside the options list by using the default share
                // message.
                if (which >= options.size()) {
                    Log.d(LOG_TAG, "Index exceeds share options, using default.");
                    performShareMessage(ctx, scene, true);
                    return;
                }

                String key = options.get(which).toString();
                performShareAction(ctx, key, scene);
            }
        });
        builder.create().show();
    }

    /**
     * The Handler is bound to the calling thread's looper, so the dialogs in handleMessage run
     * there. The worker sends what=0 with the zip path, or what=1 with the error message.
     * join(100) blocks the caller for at most 100 ms.
     */
    private static void startExportBackground(final Activity context, final SoundScene scene, final boolean sendEmail) {
        // Display an indeterminate progress indicator
        showExportDialog(context, scene.getLabel());

        final Handler exportHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeExportDialog();

                if (msg.what == 0) {
                    Log.d(LOG_TAG, "Export success.");

                    // A plain export shows the folder path in a success dialog. An email export
                    // passes the zip path from msg.obj on to sendEmailWithScene.
                    if (!sendEmail) {
                        String path = Utils.getAppName(context);
                        path = "ZENVIRA" + File.separatorChar + path + File.separatorChar;
                        String message = String.format(context.getString(R.string.android_export_success_message), scene.getLabel(), path);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.export_success_title));
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.create().show();
                    } else {
                        sendEmailWithScene(context, scene, (String) msg.obj);
                    }
                } else {
                    String title = context.getString(R.string.error_exporting_title);
                    String message = (String) msg.obj;
                    String template = context.getString(R.string.error_export_failed_message);
                    String detail = String.format(template, scene.getLabel());

                    message = String.format("%1$s\n\n%2$s", detail, message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();

                    Log.d(LOG_TAG, "Export failed: " + msg.obj);
                }
            }
        };

        Runnable exportThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // The email flag is inverted for showToUser, so emailed archives are written
                    // to the private shared folder rather than the public one.
                    String szResult = exportSoundScene(context, scene, !sendEmail);

                    Message m = exportHandler.obtainMessage();
                    m.what = 0;
                    m.obj = szResult;
                    exportHandler.sendMessage(m);
                } catch (Exception ex) {
                    Message m = exportHandler.obtainMessage();
                    m.what = 1;
                    m.obj = ex.getMessage();
                    exportHandler.sendMessage(m);
                }
            }
        };

        try {
            Thread thread = new Thread(exportThread);
            thread.start();
            thread.join(100);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error joining import thread.");
        }
    }

    /**
     * Returns false for a null or empty path; otherwise the result depends on whether the audio
     * can be deleted.
     */
    public static boolean validateAudioFile(Context ctx, String audioPath) {
        if (audioPath == null || audioPath.length() == 0) {
            return false;
        }

        return SoundInfoUtils.canDeleteAudio(ctx, audioPath);
    }

    /**
     * A stock sound is valid only when it is flagged "market" and its audio passes, so a stock
     * sound without the flag fails even with good audio. A non-stock scene needs only valid audio,
     * and a null scene is invalid.
     */
    public static boolean validateImport(Context context, SoundScene scene) {
        if (scene == null)
            return false;

        boolean isStockSound = SoundInfoUtils.isStockSound(context, scene);
        boolean canPlay = validateAudioFile(context, scene);

        if (isStockSound)
            return scene.getBoolForKey("market") && canPlay;

        return canPlay;
    }

    /**
     * Starts with the default message. A mix gets its info text, two spaces and the app URL. A
     * sound gets the market page URL when its slug is non-empty, and the app URL otherwise. Other
     * content types keep the default message.
     */
    public static String buildShareMessage(Context context, SoundScene scene) {
        String name = Utils.getAppName(context);
        String url = Utils.getAppSharingUrl(context);

        String message = String.format(context.getString(R.string.share_message_default), "sounds");

        if (scene == null) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            scene = engine.getActiveScene();
        }

        if (scene != null) {
            String label = scene.getLabel();
            if (scene.getContentType() == SoundScene.CONTENT_MIX) {
                String messageTemplate = context.getString(R.string.share_message_mix);
                String info = String.format(messageTemplate, label, name);

                message = String.format("%1$s  %2$s", info, url);
            } else if (scene.getContentType() == SoundScene.CONTENT_SOUND) {
                String messageTemplate = context.getString(R.string.share_message_sound);
                String info = String.format(messageTemplate, label, name);

                url = Utils.getAppSharingUrl(context);
                if (SoundInfoUtils.isMarketSound(scene)) {
                    // If this sound is from the market, add a link back to the market item.
                    String slug = SoundInfoUtils.getSoundSlug(scene);
                    String id = scene.getUUID();
                    if (slug.length() > 0) {
                        url = "http://market.example/sound/" + slug + "?id=" + id;
                    }
                }

                message = String.format("%1$s  %2$s", info, url);
            }
        }

        return message;
    }

    public static void performShareMessage(Activity activity, SoundScene scene, boolean showImage) {
        try {
            String message = buildShareMessage(activity, scene);

            String name = Utils.getAppName(activity);
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, name);

            emailIntent.setType("text/plain");

            String label = "";
            if (showImage && scene != null) {
                label = scene.getLabel();
                String filename = scene.getFilename();
                String path = SoundInfoUtils.findGeneratedImageFile(activity, filename);
                if (path == null) {
                    Bitmap image = SoundInfoUtils.getPictureForScene(activity, scene);
                    if (image != null) {
                        path = activity.getCacheDir().getAbsolutePath() + File.separator + "photos" + File.separator + filename + ".jpg";
                        boolean success = ImageUtils.saveBitmap(image, path, Bitmap.CompressFormat.JPEG);
                        Log.d(LOG_TAG, "Save share photo to path: " + path + " result: " + success);
                    }
                }

                if (path != null) {
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
                    if (uri != null) {
                        emailIntent.setType("image/*");
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        if (Utils.isAmazon()) {
                            Utils.grantUriPermissionToInstalledApps(activity, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }
            }

            TMAnalytics.logEvent("social", "share_message", label);

            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.share_to)));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to send share message: " + ex.getMessage());
        }
    }

    /**
     * Only single sounds are checked, using the first sound's audio, which is found by name with
     * findAudioFileWithName rather than in an extraction folder. Mixes and other content types
     * return true.
     */
    public static boolean validateAudioFile(Context context, SoundScene scene) {
        // For a single sound scene, verify that its audio file exists and supports export
        if (scene.getContentType() == SoundScene.CONTENT_SOUND) {
            List<SoundInfo> sounds = scene.getAllSounds();
            if (sounds.size() <= 0) {
                Log.e(LOG_TAG, "No sounds found to import");
                return false;
            }

            SoundInfo soundInfo = sounds.get(0);
            String audioFile = SoundInfoUtils.findAudioFileWithName(context, soundInfo.getFilename());

            if (!validateAudioFile(context, audioFile)) {
                Log.e(LOG_TAG, "Sound does not support importing");
                return false;
            }
        } else {
            // Other scenes are accepted as is
            return true;
        }

        return true;
    }

    /**
     * Adds a dot when the extension lacks one. For example, "wna" and ".wna" both turn the label
     * "Rain, Heavy" into "RainHeavy.wna". A null or empty extension adds nothing.
     */
    public static String createShareName(SoundScene scene, String extension) {
        String result = createShareName(scene);

        if (extension != null && extension.length() > 0) {
            if (extension.charAt(0) != '.')
                result += ".";
            result += extension;
        }

        return result;
    }

    /**
     * Follows the same extension rule as the scene version, but works from a bare label and adds
     * no "Mix" suffix.
     */
    public static String createShareNameFromLabel(String label, String extension) {
        String result = createShareNameFromLabel(label);

        if (extension != null && extension.length() > 0) {
            if (extension.charAt(0) != '.')
                result += ".";
            result += extension;
        }

        return result;
    }

    /**
     * Searches the same three folders as getImportList, but returns File objects with full paths,
     * in the order Download, app folder, market folder.
     */
    public static List<File> getImportAbsoluteFileList(Context context, FilenameFilter filter) {
        // Searches for imports in the download folder, app data folder and market data folder
        String downloadRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
        List<File> downloadFiles = getImportAbsoluteFileList(context, downloadRoot, filter);

        String appName = context.getResources().getString(R.string.app_name);
        String appRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ZENVIRA" + File.separatorChar + appName;
        List<File> appFiles = getImportAbsoluteFileList(context, appRoot, filter);

        // Find all files in the private storage path
        String systemDir = Utils.getMarketDataDir(context);
        List<File> systemFiles = getImportAbsoluteFileList(context, systemDir, filter);

        List<File> files = new ArrayList<File>();
        files.addAll(downloadFiles);
        files.addAll(appFiles);
        files.addAll(systemFiles);

        return files;
    }

    /**
     * Uses the .wna filter, so archives already installed are left out.
     */
    public static List<File> getImportAbsoluteFileList(Context context) {
        return getImportAbsoluteFileList(context, getWNAFileFilter(context));
    }
}
