/*
 * Lists the ways a model can be placed when loading, each carrying a matching string label.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum ModelStatusOption {
    LOAD_ON_GPU("LOAD_ON_GPU"),
    LOAD_ON_CPU("LOAD_ON_CPU"),
    AUTO("AUTO");

    private final String value;

    ModelStatusOption(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive, so "auto" returns AUTO; null or unmatched text throws
     * IllegalArgumentException instead of defaulting.
     */
    public static ModelStatusOption fromString(String value) {
        for (ModelStatusOption modelStatusOption : values()) {
            if (modelStatusOption.getValue().equalsIgnoreCase(value)) {
                return modelStatusOption;
            }
        }
        throw new IllegalArgumentException("No enum constant with value: " + value);
    }

    public String getValue() {
        return value;
    }
}
