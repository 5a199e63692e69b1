/*
 * Reports the result of a request to stop parsing as a boxed status and a message, with the Lombok
 * builder, accessors and toString.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description 停止解析响应
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class StopParseResponse {
    private Integer status;
    private String message;
}
