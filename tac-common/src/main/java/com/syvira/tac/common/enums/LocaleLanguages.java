/*
 * Lists four languages, each paired with its two-letter ISO 639-1 code.
 */
package com.syvira.tac.common.enums;

public enum LocaleLanguages {

    ENGLISH("en"), FRENCH("fr"), GERMAN("de"), SPANISH("es");

    private String language;
    private LocaleLanguages(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

}
