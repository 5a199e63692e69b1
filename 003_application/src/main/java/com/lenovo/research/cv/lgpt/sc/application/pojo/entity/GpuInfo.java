/*
 * Holds one GPU's name, driver version and memory figures as ints, with Lombok accessors, equals,
 * hashCode, toString and a builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class GpuInfo {
//   GPU的名称
    private String name;
//    卡显存总量
    private int totalMemory;
//    已经使用显存
    private int usedMemory;
//    可用显存
    private int useableMemory;
//    显存使用情况
    private int usageRate;
//    GPU驱动版本号
    private String driverVersion;
}
