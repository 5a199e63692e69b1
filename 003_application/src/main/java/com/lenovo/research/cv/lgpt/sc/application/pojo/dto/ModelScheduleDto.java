/*
 * Bundles model scheduling settings (unload interval, parallel file count, disabled modules and
 * one status entry per model), built with Lombok's builder or setters.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.PfmModule;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Set;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ModelScheduleDto {

    ScheduleModel scheduleModel;

    Integer unloadInterval;

    Integer parallelFileNum;

    /**
     * The builder leaves this false unless set.
     */
    @Builder.Default
    Boolean redo = false;

    Set<PfmModule> disableModuleList;

    List<ModelStatusDto> modelStatuses;
}
