// Stand-in for Firebase Remote Config's settings (r4.o_2) and their builder.
package r4;

public class o_2 {
    public final long minimumFetchIntervalSeconds;

    o_2(long seconds) {
        minimumFetchIntervalSeconds = seconds;
    }

    public static class b_2 {
        private long seconds;

        public b_2 d(long seconds) { this.seconds = seconds; return this; }
        public o_2 c() { return new o_2(seconds); }
    }
}
