/*
 * Two named screens: the forgot-password dialog and the link-email dialog.
 */
package com.IxmeRex.sdk_android.models.enums;

public enum BackScreenType {
    FORGOT_PASSWORD_DIALOG, LINK_TO_EMAIL_DIALOG
}
