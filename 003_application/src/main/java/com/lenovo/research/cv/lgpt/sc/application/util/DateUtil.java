package com.lenovo.research.cv.lgpt.sc.application.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Date helpers. Times formatted with COMPARABLE_FORMATTER sort lexically in time order.
 */
public class DateUtil {

    /**
     * JsonUtil reads and writes LocalDateTime with this formatter, so changing the pattern changes
     * the JSON format too.
     */
    public static final DateTimeFormatter COMPARABLE_FORMATTER =
            DateTimeFormatter.ofPattern(DateFormatterEnum.DATE_TIME_FORMATTER.getValue());

    private DateUtil() {
    }

    /**
     * Whether the two times are the same to the second; false when only one of them is null.
     */
    public static boolean compareLocalDateTime(LocalDateTime first, LocalDateTime second) {
        if (first == null || second == null) {
            return first == second;
        }
        // For example, 10:00:00.1 and 10:00:00.9 are equal, but 10:00:00.9 and 10:00:01.0 are not.
        return first.format(COMPARABLE_FORMATTER).equals(second.format(COMPARABLE_FORMATTER));
    }
}
