/*
 * Static logger that sends each message to the Crashlytics breadcrumb log and, when enabled,
 * appends a formatted line to a file in the app's data directory. Logcat gets a message only when
 * the Crashlytics call throws. File output stays off until init is called with useLogFile true.
 * init runs only once per process, so its first call fixes the settings. The file is log.txt,
 * rotated into log2.txt when it grows past about 1 MB, so at most the current and one previous log
 * are kept.
 */
package com.zenvira.library;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvira.library.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class Log {

    public static final String TAG = "Log";

    /**
     * Set at the end of init; later init calls return at once.
     */
    private static boolean mInitialized = false;
    private static boolean mUseLogFile = false;
    /**
     * Assigned only when init enables the file log, so otherwise it stays null and getLogPath
     * returns null.
     */
    private static String mAppDataPath;
    private static String mAppPackageName;

    /**
     * stringFromLogLevel writes the assert level as "A*".
     */
    public static void a(String tag, String message) {
        logCrashlytics(android.util.Log.ASSERT, tag, message);
        logFile(android.util.Log.ASSERT, tag, message);
    }

    private static void appendLog(String text) {
        if (!mUseLogFile) {
            return;
        }
        if (mAppDataPath != null && mAppDataPath.length() > 0) {
            try {
                final File logFile = new File(mAppDataPath + File.separatorChar + "log.txt");
                final File logFile2 = new File(mAppDataPath + File.separatorChar + "log2.txt");

                // Integer division means rotation starts at 1025 KB: a 1,049,599-byte file gives
                // 1024 and stays, while 1,049,600 bytes gives 1025 and is rotated.
                if (logFile.exists() && (logFile.length() / 1024) > (1024)) {
                    // Rotate once the log exceeds 1024 KB: the current log becomes log2.txt
                    android.util.Log.d(TAG, "Rotating logs");
                    // Any older log2.txt is discarded so the current log can take its name. If the
                    // rename still fails, writing continues into the oversized log.txt.
                    if (logFile2.exists()) {
                        if (!logFile2.delete()) {
                            android.util.Log.e(TAG, "Failed to delete log2.txt");
                        }
                    }

                    if (!logFile.renameTo(logFile2)) {
                        android.util.Log.e(TAG, "Failed to rename log1.txt to log2.txt");
                    }
                }

                // true to set append to file flag
                try (FileWriter fileWriter = new FileWriter(logFile, true)) {
                    fileWriter.write(text);
                    fileWriter.flush();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error appending log message: " + e.getMessage());
            }
        } else
            android.util.Log.e(TAG, "Failed to append log message: No data path specified");
    }

    private static String buildLogMessage(int level, String tag, String msg) {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Fields are zero-padded, so 9 h 5 min 7 s 42
        // ms prints as 09:05:07.042.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);
        String smonth = String.format(Locale.US, "%02d", month);
        String sday = String.format(Locale.US, "%02d", day);
        String shour = String.format(Locale.US, "%02d", hour);
        String smin = String.format(Locale.US, "%02d", min);
        String ssec = String.format(Locale.US, "%02d", sec);
        String sms = String.format(Locale.US, "%03d", ms);
        String strLogLevel = stringFromLogLevel(level);
        // The line reads level, MM-dd time, process id, thread id, package name, tag, a tab and
        // the message, and ends in a newline.
        String logLine = strLogLevel + " " + smonth + "-" + sday + " " + shour + ":" + smin + ":" + ssec + "." + sms;
        logLine += " " + android.os.Process.myPid();
        logLine += " " + android.os.Process.myTid();
        // Before init the package name is null and prints as "null", though appendLog then drops
        // the line anyway.
        logLine += " " + mAppPackageName;
        logLine += " " + tag + "\t" + msg + "\n";
        return logLine;
    }

    public static void d(String tag, String message) {
        logCrashlytics(android.util.Log.DEBUG, tag, message);
        logFile(android.util.Log.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        logCrashlytics(android.util.Log.ERROR, tag, message);
        logFile(android.util.Log.ERROR, tag, message);
    }

    public static String getLogPath() {
        return mAppDataPath;
    }

    public static void i(String tag, String message) {
        logCrashlytics(android.util.Log.INFO, tag, message);
        logFile(android.util.Log.INFO, tag, message);
    }

    public static void init(Context context, boolean useLogFile) {
        if (mInitialized) {
            return;
        }

        // Both settings are fixed by the first call. The package name is recorded even without a
        // file log because buildLogMessage uses it.
        mUseLogFile = useLogFile;
        mAppPackageName = context.getPackageName();

        if (mUseLogFile) {
            mAppDataPath = Utils.getPreferredDataDirWithFile(context, "shared", null);
            File file = new File(mAppDataPath);
            if (!file.exists()) {
                // A failed mkdirs is only logged; init still completes, and later writes fail
                // inside appendLog's catch.
                if (!file.mkdirs()) {
                    android.util.Log.e(TAG, "Failed to create logging directory: " + file.getAbsolutePath());
                }
            }
        }


        mInitialized = true;
    }

    private static void logAndroid(int level, String tag, String message) {
        android.util.Log.println(level, tag, message);
    }

    /**
     * A null or empty tag or title falls back to a default. Each entry is logged at debug level as
     * "key : value", and a null bundle logs "(null)".
     */
    public static void logBundle(String tag, String title, Bundle bundle) {
        if (tag == null || tag.length() == 0) {
            tag = TAG;
        }

        if (title == null || title.length() == 0) {
            title = "Bundle: ";
        }

        d(tag, title);
        if (bundle != null) {
            Set<String> keySet = bundle.keySet();
            for (String key : keySet) {
                d(tag, key + " : " + bundle.get(key));
            }
        } else {
            d(tag, "(null)");
        }
    }

    private static void logCrashlytics(int level, String tag, String message) {
        try {
            // ERROR is 6, so e("Net", "timeout") is recorded as "6 Net timeout".
            String strLog = String.format(Locale.US, "%d %s %s", level, tag, message);
            FirebaseCrashlytics.getInstance().log(strLog);
        } catch (Exception e) {
            // This may fail when crashlytics is not enabled
            logAndroid(level, tag, message);
        }
    }

    public static void logException(String tag, String title, Exception exception) {
        if (exception != null) {
            // The exception is recorded with Crashlytics first; a null exception logs nothing at
            // all.
            logCrashlytics(exception);
            String message = exception.getMessage();
            if (message != null && message.length() > 0) {
                e(tag, title + ": " + message);
            }
            else {
                // With no message to show, the full stack trace is captured through a StringWriter
                // so the entry still says something.
                Writer exceptionWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(exceptionWriter);
                exception.printStackTrace(printWriter);
                String stackTrace = exceptionWriter.toString();
                printWriter.close();
                e(tag, title + ": Unknown cause, printing stack trace. \n" + stackTrace);
            }
        }
    }

    public static void logFile(int priority, String tag, String message) {
        logFile(priority, tag, message, null);
    }

    /**
     * Warning and above get a * so they stand out in the file. An unknown level prints as its
     * number, so 9 becomes "9".
     */
    private static String stringFromLogLevel(int level) {
        switch (level) {
            case android.util.Log.VERBOSE:
                return "V";
            case android.util.Log.DEBUG:
                return "D";
            case android.util.Log.INFO:
                return "I";
            case android.util.Log.WARN:
                return "W*";
            case android.util.Log.ERROR:
                return "E*";
            case android.util.Log.ASSERT:
                return "A*";
            default:
                return String.valueOf(level);
        }
    }

    public static void v(String tag, String message) {
        logCrashlytics(android.util.Log.VERBOSE, tag, message);
        logFile(android.util.Log.VERBOSE, tag, message);
    }

    public static void w(String tag, String message) {
        logCrashlytics(android.util.Log.WARN, tag, message);
        logFile(android.util.Log.WARN, tag, message);
    }


    public static void logFile(int level, String tag, String message, Throwable error) {
        // The line is built even when file logging is off; appendLog decides whether it is
        // written.
        String logLine = buildLogMessage(level, tag, message);
        if (error != null) {
            // Only the throwable's message is appended, after an extra line break; the stack trace
            // never reaches the file.
            logLine = logLine + "\n" + error.getMessage();
        }
        appendLog(logLine);
    }

    public static void e(String tag, String message, Throwable error) {
        // The message, the throwable and the file line are sent in that order, so the Crashlytics
        // breadcrumb comes before the recorded exception.
        logCrashlytics(android.util.Log.ERROR, tag, message);
        logCrashlytics(error);
        logFile(android.util.Log.ERROR, tag, message, error);
    }

    private static void logCrashlytics(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            logAndroid(android.util.Log.ERROR, "Crashlytics", message);
        }
    }

    private static void logCrashlytics(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception e) {
            // If Crashlytics is unavailable, the whole stack trace goes to logcat under the tag
            // Crashlytics.
            logAndroid(android.util.Log.ERROR, "Crashlytics", android.util.Log.getStackTraceString(throwable));
        }
    }
}
