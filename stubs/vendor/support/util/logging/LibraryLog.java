// Stand-in for vendor.support.util.logging.LibraryLog, which no registry serves: logs through
// Android's Log.
package vendor.support.util.logging;

import android.util.Log;

public class LibraryLog {
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
