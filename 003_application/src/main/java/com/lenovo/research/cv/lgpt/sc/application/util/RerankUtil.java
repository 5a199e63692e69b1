/*
 * Merges result lists from several retrievals into one ranking. Each list's scores are rescaled by
 * normalizationUsingDistribution, results with the same id are combined by adding their scores,
 * and the set is sorted by score, highest first. Normalization sets scores on the passed-in
 * objects, so callers see the changed values.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.VectorDbResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RerankUtil {

    public static List<VectorDbResult> rerank(List<VectorDbResult>... list){
        List<VectorDbResult> res = new ArrayList<>();
        for (List<VectorDbResult> cur : list) {
            res.addAll(normalizationUsingDistribution(cur));
        }
        // For a duplicate id a new object keeps the first item's text and sums the scores: 0.7 in
        // one list and 0.6 in another give 1.3. A list with zero or one item is not rescaled, so
        // its raw score is added as it is.
        return res.stream().collect(Collectors.toMap(VectorDbResult::getId, e->e, (a,b) -> {
            return VectorDbResult.builder().id(a.getId()).text(a.getText()).score(a.getScore() + b.getScore()).build();
        })).values().stream()
                .sorted((a, b) -> Float.compare(b.getScore(), a.getScore()))
                .toList();
    }

    /**
     * 基于分布的归一化 - 3σ 标准化
     */
    public static List<VectorDbResult> normalizationUsingDistribution(List<VectorDbResult> ori){
        // Zero or one item comes back as the same list, unsorted and unscaled.
        if (ori.size() == 1 || ori.isEmpty()){
            return ori;
        }
        ori = ori.stream().sorted((a, b) -> Float.compare(b.getScore(), a.getScore())).toList();
        float sum = 0.0F;
        for (VectorDbResult item : ori) {
            sum += item.getScore();
        }
        float mean = sum / ori.size();
        float deviation = 0.0F;
        for (VectorDbResult item : ori) {
            deviation += (float) Math.pow(item.getScore() - mean, 2);
        }
        deviation = (float) Math.sqrt(deviation / ori.size());
        // A near-zero spread counts as 1, as z-score scaling does, so equal scores all become 0.5.
        float finalDeviation = deviation <= 1e-5 ? 1 : deviation;
        // Maps mean-3σ..mean+3σ onto 0..1. This mutates the shared objects, not copies. Example:
        // scores 3 and 1 give mean 2, deviation 1, so 3 becomes about 0.67.
        ori.forEach(e->e.setScore( (e.getScore()-mean + 3* finalDeviation) / (6* finalDeviation)));
        return ori;
    }
    /**
     * 基于相对距离的归一化 - MinMaxScaler
     */
    public static List<VectorDbResult> normalizationUsingRelativeDistance(List<VectorDbResult> ori){
        if (ori.size() == 1 || ori.isEmpty()){
            return ori;
        }
        ori = ori.stream().sorted((a, b) -> Float.compare(b.getScore(), a.getScore())).toList();
        // After the descending sort, first minus last is the range. Scores 5, 3, 1 become 1, 0.5,
        // 0; a range of at most 1e-5 leaves all scores as they were.
        float distance = ori.get(0).getScore() - ori.get(ori.size()-1).getScore();
        if (distance <= 1e-5){
            return ori;
        }
        float min = ori.get(ori.size()-1).getScore();
        ori.forEach(e->e.setScore( (e.getScore()-min) / distance));
        return ori;
    }
}
