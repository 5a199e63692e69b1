/*
 * Holds a model service health check reply as a numeric code, a health flag and a message, filled
 * through the Lombok builder, setters or either constructor.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @Class ModelServiceHealthCheckResponse
 * @Description 模型服务健康检查响应
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ModelServiceHealthCheckResponse {
    int code;
    boolean health;
    String message;
}
