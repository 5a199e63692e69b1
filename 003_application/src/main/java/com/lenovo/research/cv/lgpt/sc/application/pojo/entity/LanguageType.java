/*
 * Maps language code strings to constants, matching codes case-insensitively and falling back to
 * OTHER when nothing matches.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LanguageType {
    CN("zh"),
    EN("en"),
    OTHER("other");

    private final static Logger log = LoggerFactory.getLogger(LanguageType.class);

    private final String value;

    LanguageType(final String value) {
        this.value = value;
    }

    public static LanguageType getLanguageTypeByString(String value) {
        log.debug("Parse language type with value:{}", value);
        for (LanguageType language : LanguageType.values()) {
            // equalsIgnoreCase returns false for null, so a null value also ends at OTHER, while
            // "ZH" maps to CN.
            if (language.value.equalsIgnoreCase(value)) {
                return language;
            }
        }
        return OTHER;
    }
}
