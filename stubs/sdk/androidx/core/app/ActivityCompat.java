// Stand-in for androidx core's permission request helper: asks the activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No API-level or empty-name checks, unlike androidx.
        activity.requestPermissions(permissions, requestCode);
    }
}
