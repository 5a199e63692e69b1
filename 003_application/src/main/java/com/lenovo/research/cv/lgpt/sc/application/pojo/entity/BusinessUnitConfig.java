/*
 * Resource settings for a business unit, tagged with a trace id: memory, GPU memory, GPU
 * utilisation and CPU utilisation as nullable Integers, with builder, accessors and toString.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * @description: 业务单元配置
 **/

@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class BusinessUnitConfig {
    String traceId;
    Integer memoryLimit;
    Integer gpuMemoryLimit ;
    Integer gpuUtil ;
    Integer cpuUtil;
}
