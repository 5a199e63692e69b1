/*
 * Holds shared locks: one ReentrantLock per ModelName, created on first request and kept for the
 * life of the bean, and one fair read-write lock handed out as the same instance to every caller.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ModelLock {
    private final Map<ModelName, ReentrantLock> modelLocks = new ConcurrentHashMap<>();
    /**
     * The true argument makes the lock fair, so waiting threads acquire it roughly in arrival
     * order.
     */
    private final ReentrantReadWriteLock operatorLock = new ReentrantReadWriteLock(true);

    public ReentrantLock getModelLock(ModelName modelName) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one lock per name, even when
        // first calls race, so all callers with the same name share one lock.
        return modelLocks.computeIfAbsent(modelName, k -> new ReentrantLock());
    }

    public ReentrantReadWriteLock getOperatorLock() {
        return operatorLock;
    }

}
