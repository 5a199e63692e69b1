/*
 * Maps device tools across layers. A persisted DeviceToolPo becomes a DeviceTool entity, and a
 * list of entities becomes a list of DeviceToolDto. Both directions copy the same five fields (id,
 * model name, display name, parameters, description) and follow one rule: null in, null out.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.DeviceToolDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.DeviceTool;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DeviceToolPo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class DeviceToolAssembler {

    /**
     * A null list gives null, not an empty list. Null elements map to null and the filter drops
     * them, so [t1, null, t2] yields two DTOs, and the result can be shorter than the input.
     */
    public static List<DeviceToolDto> assembleDtoFromEntityList(List<DeviceTool> deviceToolList){
        return Optional
                .ofNullable(deviceToolList)
                .map(lst -> lst
                        .stream()
                        .map(DeviceToolAssembler::assembleDtoFromEntity)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
                )
                .orElse(null);
    }
    /**
     * This is the per-element step of the list method; it returns null for a null tool so the
     * caller's nonNull filter can remove it.
     */
    private static DeviceToolDto assembleDtoFromEntity(DeviceTool deviceTool) {
        return Optional.ofNullable(deviceTool).map(item -> DeviceToolDto.builder()
                .id(item.getId())
                .modelName(item.getModelName())
                .displayName(item.getDisplayName())
                .parameters(item.getParameters())
                .description(item.getDescription())
                .build()).orElse(null);
    }

    public static DeviceTool assembleEntityFromPersist(DeviceToolPo deviceToolPo) {
        // A null persistence object gives a null entity; otherwise the five fields are copied one
        // to one.
        return Optional
                .ofNullable(deviceToolPo)
                .map(item -> DeviceTool
                        .builder()
                        .id(item.getId())
                        .displayName(item.getDisplayName())
                        .modelName(item.getModelName())
                        .parameters(item.getParameters())
                        .description(item.getDescription()).build()
                )
                .orElse(null);

    }
}
