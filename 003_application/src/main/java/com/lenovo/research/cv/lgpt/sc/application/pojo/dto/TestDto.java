/*
 * Holds a question, optional document ids and search tuning values; builder-made instances default
 * to topK 5, factor 0.5 and threshold 0.87.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestDto {
    String question;
    @Builder.Default
    Integer topK = 5;
    @Builder.Default
    Float factor = 0.5F;
    @Builder.Default
    Float threshold = 0.87F;
    /**
     * No default here, so docIds stays null unless set.
     */
    List<Long> docIds;
}
