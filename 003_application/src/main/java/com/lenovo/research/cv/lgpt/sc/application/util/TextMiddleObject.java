/*
 * Holds splitWords output: the tokens, plus for each separator the token positions where a cut may
 * fall.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
class TextMiddleObject {
    private List<String> word;
    private List<List<Integer>> separatorsPointers;
}
