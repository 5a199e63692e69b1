/*
 * Holds an id, text, score and frequency, built through the Lombok builder and read through
 * accessors.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class VectorDbResult {
    private Long id;
    private String text;
    private float score;
    private Long freq;
}
