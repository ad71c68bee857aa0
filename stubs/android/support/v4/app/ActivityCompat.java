package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat, whose served versions lack
 * requestPermissions: it hands on to the platform's own call.
 */
public class ActivityCompat {

    /**
     * Always calls the platform method; the support library instead answers directly below API 23.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
