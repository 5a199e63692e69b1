/*
 * Lets clients read and change the model scheduling settings held in the shared
 * ModelSchedulerConfig bean, and ask the process to quit. A PATCH snapshots the current settings
 * and applies the request's non-null fields. It then reruns ModelSchedulerTask.doModelSchedule
 * while holding the write side of ModelLock's operator lock, restoring the snapshot through
 * rollBack if anything fails. Only after the lock is released does it refresh the file link
 * monitor's cron. A GET reports the same settings, turning the enabled module set back into a
 * disabled list, and adds a status entry for each ModelName from ModelSchedulerService.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.access.api.annotation.NoToken;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelLock;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ModelScheduleDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.ModelStatusDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.PfmModule;
import com.lenovo.research.cv.lgpt.sc.application.service.impl.ModelSchedulerService;
import com.lenovo.research.cv.lgpt.sc.application.task.FileLinkMonitorTask;
import com.lenovo.research.cv.lgpt.sc.application.task.ModelSchedulerTask;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class ModelSchedulerController {

    private static final Logger log = LoggerFactory.getLogger(ModelSchedulerController.class);

    @Autowired
    ModelSchedulerConfig modelSchedulerConfig;

    @Autowired
    ModelSchedulerService modelSchedulerService;

    @Autowired
    ModelSchedulerTask modelSchedulerTask;

    @Autowired
    ModelLock modelLock;

    @Autowired
    FileLinkMonitorTask fileLinkMonitorTask;

    /**
     * A request with redo false whose scheduleModel equals the current one returns success at
     * once, without locking or rescheduling, even if its other fields differ; redo true always
     * takes the full path.
     */
    @PatchMapping("/schedule")
    @NoToken
    public BaseResponse<Long> updateSchedulerHandler(@RequestBody ModelScheduleDto request) {
        log.info("update schedule mode from {} to {}", modelSchedulerConfig.getScheduleModel(), request.getScheduleModel());
        BaseResponse<Long> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        if (!request.getRedo() && modelSchedulerConfig.getScheduleModel().equals(request.getScheduleModel())) {
            return response;
        }
        // Waits at most one minute for exclusive use of the operator lock. On timeout,
        // GET_LOCK_FAILED is thrown before the inner try is entered, so the finally block never
        // unlocks a lock this thread does not hold.
        ReentrantReadWriteLock.WriteLock writeLock = modelLock.getOperatorLock().writeLock();
        try {
            if (!writeLock.tryLock(1, TimeUnit.MINUTES)) {
                log.error("Failed to get lock.");
                throw new ApplicationBaseException(ExceptionEnum.GET_LOCK_FAILED);
            }
            // Snapshot of the four settings, taken under the lock so rollBack can restore them. It
            // copies references, which is enough because the module set is replaced below rather
            // than modified in place.
            ModelSchedulerConfig modelSchedulerConfigOld = new ModelSchedulerConfig();
            modelSchedulerConfigOld.setScheduleModel(modelSchedulerConfig.getScheduleModel());
            modelSchedulerConfigOld.setPfmModuleList(modelSchedulerConfig.getPfmModuleList());
            modelSchedulerConfigOld.setUnloadInterval(modelSchedulerConfig.getUnloadInterval());
            modelSchedulerConfigOld.setParallelFileNum(modelSchedulerConfig.getParallelFileNum());
            try {
                // Each setting changes only when the request supplies it, so a null field keeps
                // its current value.
                Optional.ofNullable(request.getParallelFileNum()).ifPresent(parallelFileNum -> modelSchedulerConfig.setParallelFileNum(parallelFileNum));
                Optional.ofNullable(request.getScheduleModel()).ifPresent(scheduleModel -> modelSchedulerConfig.setScheduleModel(scheduleModel));
                Optional.ofNullable(request.getUnloadInterval()).ifPresent(unloadInterval -> modelSchedulerConfig.setUnloadInterval(unloadInterval));
                Optional.ofNullable(request.getDisableModuleList()).ifPresent(disableModuleList -> {
                    // The request names modules to disable, while the config stores the enabled
                    // set. The result is every PfmModule constant not in disableModuleList, so an
                    // empty list enables all of them and a list naming one constant enables all
                    // the others.
                    Set<PfmModule> moduleList = EnumSet.allOf(PfmModule.class)
                            .stream().filter(m -> !disableModuleList.contains(m))
                            .collect(Collectors.toSet());
                    modelSchedulerConfig.setPfmModuleList(moduleList);
                });
                // Runs with the new settings while the write lock is still held, so it cannot
                // interleave with other work guarded by the operator lock.
                modelSchedulerTask.doModelSchedule();
            } catch (Exception e) {
                // Any failure while applying settings or scheduling puts the snapshot back before
                // the exception is rethrown; the finally block then releases the lock in every
                // case.
                rollBack(modelSchedulerConfigOld);
                throw e;
            } finally {
                writeLock.unlock();
            }
            // Reached only after a successful schedule and after the lock is released. An
            // exception here is reported as MODEL_SCHEDULE_FAILED, but the new settings are not
            // rolled back.
            fileLinkMonitorTask.updateScheduleCron();
            return response;
        } catch (ApplicationBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_FAILED);
        }
    }

    /**
     * Writes the snapshot's four values back into the shared config. The log shows the old mode
     * and the attempted one, which the config still holds when this runs.
     */
    private void rollBack(ModelSchedulerConfig modelSchedulerConfigOld) {
        log.error("failed to update schedule mode from {} to {}", modelSchedulerConfigOld.getScheduleModel(), modelSchedulerConfig.getScheduleModel());
        modelSchedulerConfig.setScheduleModel(modelSchedulerConfigOld.getScheduleModel());
        modelSchedulerConfig.setPfmModuleList(modelSchedulerConfigOld.getPfmModuleList());
        modelSchedulerConfig.setUnloadInterval(modelSchedulerConfigOld.getUnloadInterval());
        modelSchedulerConfig.setParallelFileNum(modelSchedulerConfigOld.getParallelFileNum());
    }

    @GetMapping("/schedule")
    @NoToken
    public BaseResponse<ModelScheduleDto> getScheduleStatusHandler() {
        BaseResponse<ModelScheduleDto> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        // Inverts the stored enabled set into a disabled list, the same form the PATCH endpoint
        // accepts.
        Set<PfmModule> disableModuleList = EnumSet.allOf(PfmModule.class).stream().filter(m -> !modelSchedulerConfig.getPfmModuleList().contains(m)).collect(Collectors.toSet());
        ModelScheduleDto modelScheduleDto = ModelScheduleDto.builder().scheduleModel(modelSchedulerConfig.getScheduleModel())
                .parallelFileNum(modelSchedulerConfig.getParallelFileNum()).unloadInterval(modelSchedulerConfig.getUnloadInterval())
                .disableModuleList(disableModuleList).build();
        // Builds one status entry per ModelName constant, in declaration order, copying code,
        // batch size, GPU layers and thread count from the service's ModelStatus.
        List<ModelStatusDto> modelStatuses = Stream.of(ModelName.values()).map(m -> {
            ModelStatus modelStatus = modelSchedulerService.getModelStatus(m);
            return ModelStatusDto.builder().modelName(m).code(modelStatus.getCode()).batchSize(modelStatus.getBatchSize()).gpuLayers(modelStatus.getGpuLayers()).threadNum(modelStatus.getThreadNum()).build();
        }).toList();
        modelScheduleDto.setModelStatuses(modelStatuses);
        response.setData(modelScheduleDto);
        return response;
    }

    /**
     * A GET handler that calls quitProcess and then returns SUCCESS; whether a reply reaches the
     * client depends on what quitProcess does.
     */
    @GetMapping("/quit")
    @NoToken
    public BaseResponse<Object> quit() {
        BaseResponse<Object> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        modelSchedulerService.quitProcess();
        return response;
    }
}
