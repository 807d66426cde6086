/*
 * Stand-in for the support library's ContextCompat, which Maven Central does not serve: only
 * startForegroundService, handed to the framework (the app's minSdk is 26).
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike ContextCompat, this never falls back to startService below API 26.
        context.startForegroundService(intent);
    }
}
