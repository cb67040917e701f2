// Stand-in for the Facebook SDK's graph request method.
package com.facebook;

public enum HttpMethod {
    /**
     * Only DELETE exists here; the Facebook SDK also has GET and POST.
     */
    DELETE
}
