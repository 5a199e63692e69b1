/*
 * Host CPU snapshot holding logical and physical counts, a model string, and double toTal, sys,
 * used, wait and free readings, filled through setters.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @description: 主机cpu详细信息
 **/
@Setter
@Getter
@ToString
public class CpuInfo {

    private Integer cpuLogicalNum;
    private Integer cpuPhysicalNum;
    private double toTal;
    private double sys;
    private double used;
    private double wait;
    private double free;
    private String cpuModel;

}
