/*
 * Static helper that BaseAPI's worker thread uses when a request throws.
 */
package com.IxmeRex.sdk_android;

import android.util.Log;

/**
 * Writes an error to the log under the caller's tag: the message prefix followed by the
 * exception's message, with its stack trace.
 */
public class ErrorLogger {
    public static void logError(Exception e, StringBuilder message, String tag) {
        // append modifies the caller's builder in place; a null exception message appends the text
        // null.
        Log.e(tag, message.append(e.getMessage()).toString(), e);
    }
}
