// Stand-in for androidx core's permission request helper (v.a_2): asks the activity.
package v;

import android.app.Activity;

public class a_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
