/*
 * Three constants whose declared order gives ordinal() values 0, 1 and 2.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum InteractPhrase {
    START,
    MIDDLE,
    LAST
}
