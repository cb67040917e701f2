// Stand-in for Firebase Dynamic Links (K3.a_2): the link data is the launch intent's data Uri.
package K3;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 b() { return instance; }

    /** Result is null when the intent has no data Uri. */
    public Task<LinkData> a(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return Task.forResult(uri == null ? null : new LinkData(uri));
    }

    public static class LinkData {
        private final Uri link;

        LinkData(Uri link) { this.link = link; }
        public Uri a() { return link; }
    }
}
