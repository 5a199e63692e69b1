/*
 * Wraps one RequestMatch as the match clause of a query, built with Lombok's builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * @description: 查询条件封装
 **/
@Builder
@Getter
@Setter
public class RequestQuery {

    private RequestMatch match;
}
