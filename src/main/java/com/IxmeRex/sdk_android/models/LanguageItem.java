/*
 * Immutable pairing of a Language value with a display name and a flag string, all set once by the
 * constructor and only read through getters.
 */
package com.IxmeRex.sdk_android.models;

import com.IxmeRex.sdk_android.models.enums.Language;

public class LanguageItem {
    private Language language;
    private String name;
    private String flag;

    public LanguageItem(Language language, String name, String flag) {
        this.language = language;
        this.name = name;
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public Language getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
