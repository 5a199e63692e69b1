/*
 * Wraps each method marked with LoadModel or LoadModels. It rejects the call if any requested
 * model is disabled. Otherwise, while holding the shared read side of ModelLock's operator lock,
 * it loads each model and saves a begin record. It then runs the method and stores that record
 * again with an end time. Many annotated calls can hold the read lock at the same time, but any
 * holder of that lock's write side is excluded while they run.
 */
package com.lenovo.research.cv.lgpt.sc.application.aop;

import com.lenovo.research.cv.lgpt.sc.application.annotation.LoadModel;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelLock;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ModelCallRecordPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.ModelCallRecordRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IModelSchedulerService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * aspect solve loading model, and record call model history
 *
 */
@Aspect
@Component
public class LoadModelAspect {
    private static final Logger log = LoggerFactory.getLogger(LoadModelAspect.class);
    @Autowired
    ModelCallRecordRepository modelCallRecordRepository;
    @Autowired
    IModelSchedulerService modelSchedulerService;
    @Autowired
    ModelLock modelLock;
    @Autowired
    ModelSchedulerConfig modelSchedulerConfig;

    /**
     * Both annotations are matched: a method with a single LoadModel carries only that annotation,
     * while a method with two or more carries only the LoadModels container.
     */
    @Pointcut("@annotation(com.lenovo.research.cv.lgpt.sc.application.annotation.LoadModel) || @annotation(com.lenovo.research.cv.lgpt.sc.application.annotation.LoadModels)")
    public void loadModelPointcut() {
        // NOP, pointcut for methods annotated with LoadModel or LoadModels
    }

    @Around("loadModelPointcut()")
    public Object load(ProceedingJoinPoint joinPoint) {
        // If the signature is not a method signature, the array stays empty. No model is loaded,
        // but a begin record with an empty list is still saved.
        LoadModel[] loadModelsValue = new LoadModel[0];
        Signature signature = joinPoint.getSignature();
        if (signature instanceof MethodSignature methodSignature) {
            // getAnnotationsByType unwraps the container, so both the single and the repeated form
            // give a flat array, for example two elements for two annotations.
            loadModelsValue = methodSignature.getMethod().getAnnotationsByType(LoadModel.class);
        }
        List<ModelName> modelNames = new ArrayList<>();
        for (LoadModel loadModel : loadModelsValue) {
            ModelName modelNamesItem = loadModel.modelName();
            // The check runs before the lock is taken. The first disabled model throws, so no
            // model is loaded and no record is saved.
            if (modelSchedulerService.isDisable(modelNamesItem)) {
                throw new ApplicationBaseException(ExceptionEnum.FAILED_ACCESS_MODEL);
            }
            modelNames.add(modelNamesItem);
        }
        ReentrantReadWriteLock.ReadLock readLock = modelLock.getOperatorLock().readLock();
        readLock.lock();
        try {
            // Models load in declaration order while the read lock is held.
            modelNames.forEach( modelName -> modelSchedulerService.load(modelName));
            //save record
            ModelCallRecordPo modelCallRecordPoRes = modelSchedulerService.saveBeginRecord(modelNames);
            Object res;
            try {
                // Checked exceptions from the target are wrapped in RuntimeException; runtime
                // exceptions and errors pass through unchanged.
                res = joinPoint.proceed();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
            // The end time is set and the record saved only after a normal return; if the target
            // throws, these steps are skipped.
            LocalDateTime endTime = LocalDateTime.now();
            modelCallRecordPoRes.setEndTime(endTime);
            modelCallRecordRepository.save(modelCallRecordPoRes);
            return res;
        } finally {
            // The read lock is released even when loading, recording or the target method fails.
            readLock.unlock();
        }
    }
}
