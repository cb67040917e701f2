// Stand-in for Firebase Remote Config's settings and their builder.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public final long minimumFetchIntervalSeconds;

    FirebaseRemoteConfigSettings(long seconds) {
        minimumFetchIntervalSeconds = seconds;
    }

    public static class Builder {
        /**
         * Defaults to 0 here; Firebase's builder defaults to twelve hours.
         */
        private long seconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) { this.seconds = seconds; return this; }
        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(seconds); }
    }
}
