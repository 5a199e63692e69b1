package com.lenovo.research.cv.lgpt.sc.application.util;

public enum DateFormatterEnum {
    /**
     * Every constant except DATE_HOUR_FORMATTER uses ".*", so any formatted value passes its
     * regex.
     */
    DEFAULT_DATE_TIME_FORMATTER("yyyy-MM-dd HH:mm:ss.SSS", ".*"),
    DATE_FORMATTER("yyyy-MM-dd", ".*"),
    DATE_TIME_FORMATTER("yyyy-MM-dd HH:mm:ss", ".*"),
    DATE_MINUTE_FORMATTER("yyyy-MM-dd HH:mm", ".*"),
    /**
     * Same pattern as DATE_MINUTE_FORMATTER, but the regex accepts only hours 00 to 23 with
     * minutes 00 or 30: a value ending "13:30" matches, "13:15" does not.
     */
    DATE_HOUR_FORMATTER("yyyy-MM-dd HH:mm", "[0-9]+[0-9]+[0-9]+[0-9]+-[0-9]+[0-9]+-[0-9]+[0-9]+ (20|21|22|23|[0-1]\\d):(3|0)0");

    private final String value;
    private final String regex;


    /**
     * Instantiates a new date formatter enum.
     *
     * @param pattern   the date pattern
     * @param regex     the regex a formatted value must match
     */
    DateFormatterEnum(final String pattern, final String regex) {
        this.value = pattern;
        this.regex = regex;
    }

    /**
     * Gets value.
     *
     * @return the value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Gets regex.
     *
     * @return the regex
     */
    public String getRegex() {
        return this.regex;
    }

}
