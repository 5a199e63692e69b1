package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

/**
 * Plain constants; renaming any of them changes its name() and valueOf() results.
 */
public enum SentenceType {
    USER, // User said
    SYSTEM, // System output
    ASSISTANT, // LLM said
    INTERVAL, // Long inactivity
    USER_MODIFIED
}
