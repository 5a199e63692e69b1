/*
 * Pins the scores RerankUtil.rerank gives for two small inputs, one with spread scores and one
 * with identical scores.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.VectorDbResult;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RerankUtilTest {

    /**
     * Builds a result with the given id and score and a text made from the id.
     */
    static VectorDbResult hit(long id, float score) {
        return VectorDbResult.builder().id(id).text("text " + id).score(score).build();
    }

    @Test
    void scoresAreSpreadByTheStandardDeviation() {
        // Scores 3 and 1 have mean 2 and population standard deviation 1, and must come back as
        // 2/3 and 1/3, with the higher one first.
        List<VectorDbResult> ranked = RerankUtil.rerank(List.of(hit(1, 3f), hit(2, 1f)));
        assertEquals(2f / 3, ranked.get(0).getScore(), 1e-5);
        assertEquals(1f / 3, ranked.get(1).getScore(), 1e-5);
    }

    @Test
    void equalScoresStayFinite() {
        // Three equal scores have a standard deviation of 0, yet every score must come back as a
        // finite 0.5.
        List<VectorDbResult> ranked = RerankUtil.rerank(List.of(hit(1, 0.8f), hit(2, 0.8f), hit(3, 0.8f)));
        ranked.forEach(result -> assertEquals(0.5f, result.getScore(), 1e-5));
    }
}
