/*
 * Static helpers that rely on two things: the store name set by init (google by default), which
 * picks store links and flavour checks, and the Context passed to each call. Path helpers build
 * folder strings through one join routine that skips empty parts; they return strings and create
 * nothing, except registerDataDir and the copy and move helpers, which make parent folders. File
 * operations report failure as false or null and log it instead of throwing. The companion market
 * app is started through its launch intent with an extra, or its store page opens when it can't be
 * launched.
 */
package com.zenvira.library.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the app: setup, flavour, app and device facts, intents and URLs, alerts,
 * and the app's folders and files.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * The companion market app's package; it is used to detect the app, to launch it and to build
     * its store link.
     */
    private static final String MARKET_PACKAGE = "com.zenvira.whitenoise.market";
    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_URL = "https://www.amazon.com/gp/mas/dl/android?p=";
    private static final String ROOT_FOLDER = "ZENVIRA";

    /**
     * Shared by the whole process and unsynchronised. Any value other than google or amazon makes
     * both isGoogle and isAmazon false, and store links then use the Play form.
     */
    private static String mStore = "google";

    // ---- setup ----

    public static void init(Context context, String store) {
        // Null falls back to google, the same as the field's default.
        mStore = store != null ? store : "google";
    }

    public static void registerDataDir(Context context) {
        File dir = new File(getDataDir(context));
        // Failure is only logged; the method reports nothing to its caller.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Failed to create data directory: " + dir.getAbsolutePath());
        }
    }

    public static String buildInitString(Context context, String store) {
        // Uses the store passed in, not the one given to init. Example: "App 1.2 (12) store:
        // google Device: ..."
        return getAppName(context) + " " + getAppVersion(context) + " (" + getAppVersionCode(context) + ") store: " + store
                + " " + getDeviceInformationAsString();
    }

    public static String getStringForTrimMemoryLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "TRIM_MEMORY_COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "TRIM_MEMORY_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "TRIM_MEMORY_BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "TRIM_MEMORY_UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "TRIM_MEMORY_RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "TRIM_MEMORY_RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "TRIM_MEMORY_RUNNING_MODERATE";
            // Levels without a name here, including ones from later API levels, print with their
            // number.
            default: return "UNKNOWN (" + level + ")";
        }
    }

    public static void logMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without the service, info keeps its zero defaults and the log shows avail 0.
        if (am != null) {
            am.getMemoryInfo(info);
        }
        Runtime rt = Runtime.getRuntime();
        // Heap used is the Java heap's total minus its free memory, set against the most it may
        // grow to; all values are in KB by integer division.
        Log.d(TAG, "Memory: avail " + (info.availMem / 1024) + " KB, low " + info.lowMemory + ", heap used "
                + ((rt.totalMemory() - rt.freeMemory()) / 1024) + " KB of " + (rt.maxMemory() / 1024) + " KB");
    }

    public static boolean isBackgroundRestricted(Context context) {
        // Background restriction exists only from P on; older devices and a null context report
        // not restricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }

    public static String getNativeLibDir(Context context) {
        if (context == null) {
            return null;
        }
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /** Every receiver registers locally, so app notifications go through LocalBroadcastManager. */
    public static void notifyApp(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // LocalBroadcastManager delivers only within this process, so receivers registered with
        // the system never see these.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ---- flavour ----

    public static boolean isGoogle() {
        return "google".equalsIgnoreCase(mStore);
    }

    public static boolean isAmazon() {
        return "amazon".equalsIgnoreCase(mStore);
    }

    public static boolean isProVersion(Context context) {
        // The flavour comes from the package name suffix: a name ending .pro is pro, .lite is
        // free, and any other suffix is neither.
        return context.getPackageName().endsWith(".pro");
    }

    public static boolean isFreeVersion(Context context) {
        return context.getPackageName().endsWith(".lite");
    }

    // ---- app and device ----

    public static String getAppName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // A null label falls back to the package name.
        return label != null ? label.toString() : context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 reads only the basic info. A package that isn't installed throws, and that
            // becomes null here, which the install checks below rely on.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        // An empty string, not null, when the version is unknown.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        // The int versionCode, which Android deprecates in favour of longVersionCode; 0 when it is
        // unknown.
        return info != null ? info.versionCode : 0;
    }

    /** A stable id for this install: the Android id, else a UUID kept in the default preferences. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used when it is non-empty. Otherwise a random UUID is made once and kept
        // under device_id, so it survives restarts but not clearing the app's data.
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        id = prefs.getString("device_id", null);
        if (id == null) {
            id = genUUID();
            // apply writes in the background, and the new value is visible in memory to the next
            // call at once.
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String getDeviceInformationAsString() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getCurrentLanguageId() {
        return Locale.getDefault().getLanguage();
    }

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getMD5Hash(String text) {
        try {
            // The UTF-8 bytes are digested to 16 bytes, which print as 32 lowercase hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0 to 255, so byte -1 prints as "ff" and not
                // as a sign-extended value.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, a null text included, gives an empty string.
            return "";
        }
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringByName(Context context, String name) {
        // The name is looked up at run time among this package's string resources; 0 means not
        // found and gives an empty string.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    public static float getPixelsForDensity(Context context, float dp) {
        // Converts dp to pixels with the display density; for example, 16 dp at density 2.0 gives
        // 32.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean is24HourTime(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static boolean canMakePhoneCalls(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks devices with no telephony radio; a missing service also counts as
        // unable to call.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** "1 hr 30 min" style; minutes alone under an hour, hours alone on the hour unless showZeroMinutes. */
    public static String getTimeShortDescription(Context context, long minutes, boolean showZeroMinutes) {
        // Examples: 90 gives "1 hr 30 min", 45 gives "45 min", 0 gives "0 min", and 120 gives "2
        // hr", or "2 hr 0 min" with showZeroMinutes.
        long hours = minutes / 60;
        long mins = minutes % 60;
        if (hours == 0) {
            return String.format(Locale.getDefault(), "%d min", mins);
        }
        if (mins == 0 && !showZeroMinutes) {
            return String.format(Locale.getDefault(), "%d hr", hours);
        }
        return String.format(Locale.getDefault(), "%d hr %d min", hours, mins);
    }

    public static String getTimeDescription(Context context, long minutes, boolean showZeroMinutes) {
        long hours = minutes / 60;
        long mins = minutes % 60;
        // The text is fixed English and singular only for exactly 1. For example, 61 gives "1 hour
        // 1 minute", and 120 gives "2 hours" unless showZeroMinutes adds "0 minutes".
        String h = hours == 1 ? "1 hour" : hours + " hours";
        String m = mins == 1 ? "1 minute" : mins + " minutes";
        if (hours == 0) {
            return m;
        }
        if (mins == 0 && !showZeroMinutes) {
            return h;
        }
        return h + " " + m;
    }

    public static Drawable mutableCopy(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A fresh drawable from the constant state is mutated, so changes to it leave other
        // drawables that share that state alone; with no constant state, the given drawable itself
        // is mutated and returned.
        Drawable.ConstantState state = drawable.getConstantState();
        return (state != null ? state.newDrawable() : drawable).mutate();
    }

    // ---- intents and URLs ----

    public static Intent getLauncherIntent(Context context) {
        // Uses the package's declared launch activity; when there is none, builds a MAIN/LAUNCHER
        // intent limited to this package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static String getStoreUrl(String packageName) {
        // The amazon store gives the Amazon page; google or any other store value gives the Play
        // page.
        return (isAmazon() ? AMAZON_URL : PLAY_URL) + packageName;
    }

    public static String getRatingURL(Context context) {
        return getStoreUrl(context.getPackageName());
    }

    public static void openURL(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // When no app can handle the URL, startActivity throws, and the error is caught and
            // logged.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open URL " + url + ": " + e.getMessage());
        }
    }

    /** Opens an e-mail to the developer with the rating and the device information. */
    public static void sendFeedback(Activity activity, int rating) {
        // The mailto has no address, so the recipient is left to the mail app; SENDTO narrows the
        // choice to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // For example, "App 1.2 feedback (4/5)".
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppName(activity) + " " + getAppVersion(activity) + " feedback (" + rating + "/5)");
        // The body starts with two blank lines, so the user types above the device line.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getDeviceInformationAsString());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send feedback: " + e.getMessage());
        }
    }

    public static String getAppSharingUrl(Context context) {
        return getAppURL(context);
    }

    public static String getAppURL(Context context) {
        return getStoreUrl(context.getPackageName());
    }

    public static String getAppUpgradeUrl(Context context) {
        // Always the pro app's page, whatever flavour is running.
        return getWhiteNoiseProAppUrl();
    }

    public static String getWhiteNoiseProAppUrl() {
        return getStoreUrl("com.zenvira.whitenoise.pro");
    }

    public static String getWhiteNoiseFullAppUrl() {
        return getStoreUrl("com.zenvira.whitenoise.full");
    }

    public static String getMarketAppUrl() {
        return getStoreUrl(MARKET_PACKAGE);
    }

    public static String getMarketPackageName() {
        return MARKET_PACKAGE;
    }

    public static boolean isMarketInstalled(Context context) {
        // Only checks that the app is installed, not that it can be launched.
        return getPackageInfo(context, MARKET_PACKAGE) != null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isInstalledAtLeastVersion(Context context, String packageName, int versionCode) {
        PackageInfo info = getPackageInfo(context, packageName);
        // A package that isn't installed counts as too old.
        return info != null && info.versionCode >= versionCode;
    }

    private static void openMarket(Context context, String extra, String value) {
        // With no launch intent, the user goes to the market app's store page instead, and the
        // extra is dropped.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(MARKET_PACKAGE);
        if (intent == null) {
            openURL(context, getMarketAppUrl());
            return;
        }
        // The request is passed as one string extra whose name the caller picks.
        intent.putExtra(extra, value);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Asks the market app to download the scenes with these comma separated uuids. */
    public static void openMarketDownload(Activity activity, String uuids) {
        openMarket(activity, "download", uuids);
    }

    /** Asks the market app to upload the scene staged under the shared folder for this uuid. */
    public static void openMarketShare(Context context, String uuid) {
        openMarket(context, "share", uuid);
    }

    public static void grantUriPermissionToInstalledApps(Context context, Uri uri, int flags) {
        // Every activity that accepts ACTION_SEND for any type gets the grant, not only the app
        // that will read the URI.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, flags);
        }
    }

    // ---- UI ----

    /** May be called off the main thread. */
    public static void showLongToast(final Context context, final String message) {
        // Posting to the main looper runs the toast on the UI thread from any calling thread; it
        // appears after the main thread's current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showAlert(Context context, String title, String message) {
        // AlertDialog needs an Activity context; the only button is OK, which just closes the
        // dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    // ---- folders and files ----

    private static String join(String dir, String subdir, String file) {
        // Null or empty parts are skipped and no separator is added at the end: ("/a", null, "f")
        // gives "/a/f", and ("/a", "s", null) gives "/a/s".
        String path = dir;
        if (subdir != null && subdir.length() > 0) {
            path += File.separator + subdir;
        }
        if (file != null && file.length() > 0) {
            path += File.separator + file;
        }
        return path;
    }

    /** The app's private data folder. */
    public static String getDataDir(Context context) {
        // getDir makes the folder (named app_data by the platform) in private storage if it
        // doesn't exist.
        return context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getDataDirWithFile(Context context, String file) {
        return join(getDataDir(context), null, file);
    }

    /** Where earlier versions kept their data: the app's external files folder. */
    public static String getLegacyDataDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage isn't available, so the internal
        // files folder is used then.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static String getLegacyDataDirWithFile(Context context, String file) {
        return join(getLegacyDataDir(context), null, file);
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** A null file gives the sub-folder itself. */
    public static String getCacheDirWithFile(Context context, String subdir, String file) {
        return join(getCacheDir(context), subdir, file);
    }

    /** External app storage when mounted, else the private data folder. Needs no init. */
    public static String getPreferredDataDir(Context context) {
        // The mount state is checked first; falling back to the data folder also covers
        // getExternalFilesDir returning null.
        File dir = isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null;
        return dir != null ? dir.getAbsolutePath() : getDataDir(context);
    }

    public static String getPreferredDataDirWithFile(Context context, String subdir, String file) {
        return join(getPreferredDataDir(context), subdir, file);
    }

    /** The user-visible export folder; ends with a separator. */
    @SuppressWarnings("deprecation")
    public static String getPublicDataDir(Context context) {
        // Built as the external storage root, then the root folder, then the app name; the folder
        // isn't created here.
        return join(Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_FOLDER, getAppName(context)) + File.separator;
    }

    /** The folder shared by the app family (market profile, market uploads). */
    @SuppressWarnings("deprecation")
    public static String getSharedDirWithFile(String subdir, String file) {
        // The path doesn't depend on this app's package, so any app that builds the same path
        // reaches the same folder.
        String shared = join(Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_FOLDER, "shared");
        return join(shared, subdir, file);
    }

    /** Where market downloads for this app are kept. */
    public static String getMarketDataDir(Context context) {
        // Resolves to "market" under the preferred folder, so it can move between external and
        // private storage as the mount state changes.
        return getPreferredDataDirWithFile(context, "market", null);
    }

    public static String getContentFilename(Context context, Uri uri) {
        // Content URIs are asked for their display name; other schemes, or a failed or empty
        // query, fall back to the last path segment, which may be null.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Log.w(TAG, "No display name for " + uri + ": " + e.getMessage());
            } finally {
                if (cursor != null) {
                    // Closed in finally, so the return inside try also releases the cursor.
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    public static long getFreeSpaceAtPath(String path) {
        try {
            // StatFs throws for a path it can't read; getUsableSpace then returns 0 when the path
            // doesn't exist.
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return new File(path).getUsableSpace();
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static InputStream fileOpen(String path) {
        try {
            // The caller owns the returned stream and must close it; null on failure.
            return new FileInputStream(path);
        } catch (Exception e) {
            Log.w(TAG, "Failed to open " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean fileRemove(String path) {
        // A null path gives false; the result reflects only the delete of the top-level file or
        // folder.
        return path != null && deleteRecursive(new File(path));
    }

    public static boolean fileRemoveDirectory(String path) {
        return fileRemove(path);
    }

    private static boolean deleteRecursive(File file) {
        // listFiles is null for plain files, so one routine handles files and folders alike. A
        // child that fails to delete isn't reported and shows up as the parent's delete returning
        // false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    /** Moves a file, replacing the target; copies and deletes where a rename can't. */
    public static boolean fileMove(String from, String to) {
        File target = new File(to);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        // The target is deleted first because renaming onto an existing file may fail, so the old
        // target is already gone when the move is tried.
        target.delete();
        if (new File(from).renameTo(target)) {
            return true;
        }
        // Renaming fails across file systems, such as between internal and external storage; the
        // bytes are then copied, and the source is deleted only after a full copy.
        return fileCopy(from, to) && new File(from).delete();
    }

    public static boolean fileCopy(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(to);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(target);
            // 8 KB buffer; read returns -1 at the end of the file, which ends the loop.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy " + from + " to " + to + ": " + e.getMessage());
            return false;
        } finally {
            tryCloseHandle(in);
            // Both streams are closed on every path, and close errors are ignored, so they never
            // change the result.
            tryCloseHandle(out);
        }
    }

    /**
     * A close that accepts null and ignores errors, for use in finally blocks.
     */
    public static void tryCloseHandle(Closeable handle) {
        if (handle == null) {
            return;
        }
        try {
            handle.close();
        } catch (Exception e) {
            // ignored
        }
    }
}
