/*
 * Mutable semantic-search parameters with Lombok accessors; factor and threshold start at 0.5 and
 * 0.83 unless set, while topK starts at zero.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
/**
 * semantic
 * 语义检索
 */
public class SearchRequest {
    /**
     * 检索问题
     */
    String question;
    /**
     * 召回检索条目个数
     */
    int topK;

    /**
     * 因子
     */
    float factor = 0.5f;

    /**
     * 文件路径
     */
    String filePath;
    /**
     * 阈值
     */
    float threshold = 0.83f;

}
