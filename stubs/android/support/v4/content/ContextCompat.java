package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat, whose served versions lack
 * checkSelfPermission: it hands on to the platform's own call.
 */
public class ContextCompat {

    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }
}
