/*
 * Abstract base type with no members or behavior of its own.
 */
package com.IxmeRex.sdk_android.dialogs;

public abstract class ResourceHolder {
}
