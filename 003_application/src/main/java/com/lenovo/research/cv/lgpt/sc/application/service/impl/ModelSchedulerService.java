/*
 * Works out per-model run settings (GPU layers, thread count, batch size) from the configured
 * schedule mode, the enabled-module list and live memory and GPU readings, and hands them to the
 * model repository. initModelSchedulerStrategy fills modelSchedulerMap once after injection. load
 * restarts a model's process, runs that model's strategy through getModelSchedulerStrategy, and
 * pushes the result to the device only when the repository reports a layer count below -1. A layer
 * count of -2 is what the strategies set for disabled models, and it also makes the memory checks
 * add the model's own footprint. saveBeginRecord and quitProcess stand apart: one records the
 * start of a call, the other shuts down the model processes and then the JVM.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.IModelSchedulerRepository;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MemoryInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ModelCallRecordPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.ModelCallRecordRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IModelSchedulerService;
import com.lenovo.research.cv.lgpt.sc.application.service.ISystemInfoService;
import com.lenovo.research.cv.lgpt.sc.application.util.ModelServiceUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.NlpServiceUtil;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ModelSchedulerService implements IModelSchedulerService {
    private static final Logger log = LoggerFactory.getLogger(ModelSchedulerService.class);
    /**
     * Each supplier computes a fresh strategy when called. Only the five models registered in
     * initModelSchedulerStrategy have entries, so any other ModelName gets null here and
     * getModelSchedulerStrategy throws NullPointerException.
     */
    private final Map<ModelName, Supplier<ModelStatus>> modelSchedulerMap = new HashMap<>();

    @Autowired
    IModelSchedulerRepository modelSchedulerRepository;

    @Autowired
    ISystemInfoService systemInfoService;

    @Autowired
    ModelSchedulerConfig modelSchedulerConfig;

    @Autowired
    ModelCallRecordRepository modelCallRecordRepository;

    @Override
    public void load(ModelName modelName) {
        // LLM cannot be loaded in IDLE mode
        if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE) && modelName.equals(ModelName.LLM)) {
            // The throw comes before the process restart, so a rejected LLM load leaves the
            // running process untouched.
            throw new ApplicationBaseException(ExceptionEnum.MODEL_LOAD_FAILED);
        }

        // The restart happens first, so the strategy below reads the model status and memory
        // figures as they stand after the restart.
        modelSchedulerRepository.reStartProcess(modelName);

        // The strategy may throw MODEL_SCHEDULE_OOM; by then the process has already been
        // restarted, but nothing is loaded to the device.
        ModelStatus modelStatus = getModelSchedulerStrategy(modelName);
        // The status is read again from the repository instead of being taken from modelStatus, so
        // the device load depends on what the repository reports after the restart, for example
        // -2.
        if (modelSchedulerRepository.getModelStatus(modelName).getGpuLayers() < -1) {
            modelSchedulerRepository.loadModelToDevice(modelName, modelStatus);
        }
    }

    @Override
    public void unload(ModelName modelName) {
        modelSchedulerRepository.unloadModel(modelName);
    }

    @Override
    public ModelStatus getModelStatus(ModelName modelName) {
        return modelSchedulerRepository.getModelStatus(modelName);
    }

    @PostConstruct
    public void initModelSchedulerStrategy() {
        modelSchedulerMap.put(ModelName.LLM, this::getLLMSchedulerStrategy);
        modelSchedulerMap.put(ModelName.ME5S, this::getME5SSchedulerStrategy);
        modelSchedulerMap.put(ModelName.NLP, this::getNlpSchedulerStrategy);
        modelSchedulerMap.put(ModelName.CLIP_IMAGE, this::getClipImageSchedulerStrategy);
        modelSchedulerMap.put(ModelName.CLIP_TEXT, this::getClipTextSchedulerStrategy);
    }

    @Override
    public ModelStatus getModelSchedulerStrategy(ModelName modelName){
        Supplier<ModelStatus> strategy = modelSchedulerMap.get(modelName);
        return strategy.get();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Exception.class)
    public ModelCallRecordPo saveBeginRecord(List<ModelName> modelNames) {
        LocalDateTime beginTime = LocalDateTime.now();
        ModelCallRecordPo modelCallRecordPo = ModelCallRecordPo.builder()
                .modelNames(Strings.join(modelNames, ','))
                .beginTime(beginTime).build();
        log.info("---------------DataBase add {}", modelCallRecordPo.toString());
        return modelCallRecordRepository.save(modelCallRecordPo);

    }

    @Override
    @Async
    public void quitProcess(){
        try {
            modelSchedulerRepository.quitProcess(ModelName.LLM);
            Thread.sleep(1000);
            ModelServiceUtil.killModelServiceBeforeStart();
            modelSchedulerRepository.quitProcess(ModelName.NLP);
            Thread.sleep(1000);
            NlpServiceUtil.killNlpServiceBeforeStart();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        Runtime.getRuntime().halt(0);
    }

    /**
     * Memory is checked against 100 percent. When the current layer count is -2, the 350 model
     * footprint is added to used memory and divided by total; otherwise the reported usage is used
     * as is. A disabled model skips the check and gets -2; an enabled one gets -1 or throws
     * MODEL_SCHEDULE_OOM. The change is made on the status object returned by getModelStatus.
     */
    private ModelStatus getClipImageSchedulerStrategy() {
        final int MODEL_MEM = 350;
        final int memMax = 100;
        int gpuLayer = -1;
        ModelStatus modelStatus = getModelStatus(ModelName.CLIP_IMAGE);
        MemoryInfo memoryInfo = systemInfoService.getMemoryInfo();

        double memory = modelStatus.getGpuLayers() == -2 ? (memoryInfo.getUsed() + MODEL_MEM) / memoryInfo.getTotal() * 100 :
                memoryInfo.getUsage();

        if (isDisable(ModelName.CLIP_IMAGE)) {
            gpuLayer = -2;
        } else {
            if (memory > memMax) {
                log.error("Unable to load model {} in {} memory, expect to need {} memory",
                        ModelName.CLIP_IMAGE, memMax, memory);
                throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_OOM);
            }
        }

        modelStatus.setGpuLayers(gpuLayer);
        return modelStatus;
    }

    /**
     * Follows the same rules as the image strategy, with a footprint of 150 for CLIP_TEXT.
     */
    private ModelStatus getClipTextSchedulerStrategy() {
        final int MODEL_MEM = 150;
        final int memMax = 100;
        int gpulayer = -1;
        ModelStatus modelStatus = getModelStatus(ModelName.CLIP_TEXT);
        MemoryInfo memoryInfo = systemInfoService.getMemoryInfo();

        double memory = modelStatus.getGpuLayers() == -2 ? (memoryInfo.getUsed() + MODEL_MEM) / memoryInfo.getTotal() * 100 :
                memoryInfo.getUsage();

        if (isDisable(ModelName.CLIP_TEXT)) {
            gpulayer = -2;
        } else {
            if (memory > memMax) {
                log.error("Unable to load model {} in {} memory, expect to need {} memory",
                        ModelName.CLIP_TEXT, memMax, memory);
                throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_OOM);
            }
        }

        modelStatus.setGpuLayers(gpulayer);
        return modelStatus;
    }

    /**
     * Builds a new ModelStatus that carries only the layer and thread counts; either helper may
     * throw, in which case no status is returned.
     */
    public ModelStatus getLLMSchedulerStrategy() {
        log.info("Start getting {} model scheduling strategy for {}",
                ModelName.LLM, modelSchedulerConfig.getScheduleModel());

        int gpuLayers = getLlmGpuLayers();
        int threadNum = getLlmThreadNum();

        return ModelStatus.builder()
                .gpuLayers(gpuLayers)
                .threadNum(threadNum)
                .build();
    }

    /**
     * Returns 1 in each of the three listed modes; any other mode throws IllegalStateException.
     */
    private int getLlmThreadNum() {
        int threadNumMax = systemInfoService.getCpuInfo().getCpuPhysicalNum();

        return switch (modelSchedulerConfig.getScheduleModel()) {
            case HIGH_PERFORMANCE, ENERGY_SAVING, IDLE -> 1;
            default -> throw new IllegalStateException("Unexpected value: " + modelSchedulerConfig.getScheduleModel());
        };
    }

    /**
     * Outside IDLE and ENERGY_SAVING the count is capped by the number of physical cores. With 8
     * cores, a parallelFileNum of 4 gives 4, 12 gives 8, and 0 or less gives 1.
     */
    private int getNlpThreadNum() {
        if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE) ||
                modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.ENERGY_SAVING)) {
            return 1;
        }

        int threadNumMax = systemInfoService.getCpuInfo().getCpuPhysicalNum();

        return modelSchedulerConfig.getParallelFileNum() > 0 ?
                Math.min(threadNumMax, modelSchedulerConfig.getParallelFileNum()) : 1;
    }

    /**
     * The checks run in order. IDLE returns -2 before any status read, and a disabled LLM returns
     * -2 before any GPU probe. Only after that does an empty GPU list choose the integrated path
     * over the discrete one, with both rates at 100 percent of capacity.
     */
    private int getLlmGpuLayers() {
        int memMaxRate = 100;
        int gpuMemMaxRate = 100;

        if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE)) {
            return -2;
        }
        ModelStatus modelStatus = modelSchedulerRepository.getModelStatus(ModelName.LLM);

        if (isDisable(ModelName.LLM)) {
            return -2;
        }

        if (systemInfoService.getGpuInfo().size() == 0) {
            return getLlmGpuLayersToIgpu(memMaxRate, modelStatus);
        } else {
            return getLlmGpuLayersToDgpu(memMaxRate, gpuMemMaxRate, modelStatus);
        }
    }

    /**
     * The only candidate is 35, so the result is always 35 unless the check throws. The check runs
     * only when the current layer count is -2. With memMaxRate 100, total 16000 and used 11000,
     * the free amount is 5000, which is below 6120, so MODEL_SCHEDULE_OOM is thrown; the 100.0
     * divisor keeps that step in floating point.
     */
    private int getLlmGpuLayersToIgpu(int memMaxRate, ModelStatus modelStatus) throws ApplicationBaseException {
        // Candidate layers
        List<Integer> iGpuAdjustLayers = List.of(35);

        final int BASE_MEM = 6120;

        if (modelStatus.getGpuLayers() == -2 &&
                (memMaxRate * systemInfoService.getMemoryInfo().getTotal()) / 100.0 - systemInfoService.getMemoryInfo().getUsed()
                        < BASE_MEM) {
            log.error("Unable to load model {} with fit layers to iGPU.", ModelName.LLM);
            throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_OOM);
        }
        return iGpuAdjustLayers.stream().max(Integer::compareTo).get();
    }

    private int getLlmGpuLayersToDgpu(int memMaxRate, int gpuMemMaxRate, ModelStatus modelStatus) {
        // Candidate layers
        List<Integer> dGpuAdjustLayers = IntStream.range(0, 36).boxed().toList();

        final int ONE_LAYER_MEM = 110;
        final int BASE_MEM = 2048;
        final int BASE_GPU_MEM = 2560;
        int maxTransLayers;
        double freeMem;

        // Negative layer counts such as -1 or -2 count as zero layers already on the GPU.
        int currLayers = Math.max(0, modelStatus.getGpuLayers());
        // Capacity comes from the last entry in the GPU list, scaled by gpuMemMaxRate; when the
        // model is at -2, a further base cost of 2560 is reserved.
        double sumMem = gpuMemMaxRate / 100.0 * systemInfoService.getGpuInfo().get(systemInfoService.getGpuInfo().size() - 1).getTotalMemory();
        if (modelStatus.getGpuLayers() == -2) {
            freeMem = sumMem - BASE_GPU_MEM - systemInfoService.getGpuInfo().get(systemInfoService.getGpuInfo().size() - 1).getUsedMemory();
        } else {
            freeMem = sumMem - systemInfoService.getGpuInfo().get(systemInfoService.getGpuInfo().size() - 1).getUsedMemory();
        }
        // The cast applies to freeMem before the integer division: 3000.0 free gives 3000 / 110 =
        // 27 layers.
        maxTransLayers = (int) freeMem / ONE_LAYER_MEM;
        // Picks the largest candidate below currLayers + maxTransLayers, so with 0 current layers
        // and 27 transferable it chooses 26. If free memory is under 110 and nothing is on the
        // GPU, the bound is 0 or less, no candidate fits, and the code below throws.
        Optional<Integer> gpuLayers = dGpuAdjustLayers.stream().filter(number -> number < currLayers + maxTransLayers).max(Integer::compareTo);
        log.info("sumMem:{}, free:{}, maxTransLayers:{}", sumMem, freeMem, maxTransLayers);

        if (gpuLayers.isEmpty()) {
            log.error("Unable to load model {} with fit layers to dGPU.", ModelName.LLM);
            throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_OOM);
        }

        // cpuInc is negative when layers move to the GPU, which lowers the predicted CPU memory;
        // the base of 2048 is added only when the model is at -2.
        int cpuInc = currLayers - gpuLayers.get();
        double preMemRate;
        if (modelStatus.getGpuLayers() == -2) {
            preMemRate =
                    (systemInfoService.getMemoryInfo().getUsed() + cpuInc * ONE_LAYER_MEM + BASE_MEM) / systemInfoService.getMemoryInfo().getTotal() * 100;
        } else {
            preMemRate = (systemInfoService.getMemoryInfo().getUsed() + cpuInc * ONE_LAYER_MEM) / systemInfoService.getMemoryInfo().getTotal() * 100;
        }
        if (preMemRate > memMaxRate) {
            log.error("Unable to load model {} in {} memory, expect to need {} memory to CPU",
                    ModelName.LLM, memMaxRate, preMemRate);
            throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_OOM);
        }

        // Any choice from 32 to 35 becomes 35, so the result is either 0 to 31 or 35; for example,
        // 33 returns 35.
        return gpuLayers.get() > 31 ? 35 : gpuLayers.get();
    }

    /**
     * Uses the same memory check as the CLIP strategies, with a footprint of 760. On success it
     * sets -1 itself, and it also sets the thread count: 10 in HIGH_PERFORMANCE and ENERGY_SAVING,
     * 1 in IDLE.
     */
    public ModelStatus getME5SSchedulerStrategy() {

        final int MODEL_MEM = 760;
        final int memMax = 100;
        ModelStatus modelStatus = getModelStatus(ModelName.ME5S);
        MemoryInfo memoryInfo = systemInfoService.getMemoryInfo();

        double memory = modelStatus.getGpuLayers() == -2 ? (memoryInfo.getUsed() + MODEL_MEM)/ memoryInfo.getTotal() * 100:
                memoryInfo.getUsage();

        if (isDisable(ModelName.ME5S)) {
            modelStatus.setGpuLayers(-2);
        } else{
            if (memory > memMax) {
                log.error("Unable to load model {} in {} memory, expect to need {} memory",
                        ModelName.ME5S, memMax, memory);
                throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_OOM);
            }
            modelStatus.setGpuLayers(-1);
        }

        int threadNum = getMe5sThreadNum();

        modelStatus.setThreadNum(threadNum);

        return modelStatus;
    }

    /**
     * Any mode other than HIGH_PERFORMANCE and ENERGY_SAVING falls back to 1 instead of throwing.
     */
    private int getNlpBatchSize() {
        return switch (modelSchedulerConfig.getScheduleModel()) {
            case HIGH_PERFORMANCE, ENERGY_SAVING -> 256;
            case IDLE -> 1;
            default -> 1;
        };
    }

    private int getMe5sThreadNum() {
        return switch (modelSchedulerConfig.getScheduleModel()) {
            case HIGH_PERFORMANCE, ENERGY_SAVING -> 10;
            case IDLE -> 1;
            default -> throw new IllegalStateException("Unexpected value: " + modelSchedulerConfig.getScheduleModel());
        };
    }

    /**
     * Unlike the other strategies it does no memory check and builds a new status, with -2 when
     * disabled and -1 otherwise.
     */
    public ModelStatus getNlpSchedulerStrategy() {
        int threadNum = getNlpThreadNum();
        int batchSize = getNlpBatchSize();

        int gpuLayers = -1;
        if (isDisable(ModelName.NLP)) {
            gpuLayers = -2;
        }

        return ModelStatus.builder().threadNum(threadNum).batchSize(batchSize)
                .gpuLayers(gpuLayers).build();
    }

    @Override
    public boolean isDisable(ModelName modelName) {
        Set<ModelName> enableModelList = modelSchedulerConfig.getPfmModuleList().stream()
                .flatMap(pfmModule -> pfmModule.getValue().stream())
                .collect(Collectors.toSet());
        return !enableModelList.contains(modelName);
    }
}
