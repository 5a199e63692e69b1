/*
 * Holds scheduler settings as a Lombok @Data bean with getters and setters. The schedule mode
 * comes from schedule.mode and falls back to ENERGY_SAVING when the property is unset; the unload
 * interval, parallel file count and enabled PfmModule set have fixed defaults.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.PfmModule;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;

import java.util.Set;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class ModelSchedulerConfig {
    @Value("${schedule.mode:ENERGY_SAVING}")
    ScheduleModel scheduleModel;
    Integer unloadInterval = 600;
    Integer parallelFileNum = 1;
    /**
     * Set.of returns an immutable set, so change the modules by replacing the set through the
     * setter rather than adding to it.
     */
    Set<PfmModule> pfmModuleList = Set.of(
            PfmModule.QA,
            PfmModule.DOCUMENT_PARSE,
            PfmModule.PICTURE_PARSE,
            PfmModule.DEVICE_ASSISTANT,
            PfmModule.DOCUMENT_SEARCH,
            PfmModule.PICTURE_SEARCH);
}
