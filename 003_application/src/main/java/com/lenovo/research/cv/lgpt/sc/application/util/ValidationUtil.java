/*
 * Message fragments that read after a field name, each starting with a space or comma;
 * LENGTH_LESS_THAN ends with a space for the limit.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

public class ValidationUtil {

    public static final String DATE_TIME_RIGHT_PATTERN = " pattern should be yyyy-MM-dd hh:mm:ss";

    public static final String NOT_EMPTY = " should not be empty";
    public static final String DEFAULT_FALSE = ", 默认false";
    public static final String NOT_NEGATIVE = " should not be negative";
    public static final String LENGTH_LESS_THAN = " length should be less than ";
}
