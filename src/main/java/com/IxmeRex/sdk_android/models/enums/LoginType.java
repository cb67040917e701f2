/*
 * Fixed set of sign-in methods, each tied to a lowercase text code that toString returns and
 * fromString maps back.
 */
package com.IxmeRex.sdk_android.models.enums;

public enum LoginType {
    QUICK("quick"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    APPLE("apple"),
    NEXT_ID("next_id");

    private final String text;

    LoginType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static LoginType fromString(String text) {
        // Matching ignores case, so "Google" gives GOOGLE; null or an unknown code such as "email"
        // returns null rather than throwing.
        if (text != null) {
            for (LoginType b : LoginType.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
            }
        }
        return null;
    }
}
