/*
 * Holds a health check reply as an integer status and a message, with the Lombok builder,
 * accessors and both constructors.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @Class NlpServiceHealthCheckResponse
 * @Description 健康检查响应
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NlpServiceHealthCheckResponse {
    int status;
    String message;
}
