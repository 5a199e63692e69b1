/*
 * Lombok builder bean carrying the single text string of a full-text match clause.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto.full_text;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * @description: 全文检索请求参数封装
 **/
@Builder
@Getter
@Setter
public class RequestMatch {

    private String text;
}
