// Stand-in for Firebase's app initializer: keeps the application context it is given.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static Context context;

    public static void initializeApp(Context ctx) { context = ctx.getApplicationContext(); }
}
