/*
 * Contract that returns GPU details as a list of GpuInfo entries.
 */
package com.lenovo.research.cv.lgpt.sc.application.api;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.GpuInfo;

import java.util.List;

public interface INvidiaGpuInfoRepository {
    List<GpuInfo> getGpuInfos();
}
