/*
 * Converts an ApplicationInfo entity into an ApplicationInfoDto through one static method. Only
 * pid, name and status are copied; no other entity state reaches the DTO.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ApplicationInfoDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ApplicationInfo;

import java.util.Optional;

public class ApplicationInfoAssembler {

    public static ApplicationInfoDto assembleApplicationInfoDtoFromEntity(ApplicationInfo applicationInfo) {
        // A null entity yields null rather than an empty DTO, so callers must check the result
        // before reading it.
        return Optional
                .ofNullable(applicationInfo)
                .map(item -> ApplicationInfoDto
                        .builder()
                        .pid(item.getPid())
                        .name(item.getName())
                        .status(item.getStatus())
                        .build()
                )
                .orElse(null);
    }
}
