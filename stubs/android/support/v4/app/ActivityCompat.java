/*
 * A small stand-in for the Android support library class ActivityCompat, written from the app's
 * callers: each method hands over to the framework call, which exists from Android M (before M
 * permissions are granted at install, so there is nothing to explain or request).
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, no result callback below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
