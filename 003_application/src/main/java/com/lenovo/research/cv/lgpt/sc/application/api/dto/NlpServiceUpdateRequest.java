/*
 * Carries an update request with a thread count and a batch size; both are boxed Integers, so a
 * caller may leave either one null.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * @Class NlpServiceUpdateRequest
 * @Description 模型服务更新请求
 */

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class NlpServiceUpdateRequest {
    Integer thread_num;
    Integer batch_size;
}
