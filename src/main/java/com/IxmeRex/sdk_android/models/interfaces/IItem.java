/*
 * A one-method contract whose getValue returns a plain Object rather than a String.
 */
package com.IxmeRex.sdk_android.models.interfaces;

/**
 * An item SpinnerAdapter can show; getValue gives the text of its row.
 */
public interface IItem {
    Object getValue();
}
