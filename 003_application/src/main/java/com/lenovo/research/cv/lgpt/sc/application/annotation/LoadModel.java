package com.lenovo.research.cv.lgpt.sc.application.annotation;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that needs the given model loaded before it runs.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(LoadModels.class)
public @interface LoadModel {
    /**
     * The model that must be loaded; it is refused with FAILED_ACCESS_MODEL when the scheduler
     * reports it disabled.
     */
    ModelName modelName();
}
