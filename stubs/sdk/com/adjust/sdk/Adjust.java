// Stand-in for the Adjust SDK: events tracked after initSdk are kept in events.
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static volatile AdjustConfig config;
    public static volatile boolean resumed;

    public static void initSdk(AdjustConfig adjustConfig) { config = adjustConfig; }

    /** Dropped, as by the SDK, until initSdk has run. */
    public static void trackEvent(AdjustEvent event) { if (config != null) events.add(event); }
    /**
     * Only a flag here; Adjust itself resumes session tracking.
     */
    public static void onResume() { resumed = true; }
    public static void onPause() { resumed = false; }
}
