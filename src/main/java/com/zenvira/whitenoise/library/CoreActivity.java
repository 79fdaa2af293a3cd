/*
 * Base activity that turns engine, app-state and service broadcasts into overridable hook methods,
 * and that runs the import of shared sound or mix archives. onCreate registers the engine and
 * app-state receivers and adds the activity to its own import listener list, and onDestroy undoes
 * all three. onStart and onStop register and unregister the service receiver. An import starts
 * from an incoming VIEW or EDIT intent or from a confirmation dialog, then runs on a new thread
 * while a single shared progress dialog shows its state. Results come back on the UI thread
 * through the listener list to onImportComplete, onImportBatchComplete or onImportException, which
 * may start the same config again after the user answers a warning.
 */
package com.zenvira.whitenoise.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements both listener interfaces so that the activity receives engine notifications from its
 * own receiver and import results from its own listener list.
 */
public class CoreActivity extends AppCompatActivity implements EngineBroadcastReceiver.EngineBroadcastListener, WhiteNoiseShare.ImportCompleteListener {
    public static final String TAG = "CoreActivity";

    /**
     * A file URI whose import is waiting for write permission. tryImportFileUri sets it, and
     * onRequestPermissionsResult either restarts the import with it or drops it; in both cases the
     * field is cleared.
     */
    private Uri mDelayedImportUri = null;
    /**
     * The one progress dialog shared by single and batch imports; null means none is showing.
     * showProgressDialog creates it and closeProgressDialog dismisses it and sets it back to null.
     */
    private ProgressDialog mImportProgressDialog;
    private EngineBroadcastReceiver mEngineReceiver;
    private ServiceReceiver mServiceReceiver;
    private AppStateReceiver mAppStateReceiver;
    /**
     * True only between resolveMissingSounds starting a batch dialog and the next
     * onImportBatchComplete; while set, that completion shows no dialog when every item succeeds
     * and restarts a playing mix.
     */
    private boolean mResolvingMissingSounds = false;

    /**
     * When a child activity returns this code, onActivityResult finishes this activity too, and
     * the EXIT_APP handler sets it before finishing, so a stack of these activities closes one
     * after another.
     */
    public static final int RESULT_EXIT = -5;

    /**
     * Receives every import result on the UI thread, in the order listeners were added;
     * addImportListener keeps out nulls and duplicates, and the activity itself is a member from
     * onCreate until onDestroy.
     */
    private List<WhiteNoiseShare.ImportCompleteListener> _importsListeners = new ArrayList();

    /**
     * Matches the app lifecycle actions case-insensitively and forwards each to its empty hook; an
     * intent without an action is ignored.
     */
    private class AppStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_LAUNCHED")) {
                onAppLaunched();
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_BACKGROUND")) {
                onAppEnteredBackground();
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_FOREGROUND")) {
                onAppEnteredForeground();
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_CONFIG_REFRESHED")) {
                onAppConfigRefreshed();
            }
        }
    }

    /**
     * A null action becomes the empty string, so it matches neither branch and nothing is called.
     */
    private class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) action = "";

            if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_CONNECTED")) {
                onServiceConnected();
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED")) {
                onServiceDisconnected();
            }
        }
    }

    /**
     * Registered only while a batch import runs; it turns each of the three batch stage broadcasts
     * into progress dialog text.
     */
    private class ImportProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_PREPARING") ||
                    action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_SINGLES") ||
                    action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_MIXES")) {
                // The dialog work is posted to the UI thread, so the text updates no matter which
                // thread delivers the broadcast.
                runOnUiThread(new Runnable() {
                    public void run() {
                        String message = intent.getStringExtra("message");
                        // A missing or empty "message" extra falls back to the generic batch
                        // progress text; because the dialog already exists after the first stage,
                        // later stages only replace its text.
                        if (message == null || message.length() == 0) {
                            message = context.getString(R.string.import_batch_message_progress);
                        }
                        showProgressDialog(message);
                    }
                });
            }
        }
    }

    /**
     * Called only from runnables posted with runOnUiThread, so listeners always run on the UI
     * thread even though the import ran on a worker thread.
     */
    private void notifyImportComplete(WhiteNoiseShare.ImportConfig config) {
        for (int i = 0; i < _importsListeners.size(); i++) {
            _importsListeners.get(i).onImportComplete(config);
        }
    }

    private void notifyImportBatchComplete(List<WhiteNoiseShare.ImportConfig> configs) {
        for (int i = 0; i < _importsListeners.size(); i++) {
            _importsListeners.get(i).onImportBatchComplete(configs);
        }
    }

    private void notifyImportException(Exception e) {
        for (int i = 0; i < _importsListeners.size(); i++) {
            _importsListeners.get(i).onImportException(e);
        }
    }

    /**
     * Null is ignored and a listener already in the list is not added again, so each listener gets
     * each result once.
     */
    public void addImportListener(WhiteNoiseShare.ImportCompleteListener listener) {
        if (listener == null) {
            return;
        }

        if (_importsListeners.contains(listener) == false) {
            _importsListeners.add(listener);
        }
    }

    /**
     * Removal uses the list's equals lookup; null and unknown listeners leave the list unchanged.
     */
    public void removeImportListener(WhiteNoiseShare.ImportCompleteListener listener) {
        if (listener == null) {
            return;
        }

        _importsListeners.remove(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Subscribed engine events
        mEngineReceiver = EngineBroadcastReceiver.newReceiver(this);
        // Engine notifications reach onReceiveEngineBroadcast on this activity until onDestroy
        // stops the receiver.
        mEngineReceiver.startListening(this);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        mAppStateReceiver = new AppStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.APP_LAUNCHED");
        filter.addAction("com.zenvira.whitenoise.APP_BACKGROUND");
        filter.addAction("com.zenvira.whitenoise.APP_FOREGROUND");
        filter.addAction("com.zenvira.whitenoise.APP_CONFIG_REFRESHED");
        filter.addAction("com.zenvira.whitenoise.APP_VOLUME_DOWN");
        filter.addAction("com.zenvira.whitenoise.APP_VOLUME_UP");
        // Stays registered for the whole lifetime of the activity, not only while it is visible,
        // so background and foreground changes reach the hooks.
        lbm.registerReceiver(mAppStateReceiver, filter);

        // The activity handles its own import results through the same list used for any other
        // listener.
        addImportListener(this);
    }

    @Override
    public void onDestroy() {

        // Each receiver is released once and its field set to null, so a second onDestroy pass
        // does not unregister twice.
        if (mEngineReceiver != null) {
            mEngineReceiver.stopListening(this);
            mEngineReceiver = null;
        }

        if (mAppStateReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(mAppStateReceiver);
            mAppStateReceiver = null;
        }

        removeImportListener(this);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes an exit from a child activity up the stack by finishing this one as well.
        if (resultCode == RESULT_EXIT) {
            finish();
        }
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equalsIgnoreCase("EXIT_APP")) {
            Log.d(TAG, "Exiting app from engine EXIT_APP notification.");
            // The result is set before finish so the activity that started this one sees
            // RESULT_EXIT in onActivityResult and closes too.
            setResult(RESULT_EXIT);
            finish();

            // Sound is stopped and the service controller told to exit after finishing; both use
            // the application context, which stays valid after this activity is gone.
            WhiteNoiseEngine.sharedInstance(getApplicationContext()).stopSound();
            ServiceController.sharedInstance(getApplicationContext()).exitApp();
        } else if (action.equalsIgnoreCase("INIT_COMPLETE")) {
            Log.d(TAG, "Refreshing views from engine INIT_COMPLETE notification.");
            refreshView();
        } else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
            Log.d(TAG, "Refreshing views from engine REFRESH_VIEWS notification.");
            refreshView();
        } else if (action.equalsIgnoreCase("CATEGORY_CHANGE")) {
            onCategoryChange();
        } else if (action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
            // The event is read from a parcelable extra keyed by the Event class name; eventState
            // is 0 when the extra is missing.
            Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
            int eventState = intent.getIntExtra("eventState", 0);

            eventSchedulerUpdate(event, eventState);
        } else if (action.equalsIgnoreCase("ERROR_MISSING_SOUNDS") == true) {
            Log.e(TAG, "Received notification that there are missing sounds.");

            // Neutral reloads the sounds and negative removes the missing ones, each followed by a
            // view refresh; the positive "continue" button only closes the dialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreActivity.this);

                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        engine.reloadSounds();
                        refreshView();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        engine.removeMissingSounds();
                        refreshView();
                    }
                }
            };

            // Joins the four message parts with a blank line between each.
            String msg = String.format("%1$s\n\n%2$s\n\n%3$s\n\n%4$s",
                    getString(R.string.android_error_missing_sounds_message_1),
                    getString(R.string.android_error_missing_sounds_message_2),
                    getString(R.string.android_error_missing_sounds_message_3),
                    getString(R.string.android_error_missing_sounds_message_4));

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.error_missing_sounds_title));
            alert.setMessage(msg);
            // Cannot be dismissed with back or an outside tap, so the user must choose one of the
            // three buttons.
            alert.setCancelable(false);
            alert.setNegativeButton(getString(R.string.remove), listener);
            alert.setNeutralButton(getString(R.string.reload), listener);
            alert.setPositiveButton(getString(R.string.continue_str), listener);

            alert.create().show();
        } else if (action.equalsIgnoreCase("com.zenvira.library.PURCHASES_UPDATED") == true) {
            Log.d(TAG, "Purchases updated.");
            refreshPurchaseStatus();
        }
    }

    /**
     * Returns true when an import was started or put on hold for a permission request, false
     * otherwise. It needs a VIEW or EDIT action, a data URI, available external storage (otherwise
     * an error dialog is shown) and a known scheme.
     */
    protected boolean checkIntentForImport(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        if (action == null) return false;

        if (action.equals(Intent.ACTION_VIEW) == false &&
                action.equals(Intent.ACTION_EDIT) == false) {
            return false;
        }

        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        if (Utils.isExternalStorageAvailable() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CoreActivity.this);
            builder.setTitle(getString(R.string.error_import_title));
            builder.setMessage(getString(R.string.android_error_import_storage));
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
            return false;
        }

        String scheme = data.getScheme();
        if (scheme == null) {
            return false;
        }

        // The app name is lowercased and its spaces removed so it can match a custom scheme; for
        // example a name of "My App" becomes "myapp".
        String appName = Utils.getAppName(this);
        appName = appName.toLowerCase(Locale.US);
        appName = appName.replace(" ", "");

        boolean canImport = false;
        // These are substring tests on the scheme, not equality checks, so any scheme containing
        // one of the four words is accepted.
        if (scheme.contains("content") ||
                scheme.contains("file") ||
                scheme.contains("whitenoiseplayer") ||
                scheme.contains(appName)) {
            canImport = true;
        }

        if (canImport == false) {
            Log.w(TAG, "WARNING: Don't know how to handle import data: " + data.toString());
            return false;
        }

        // Only URIs with at least one path segment are tried. The file route runs first, and the
        // content route runs only when the file route returns false, for example when the last
        // segment does not contain "wna" or "WNA".
        List<String> segments = data.getPathSegments();
        if (segments != null && segments.size() > 0) {
            Log.d(TAG, "Attempting to import file uri: " + data);
            boolean result = tryImportFileUri(data);
            if (result == false) {
                //Try content uri as well
                Log.d(TAG, "Attempting to import content uri: " + data);
                result = tryImportContentUri(data);
            }

            // Clearing the data keeps a later check of the same intent from starting the import
            // again.
            if (result == true) {
                //We did attempt to import and the result is okay so wipe the extra data
                intent.setData(null);
            }

            return result;
        }

        Log.d(TAG, "Not an import uri: " + data);
        return false;
    }

    /**
     * The read permission result is only logged, not acted on. An exception thrown while checking
     * it or while reading the display name is caught here, shows a toast and returns false.
     * Failures later, when the stream is opened on the worker thread, go to onImportException
     * instead.
     */
    private boolean tryImportContentUri(Uri data) {
        try {
            //Check read permission for the uri
            int contentPerm = this.checkCallingOrSelfUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "Attempting to import " + data.toString() + " with permission result: " + contentPerm);

            String filename = Utils.getContentFilename(this, data);
            // A null or empty display name falls back to a fixed label, so the progress message
            // always has a name to format.
            if (filename == null || filename.length() == 0) {
                filename = "downloaded file";
            }

            final WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
            config.setImportName(filename);
            config.setImportUri(data);
            config.setAutoPlay(true);

            startImportBackground(config);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Don't have permission to read uri: " + data.toString() + " Exception: " + e.getMessage());
            Toast.makeText(this, getString(R.string.android_error_import_permission), Toast.LENGTH_LONG).show();
        }

        return false;
    }

    /**
     * Uses the last path segment as the import name and accepts it only if it contains "wna" or
     * "WNA" with exactly that case: "mix.wna" passes, while "mix.Wna" returns false and so leads
     * checkIntentForImport to the content route.
     */
    private boolean tryImportFileUri(Uri data) {
        if (data == null) {
            return false;
        }

        List<String> segments = data.getPathSegments();
        if (segments == null || segments.size() <= 0) {
            Log.w(TAG, "WARNING: import data is in incorrect format: " + data.toString());
            return false;
        }

        String filename = segments.get(segments.size() - 1);

        if (filename.contains("wna") == false &&
                filename.contains("WNA") == false) {
            return false;
        }

        boolean canImport = PermissionUtils.hasWritePermissions(this);

        Log.d(TAG, "Attempting to import " + data.toString() + " with permission result: " + canImport);

        // Without write permission the URI is parked in mDelayedImportUri and permission is
        // requested. True is returned so that checkIntentForImport treats the URI as handled and
        // does not try the content route.
        if (canImport == false) {
            Log.d(TAG, "Requesting write permissions for import.");

            //Save this so we can resume the import
            mDelayedImportUri = data;

            PermissionUtils.requestPermissionWithAlert(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 5, getString(R.string.android_permission_import_request));
            return true;
        }

        final WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
        config.setImportName(filename);
        config.setImportUri(data);
        config.setAutoPlay(true);

        startImportBackground(config);
        return true;
    }

    /**
     * Runs one archive import on a new thread. It shows progress, opens the stream (through the
     * content resolver for content schemes, otherwise as a file path), passes it to importArchive,
     * closes it and posts the result to the listeners. Any exception, including a missing stream,
     * is posted to onImportException. The same config may come back here after a warning with its
     * step or overwrite flag changed, and its stream is then opened again from the URI.
     */
    protected void startImportBackground(final WhiteNoiseShare.ImportConfig config) {
        final Activity activity = this;
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    final String message = String.format(getString(R.string.import_message_progress), config.importName());
                    // showProgressDialog posts its work to the UI thread, so it can be called from
                    // this worker thread.
                    showProgressDialog(message);

                    InputStream input = null;

                    String scheme = config.importUri().getScheme();
                    // A null scheme is treated as empty, which sends it down the file path branch.
                    if (scheme == null) scheme = "";

                    if (scheme.contains("content") == true) {
                        input = getContentResolver().openInputStream(config.importUri());
                    } else {
                        input = Utils.fileOpen(config.importUri().getPath());
                    }

                    if (input == null) {
                        String errorMsg = "Failed to read " + config.importUri();
                        throw new WhiteNoiseShare.ImportException(config, errorMsg);
                    }

                    // The stream is stored on the config so that the catch block can close it if
                    // importArchive throws.
                    config.setStream(input);

                    final WhiteNoiseShare.ImportConfig importConfig = WhiteNoiseShare.importArchive(activity, config);

                    input.close();

                    // The config returned by importArchive, not the one passed in, is what
                    // listeners receive.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            notifyImportComplete(importConfig);
                        }
                    });

                } catch (final Exception e) {
                    // Closes whatever stream the config holds before reporting the failure on the
                    // UI thread.
                    Utils.tryCloseHandle(config.stream());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            notifyImportException(e);
                        }
                    });
                }
            }
        };

        // Each call starts its own thread, so two imports started close together run at the same
        // time and share one progress dialog.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * A null or empty list is logged and returned from without any dialog or listener callback.
     */
    private void startImportBatchBackground(final List<WhiteNoiseShare.ImportConfig> configs) {
        if (configs == null || configs.size() <= 0) {
            Log.e(TAG, "Failed to import batch. Invalid config list.");
            return;
        }

        final Activity activity = this;

        Runnable runnable = new Runnable() {
            public void run() {
                // The progress receiver is registered just before importBatch and unregistered
                // right after it returns, so only this batch's stage broadcasts update the dialog.
                ImportProgressReceiver progressReceiver = new ImportProgressReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.zenvira.whitenoise.share.IMPORT_PREPARING");
                filter.addAction("com.zenvira.whitenoise.share.IMPORT_SINGLES");
                filter.addAction("com.zenvira.whitenoise.share.IMPORT_MIXES");

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
                lbm.registerReceiver(progressReceiver, filter);

                final List<WhiteNoiseShare.ImportConfig> finalConfigs = WhiteNoiseShare.importBatch(activity, configs);

                lbm.unregisterReceiver(progressReceiver);

                // The list returned by importBatch, with each config's result set, goes to
                // onImportBatchComplete on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        notifyImportBatchComplete(finalConfigs);
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Asks with the default message and starts playback after a successful import.
     */
    public void askImport(final String filename, final Uri data) {
        askImport(filename, null, data, true);
    }

    /**
     * A null or empty name becomes a generic label, and a null or empty message becomes the
     * default text formatted with that name. Confirming starts startImportBackground; cancelling
     * does nothing.
     */
    public void askImport(final String preferredFilename, String preferredMessage, final Uri data, final boolean autoPlay) {
        String filename = preferredFilename;
        if (filename == null || filename.length() <= 0) {
            filename = getString(R.string.sound_or_mix);
        }

        Log.d(TAG, "Asking to import file: " + filename);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        String title = getString(R.string.import_ask_title);
        String defaultMessage = String.format(getString(R.string.import_ask_message), filename);
        String message = preferredMessage;
        if (message == null || message.length() <= 0) {
            message = defaultMessage;
        }

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(getString(R.string.import_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The fallback name is worked out again here because the outer local variable is
                // reassigned and so cannot be used inside this listener.
                String filename = preferredFilename;
                if (filename == null || filename.length() <= 0) {
                    filename = getString(R.string.sound_or_mix);
                }

                Log.d(TAG, "Starting import for file: " + filename + " with data: " + data);
                final WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
                config.setImportName(filename);
                config.setImportUri(data);
                config.setAutoPlay(autoPlay);

                startImportBackground(config);
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.create().show();
    }

    public void askImportBatch(final List<File> filePaths) {
        // A batch asked for here restores no missing sounds, even if that dialog was cancelled.
        mResolvingMissingSounds = false;
        askImportBatch(null, null, filePaths);
    }

    /**
     * Asks once for a whole list of files; the default message is formatted with the file count,
     * for example 3 for three files. A null or empty list only logs an error and shows no dialog.
     */
    public void askImportBatch(String preferredTitle, String preferredMessage, final List<File> filePaths) {
        if (filePaths == null || filePaths.size() <= 0) {
            Log.e(TAG, "Failed to import batch. Invalid file list.");
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        String title = preferredTitle;
        if (title == null || title.length() == 0) {
            title = getString(R.string.import_ask_title);
        }

        String defaultMessage = String.format(getString(R.string.import_batch_message), filePaths.size());
        String message = preferredMessage;
        if (message == null || message.length() == 0) {
            message = defaultMessage;
        }

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(getString(R.string.import_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Streams are opened only when the user confirms, not when the dialog is built.
                ArrayList<WhiteNoiseShare.ImportConfig> configs = new ArrayList<WhiteNoiseShare.ImportConfig>();

                Iterator<File> it = filePaths.iterator();
                while (it.hasNext()) {
                    File file = it.next();
                    WhiteNoiseShare.ImportConfig config = new WhiteNoiseShare.ImportConfig();
                    // Parsing the absolute path gives a URI that has only a path, with no scheme.
                    config.setImportUri(Uri.parse(file.getAbsolutePath()));
                    config.setImportName(file.getName());
                    InputStream input = Utils.fileOpen(file.getAbsolutePath());
                    // A file that cannot be opened is still added without a stream, so the batch
                    // count and the result list include it.
                    if (input != null) {
                        config.setStream(input);
                    }

                    configs.add(config);
                }

                startImportBatchBackground(configs);
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.create().show();
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. When a dialog
     * already exists only its text changes, so repeated progress messages reuse one dialog.
     */
    public void showProgressDialog(final String message) {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                if (mImportProgressDialog != null) {
                    mImportProgressDialog.setMessage(message);
                    return;
                } else {
                    mImportProgressDialog = new ProgressDialog(activity);
                    mImportProgressDialog.setMessage(message);
                    mImportProgressDialog.setIndeterminate(true);
                    // Cannot be cancelled by the user; only closeProgressDialog removes it.
                    mImportProgressDialog.setCancelable(false);
                    mImportProgressDialog.show();
                }
            }
        });
    }

    /**
     * Called from the result handlers, which run on the UI thread. A failure to dismiss is
     * ignored, because the dialog may or may not have been shown.
     */
    public void closeProgressDialog() {
        try {
            if (mImportProgressDialog != null) {
                mImportProgressDialog.dismiss();
                mImportProgressDialog = null;
            }
        } catch (Exception e) {
            //Do nothing on error. the dialog may or may not have been shown.
        }
    }

    /**
     * Empty hook that subclasses override to redraw; it is called after engine refresh
     * notifications, missing-sound actions and every finished import.
     */
    public void refreshView() {

    }

    /**
     * Empty hook that receives the scheduler event and state from EVENT_SCHEDULER_UPDATE
     * broadcasts.
     */
    public void eventSchedulerUpdate(Event event, int eventState) {

    }

    public void refreshPurchaseStatus() {

    }

    public void onCategoryChange() {

    }

    /**
     * The lifecycle hooks below do nothing here and are called by AppStateReceiver for the
     * matching actions.
     */
    public void onAppLaunched() {

    }

    public void onAppEnteredBackground() {

    }

    public void onAppEnteredForeground() {

    }

    public void onAppConfigRefreshed() {

    }

    /**
     * Called by ServiceReceiver, which is registered only between onStart and onStop, so these two
     * hooks fire only while the activity is started.
     */
    public void onServiceConnected() {

    }

    public void onServiceDisconnected() {

    }

    /**
     * Returning null or an empty string keeps onStart from reporting a screen name to analytics.
     */
    public String getAnalyticsViewName() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        String viewName = getAnalyticsViewName();
        if (viewName != null && viewName.length() > 0) {
            TMAnalytics.setCurrentScreen(getAnalyticsViewName());
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        // A new receiver is made on each start, and onStop unregisters it and sets the field to
        // null.
        mServiceReceiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.app.SERVICE_CONNECTED");
        filter.addAction("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED");
        lbm.registerReceiver(mServiceReceiver, filter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mServiceReceiver);
        mServiceReceiver = null;

        super.onStop();
    }

    /**
     * Logs the trim level and memory use, then asks the runtime to collect garbage.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Log.d(TAG, "onTrimMemory called with level: " + Utils.getStringForTrimMemoryLevel(level));
        Utils.logMemory(this);

        //See if we can clear some caches
        System.gc();
    }

    /**
     * The request code is not checked; any permission result decides the fate of a held import.
     * When write permission is granted, the held URI is put back on the launching intent and
     * checkIntentForImport runs again, and this time it finds the permission and starts the
     * import. When it is denied, the intent data is cleared so a later check does not ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Intent intent = getIntent();

        if (PermissionUtils.hasWritePermissions(this) == true) {
            if (mDelayedImportUri != null) {
                //Set the data uri in the intent and reattempt the import
                intent.setData(mDelayedImportUri);
                mDelayedImportUri = null;

                // getIntent returns the same intent whose data was just set, so the check sees the
                // held URI.
                checkIntentForImport(getIntent());
            }

        } else {
            //Permission denied, drop the pending import
            intent.setData(null);
            mDelayedImportUri = null;
        }
    }

    /**
     * Always closes the progress dialog, but acts only on an IMPORT_OK result. With autoPlay set,
     * a single sound or a mix is selected in its engine list and played, and any other content
     * type is played directly.
     */
    @Override
    public void onImportComplete(final WhiteNoiseShare.ImportConfig config) {
        closeProgressDialog();

        if (config.result() == WhiteNoiseShare.IMPORT_OK) {
            final SoundScene scene = config.extractedScene();

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());

            if (scene != null) {
                if (config.autoPlay()) {
                    if (scene.getContentType() == SoundScene.CONTENT_SOUND) {
                        engine.setActiveList("sounds");
                        int position = engine.findIndexForScene(scene, "sounds");
                        List<SoundScene> finalScenes = engine.getScenesForList("sounds");
                        // findIndexForScene may return a position outside the list, for example -1
                        // when the scene is not found; then nothing is selected or played, but the
                        // list switch above still takes effect.
                        if (position >= 0 && position < finalScenes.size()) {
                            engine.setActiveIndex(position);
                            engine.playSound();
                        }

                    } else if (scene.getContentType() == SoundScene.CONTENT_MIX) {
                        engine.setActiveList("mixes");
                        int position = engine.findIndexForScene(scene, "mixes");
                        List<SoundScene> finalScenes = engine.getScenesForList("mixes");
                        if (position >= 0 && position < finalScenes.size()) {
                            engine.setActiveIndex(position);
                            engine.playSound();
                        }

                    } else {
                        engine.playSoundScene(scene, false);
                    }
                }
            }

            // Every successful import marks the scenes changed and refreshes, even when no scene
            // was extracted or autoplay is off.
            engine.markScenesChanged();
            refreshView();
        }
    }

    /**
     * Counts the items whose result is IMPORT_OK and shows a summary unless this batch came from
     * resolveMissingSounds and every item succeeded. For example, 3 of 5 gives the partial message
     * with 3 and 5, 0 of 5 gives the failure message, and 5 of 5 gives the success message with 5.
     * An empty list counts as full success with 0.
     */
    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> configs) {
        closeProgressDialog();

        boolean notify = true;

        // The flag is cleared here so that only the first batch after resolveMissingSounds is
        // treated this way.
        if (mResolvingMissingSounds == true) {
            notify = false;
            mResolvingMissingSounds = false;

            //Restart a playing mix so the imported sounds are picked up
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

            SoundScene scene = engine.getActiveScene();

            // Only a mix that is playing is restarted; stopping and playing again loads the newly
            // imported sounds, and the scene's cached images are dropped afterwards.
            if (engine.isPlaying() == true) {
                if (scene.getContentType() == SoundScene.CONTENT_MIX) {
                    engine.stopSound();

                    engine.playSound();

                    SoundInfoUtils.removeCachedImages(this, scene);
                }
            }
        }

        int numberOfConfigs = configs.size();
        int numberOfSuccessConfigs = 0;
        Iterator<WhiteNoiseShare.ImportConfig> it = configs.iterator();
        while (it.hasNext()) {
            WhiteNoiseShare.ImportConfig c = it.next();
            if (c.result() == WhiteNoiseShare.IMPORT_OK) {
                numberOfSuccessConfigs++;
            }
        }

        if (notify || numberOfSuccessConfigs != numberOfConfigs) {
            String finalMessage = "";
            if (numberOfSuccessConfigs == numberOfConfigs) {
                finalMessage = String.format(getString(R.string.import_successfully_completed), numberOfSuccessConfigs);
            } else {
                if (numberOfSuccessConfigs > 0 && numberOfSuccessConfigs < numberOfConfigs) {
                    finalMessage = String.format(getString(R.string.import_batch_partial_success), numberOfSuccessConfigs, numberOfConfigs);
                } else {
                    finalMessage = getString(R.string.import_failed_message);
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.import_result));
            alert.setMessage(finalMessage);
            alert.setPositiveButton(R.string.ok, null);
            alert.create().show();
        }

        // Scenes are marked changed and the view refreshed whether or not any item succeeded.
        WhiteNoiseEngine.sharedInstance(this).markScenesChanged();

        refreshView();
    }

    /**
     * Always closes the progress dialog and shows an alert with the exception message. For an
     * ImportException the title follows its warning flag and the buttons follow the config's
     * result code. "Continue" buttons call setNextStep or set overwrite, then run the same config
     * through startImportBackground again.
     */
    @Override
    public void onImportException(Exception e) {
        Log.e(TAG, "Import exception: " + e.getMessage());

        closeProgressDialog();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(e.getMessage());
        alert.setPositiveButton(R.string.ok, null);

        if (e instanceof WhiteNoiseShare.ImportException) {
            final Context appContext = getApplicationContext();
            WhiteNoiseShare.ImportException importException = (WhiteNoiseShare.ImportException) e;
            final WhiteNoiseShare.ImportConfig importData = importException.getImportConfig();
            int result = importData.result();

            if (importException.isWarning() == true) {
                alert.setTitle(R.string.error_import_warning_title);
            } else {
                alert.setTitle(R.string.error_import_failed_title);
            }

            // A quality downgrade offers continue or the pro download; a mono result offers the
            // pro download, the full download or continue as the neutral button.
            if (result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_DOWNGRADE || result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_MONO) {

                if (result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_DOWNGRADE) {
                    alert.setNegativeButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            importData.setNextStep();
                            startImportBackground(importData);
                        }
                    });

                    alert.setPositiveButton(R.string.download_pro_version, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String url = Utils.getWhiteNoiseProAppUrl();
                            Utils.openURL(CoreActivity.this, url);
                        }
                    });
                } else {
                    alert.setPositiveButton(R.string.download_pro_version, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String url = Utils.getWhiteNoiseProAppUrl();
                            Utils.openURL(CoreActivity.this, url);
                        }
                    });

                    alert.setNegativeButton(getString(R.string.download_full_version), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String url = Utils.getWhiteNoiseFullAppUrl();
                            Utils.openURL(CoreActivity.this, url);
                        }
                    });

                    alert.setNeutralButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            importData.setNextStep();
                            startImportBackground(importData);
                        }
                    });
                }

            } else if (result == WhiteNoiseShare.IMPORT_WARNING_MISSING_SOUNDS) {

                // Cancelling a missing-sounds warning calls cancelImportArchive on the held config
                // with the application context; continuing moves the config to its next step.
                alert.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        importData.setNextStep();
                        startImportBackground(importData);
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        WhiteNoiseShare.cancelImportArchive(appContext, importData);
                    }
                });

            } else if (result == WhiteNoiseShare.IMPORT_WARNING_SCENE_EXISTS) {
                // An existing scene is replaced by setting overwrite and importing again, instead
                // of moving to the next step.
                alert.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        importData.setOverwrite(true);
                        startImportBackground(importData);
                    }
                });
                alert.setNegativeButton(R.string.cancel, null);

            } else if (result == WhiteNoiseShare.IMPORT_ERROR_UPGRADE_APP) {
                // The upgrade link is built with the application context and opened from this
                // activity.
                alert.setPositiveButton(R.string.upgrade_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String url = Utils.getAppUpgradeUrl(getApplicationContext());
                        Utils.openURL(CoreActivity.this, url);
                    }
                });
                alert.setNegativeButton(R.string.cancel, null);

            } else if (result == WhiteNoiseShare.IMPORT_ERROR_UPDATE_APP) {
                alert.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String url = Utils.getAppURL(appContext);
                        Utils.openURL(CoreActivity.this, url);
                    }
                });
                alert.setNegativeButton(R.string.cancel, null);
            }
        }

        // A result code matching no branch, or a plain exception, still gets a dialog with just
        // the OK button set at the top.
        alert.create().show();
        Log.d(TAG, "Error importing: " + e.getMessage());
    }

    /**
     * Looks for the active scene's missing sounds and for local files that could supply them. When
     * candidates exist, the flag is set and the three-argument batch dialog is shown; that
     * overload leaves the flag unchanged, unlike the one-argument form. Otherwise a dialog sends
     * the user to the market download or to the market app, depending on whether it is installed.
     */
    public void resolveMissingSounds() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        final SoundScene scene = engine.getActiveScene();
        final List<SoundInfo> missing = SoundInfoUtils.findMissingSoundsInScene(this, scene);
        List<File> possibleImports = SoundInfoUtils.findImportsForMissingSounds(this, scene);

        if (possibleImports.size() > 0) {
            //show the import dialog
            String title = getString(R.string.error_missing_sounds_title);
            String msg = getString(R.string.error_import_missing_sounds_message);

            // Set before the dialog is shown, so a confirmed batch reaches onImportBatchComplete
            // with the flag already true.
            mResolvingMissingSounds = true;

            askImportBatch(title, msg, possibleImports);

        } else {
            String title = null;
            String msg = null;

            if (Utils.isMarketInstalled(this)) {
                title = getString(R.string.error_mix_missing_download_sounds_title);
                msg = getString(R.string.error_mix_missing_download_sounds_message);
            } else {
                title = getString(R.string.error_mix_missing_download_app_title);
                msg = getString(R.string.error_mix_missing_download_app_message);
            }

            //show the user they need to find the original library
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(title);
            alert.setMessage(msg);
            alert.setPositiveButton(R.string.error_mix_missing_download_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (Utils.isMarketInstalled(CoreActivity.this)) {
                        // The missing sound ids are joined with commas and no trailing comma; for
                        // example three ids a, b and c become "a,b,c". When there is no active
                        // scene the string stays empty.
                        String uuids = "";
                        if (scene != null) {
                            for (int i = 0; i < missing.size(); i++) {
                                uuids += missing.get(i).getUUID();
                                if (i + 1 < missing.size()) {
                                    uuids += ",";
                                }
                            }
                        }
                        Utils.openMarketDownload(CoreActivity.this, uuids);
                    } else {
                        Utils.openURL(CoreActivity.this, Utils.getMarketAppUrl());
                    }
                }
            });
            alert.setNegativeButton(R.string.cancel, null);
            alert.create().show();
        }
    }

    /**
     * Logs memory use and asks the runtime to collect garbage before calling nothing else.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d(TAG, "onLowMemory called. The app may be killed soon.");
        Utils.logMemory(this);

        System.gc();
    }
}
