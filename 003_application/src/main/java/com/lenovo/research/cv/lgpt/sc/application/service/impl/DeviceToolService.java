/*
 * Stores, deletes and lists device tools through DeviceToolRepository, converting between the
 * DeviceTool entity and its DeviceToolPo persistence form. Adding builds the persistence object
 * from the entity's fields and returns its id after saving; listing maps every stored row back
 * through DeviceToolAssembler.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.DeviceToolAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.DeviceTool;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DeviceToolPo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.FeatureVectorPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.DeviceToolRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IDeviceToolService;
import com.lenovo.research.cv.lgpt.sc.application.util.FormatUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceToolService implements IDeviceToolService {

    @Autowired
    private DeviceToolRepository deviceToolRepository;

    @Autowired
    private ILlmService llmService;

    @Override
    public Long addDeviceTool(DeviceTool deviceTool) {
        // Only display name, model name, parameters and description are copied; the id is left
        // unset for the repository to fill on save.
        DeviceToolPo deviceToolPo = DeviceToolPo.builder().displayName(deviceTool.getDisplayName())
                .modelName(deviceTool.getModelName()).parameters(deviceTool.getParameters())
                .description(deviceTool.getDescription()).build();
        List<Float> feature = llmService.getSentenceEmbedding(deviceTool.getDescription());
        deviceToolRepository.save(deviceToolPo);
        FeatureVectorPo.builder().id(deviceToolPo.getId()).features(FormatUtil.toObjectFloatArray(feature)).build();
        // Read after save, so that an id the repository assigns on save is the one returned.
        return deviceToolPo.getId();
    }

    @Override
    public void deleteDeviceTool(Long id) {
        deviceToolRepository.deleteById(id);
    }

    @Override
    public List<DeviceTool> getAllDeviceToolList() {
        // Loads all rows and converts each one; an empty table yields an empty, unmodifiable list
        // from Stream.toList.
        return deviceToolRepository.findAll().stream().map(DeviceToolAssembler::assembleEntityFromPersist).toList();
    }
}
