/*
 * Holds a list of result hits together with their highest score value.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class HitsOuter {
    private double max_score;
    private List<Hits> hits;
}
