/*
 * Exposes REST endpoints under /api/v1 to add, list and delete device tools, handing each request
 * to the device tool service. Each handler creates a BaseResponse marked SUCCESS first and then
 * fills its data from the service result. If the service throws, the exception leaves the handler
 * and the prepared response is never returned.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.access.api.annotation.NoToken;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.DeviceToolAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.AddDeviceToolRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.DeviceToolDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.DeviceTool;
import com.lenovo.research.cv.lgpt.sc.application.service.IDeviceToolService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
@AllArgsConstructor
@Slf4j
public class DeviceToolController {

    @Autowired
    private IDeviceToolService deviceToolService;

    /**
     * Add new device tool
     */
    @PostMapping("/device-tool")
    @NoToken
    public BaseResponse<Long> postDeviceToolHandler(@Validated @RequestBody AddDeviceToolRequest request) {
        BaseResponse<Long> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        // Only parameters, displayName, modelName and description are copied from the validated
        // request. Every other entity field keeps its builder default.
        DeviceTool deviceTool = DeviceTool.builder()
                .parameters(request.getParameters())
                .displayName(request.getDisplayName())
                .modelName(request.getModelName())
                .description(request.getDescription())
                .build();
        // The Long returned by addDeviceTool becomes the response data, so the caller receives
        // whatever value the service reports for the new tool.
        response.setData(deviceToolService.addDeviceTool(deviceTool));
        return response;
    }

    /**
     * Get all device tools
     */
    @GetMapping("/device-tools")
    @NoToken
    public BaseResponse<List<DeviceToolDto>> getDeviceToolsHandler() {
        BaseResponse<List<DeviceToolDto>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        List<DeviceTool> deviceToolList = deviceToolService.getAllDeviceToolList();
        // The assembler converts the whole entity list in one call, and its output is sent
        // unchanged as the data.
        response.setData(DeviceToolAssembler.assembleDtoFromEntityList(deviceToolList));
        return response;
    }

    /**
     * Delete a device tool
     */
    @DeleteMapping(value = "/device-tool/{id}")
    @NoToken
    public BaseResponse<Boolean> deleteDeviceToolsHandler(@PathVariable Long id) {
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        deviceToolService.deleteDeviceTool(id);
        // The data is TRUE whenever deleteDeviceTool returns without throwing. The handler itself
        // does not check whether the id existed.
        response.setData(Boolean.TRUE);
        return response;
    }
}
