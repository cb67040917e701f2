// Stand-in for the Facebook SDK's settings: keeps the flags it is given.
package com.facebook;

public class FacebookSdk {
    public static volatile boolean autoInit, autoLogAppEvents, advertiserIdCollection, ready;

    public static void setAutoInitEnabled(boolean on) { autoInit = on; }
    public static void setAutoLogAppEventsEnabled(boolean on) { autoLogAppEvents = on; }
    public static void setAdvertiserIDCollectionEnabled(boolean on) { advertiserIdCollection = on; }
    /**
     * Only sets the ready flag here; the Facebook SDK's fullyInitialize runs its full setup.
     */
    public static void fullyInitialize() { ready = true; }
}
