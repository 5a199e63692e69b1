/*
 * Describes a model's load status with a code, a message and the GPU layer, thread and batch
 * settings, built with Lombok and printable through toString.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

// 模型加载状态类
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ModelStatusResponse {
    private int code;
    private String message;
    /**
     * An object made by the builder without setting status gets CPU_LOADED.
     */
    @Builder.Default
    private String status = "CPU_LOADED";
    private Integer gpuLayers;
    private Integer thread_num;
    private Integer batch_size;
}
