/*
 * Checks runtime permissions and requests them, showing a rationale dialog first when the system
 * says one is due. Results reach the activity's onRequestPermissionsResult under the given request
 * code, not these methods. Do-not-disturb access is checked on its own because it is granted in
 * system settings, not through a request.
 */
package com.zenvira.library.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        // ContextCompat works on every API level; below M, permissions granted at install count as
        // granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPermissions(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWritePermissions(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Whether the app may change the interruption filter (do not disturb). */
    public static boolean hasDNDPermission(Context context) {
        // Before M there is no notification policy access to grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    /** Explains the permission first when Android asks for a rationale, then requests it. */
    public static void requestPermissionWithAlert(final Activity activity, final String permission, final int requestCode, String rationale) {
        // This is false on the first request and after the user chose not to be asked again, so
        // those cases go straight to the system prompt.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return;
        }
        // The request is sent only when OK is pressed; closing the dialog any other way sends no
        // request, and no result reaches the activity.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .show();
    }

    public static void requestWritePermissions(Activity activity, int titleRes, int messageRes) {
        // The request code is always 0, and the title goes into the message text because the
        // dialog has no title.
        requestPermissionWithAlert(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0,
                activity.getString(titleRes) + "\n\n" + activity.getString(messageRes));
    }
}
