// Stand-in for the Facebook SDK's graph request (g1.I_2): run against the stand-in's own state, kept in requests.
package g1;

import android.os.Bundle;

import com.facebook.AccessToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class I_2 {
    /** Each request run, as "METHOD path". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private final AccessToken token;
    private final String path;
    private final O_2 method;
    private final Callback callback;

    public interface Callback { void onCompleted(boolean success); }

    public I_2(AccessToken token, String path, Bundle params, O_2 method, Callback callback) {
        this.token = token;
        this.path = path;
        this.method = method;
        this.callback = callback;
    }

    /** A DELETE of /me/permissions/ with the current token revokes it; anything else fails. */
    public void l() {
        requests.add(method + " " + path);
        boolean ok = token != null && token == AccessToken.d() && method == O_2.DELETE && path.startsWith("/me/permissions");
        if (ok) AccessToken.setCurrent(null);
        if (callback != null) callback.onCompleted(ok);
    }
}
