/*
 * The two verify-code purposes; RequestVerifyCodeAPI sends the constant's name as the type.
 */
package com.IxmeRex.sdk_android.models.enums;

public enum VerifyCodeType {
    FORGOT_PASSWORD, LINK_EMAIL
}
