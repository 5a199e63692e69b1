package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

/**
 * The models the scheduler loads and unloads. Call records store the names joined by commas and
 * are searched with getValue() as a substring, so the value is the constant's name and no name may
 * contain another.
 */
public enum ModelName {
    LLM,
    NLP,
    ME5S,
    CLIP_TEXT,
    CLIP_IMAGE;

    /**
     * Equal to name(), so renaming a constant changes which stored records match it.
     */
    public String getValue() {
        return name();
    }
}
