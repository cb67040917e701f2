/*
 * Supported languages, each carrying a two-letter code that toString returns instead of the
 * constant name.
 */
package com.IxmeRex.sdk_android.models.enums;

public enum Language {
    VIETNAMESE("vi"),
    ENGLISH("en"),
    THAI("th"),
    INDONESIAN("id"),
    /**
     * PORTUGUESE_BR carries the plain code pt, with no region part.
     */
    PORTUGUESE_BR("pt"),
    CHINESE("zh"),
    SPANISH("es"),
    KOREAN("ko");

    private final String text;

    Language(String text) {
        this.text = text;
    }

    /**
     * The language code that Utilities.setLocal builds a Locale from.
     */
    @Override
    public String toString() {
        return text;
    }
}
