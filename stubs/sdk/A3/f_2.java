// Stand-in for the Facebook SDK's initializer (A3.f_2): keeps the application context it is given.
package A3;

import android.content.Context;

public class f_2 {
    public static Context context;

    public static void r(Context ctx) { context = ctx.getApplicationContext(); }
}
