package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ModelCallRecordPo;

import java.util.List;

public interface IModelSchedulerService {
    /**
     * load model
     * @param modelName model name
     */
    void load(ModelName modelName);

    /**
     * unload model
     * @param modelName model name
     */
    void unload(ModelName modelName);

    /**
     * Get the model status
     * @param modelName model name
     * @return model status
     */
    ModelStatus getModelStatus(ModelName modelName);
    /**
     * Reads the scheduler strategy for a model; the result shares the ModelStatus type with
     * getModelStatus.
     */
    ModelStatus getModelSchedulerStrategy(ModelName modelName);

    /**
     * Record the start time of invoking the model
     * @param modelNames model names
     * @return call record
     */
    ModelCallRecordPo saveBeginRecord(List<ModelName> modelNames);

    /**
     * Exit the process
     */
    void quitProcess();
    /**
     * True when the given model is disabled.
     */
    boolean isDisable(ModelName modelName);

}
