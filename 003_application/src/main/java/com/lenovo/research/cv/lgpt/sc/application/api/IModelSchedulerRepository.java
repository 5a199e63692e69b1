/*
 * Contract for controlling model processes per ModelName: loading with a target status, unloading,
 * restarting, killing or quitting, and checking status, pending tasks and health.
 */
package com.lenovo.research.cv.lgpt.sc.application.api;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelStatus;

public interface IModelSchedulerRepository {
    /**
     * The ModelStatus passed in here is the same type that getModelStatus returns.
     */
    void loadModelToDevice(ModelName modelName, ModelStatus modelStatus);

    void unloadModel(ModelName modelName);

    ModelStatus getModelStatus(ModelName modelName);

    void reStartProcess(ModelName modelName);

    void killProcess(ModelName modelName);

    void quitProcess(ModelName model);

    boolean heathCheck();

    boolean hasTask(ModelName model);
}
