// Stand-in for Firebase Dynamic Links: the link data is the launch intent's data Uri.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() { return instance; }

    /** Result is null when the intent has no data Uri. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Any data Uri counts as a link here; Firebase first resolves it as a dynamic link.
        Uri uri = intent == null ? null : intent.getData();
        return Task.forResult(uri == null ? null : new PendingDynamicLinkData(uri));
    }
}
