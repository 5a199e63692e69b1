/*
 * Grouped search request pairing an AggsQuery aggregation with a result size; both stay null
 * unless set.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: 分组搜索请求
 **/
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class ZincGroupSearchRequest {

    private AggsQuery aggs;
    private Integer size;
}
