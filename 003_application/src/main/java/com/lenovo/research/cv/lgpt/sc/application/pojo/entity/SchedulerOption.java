/*
 * Two scheduling priorities, each paired with its own name as its string label.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum SchedulerOption {
    PERFORMANCE_FIRST("PERFORMANCE_FIRST"),
    RESOURCE_FIRST("RESOURCE_FIRST");

    private final String value;

    SchedulerOption(String value) {
        this.value = value;
    }

    /**
     * Matches case-insensitively, so "resource_first" returns RESOURCE_FIRST; null or unknown text
     * throws IllegalArgumentException.
     */
    public static SchedulerOption fromString(String value) {
        for (SchedulerOption schedulerOption : values()) {
            if (schedulerOption.getValue().equalsIgnoreCase(value)) {
                return schedulerOption;
            }
        }
        throw new IllegalArgumentException("No enum constant with value: " + value);
    }

    public String getValue() {
        return value;
    }
}
