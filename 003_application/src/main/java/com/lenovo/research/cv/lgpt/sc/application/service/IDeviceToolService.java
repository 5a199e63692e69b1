package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.DeviceTool;

import java.util.List;

/**
 * Stores the tools that can be offered for device-related requests, each keyed by the id the
 * repository assigns on save.
 */
public interface IDeviceToolService {
    /**
     * add function info
     *
     * @param deviceTool deviceTool
     */
    Long addDeviceTool(DeviceTool deviceTool);

    /**
     * delete function info
     *
     * @param id tool id
     */
    void deleteDeviceTool(Long id);

    /**
     * Returns every stored device tool, with no filtering or ordering.
     */
    List<DeviceTool> getAllDeviceToolList();
}
