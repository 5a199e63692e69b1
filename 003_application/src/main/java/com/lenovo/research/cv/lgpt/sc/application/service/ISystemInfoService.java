package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.CpuInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.GpuInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MemoryInfo;

import java.util.List;

/**
 * Reports hardware details of the host machine.
 */
public interface ISystemInfoService {
    /**
     *  Get CPU info
     *
     * @return CPU info
     */
    CpuInfo getCpuInfo();

    /**
     * Get Memory info
     *
     * @return Memory info
     */
    MemoryInfo getMemoryInfo();

    /**
     * Get GPU info
     *
     * @return GPU info
     */
    List<GpuInfo> getGpuInfo();
    /**
     * Each of these checks reports whether the host has that kind of hardware.
     */
    boolean hasAMD();
    boolean hasIntel();
    boolean hasAMDRmb();
    boolean hasSnapdragon();
}
