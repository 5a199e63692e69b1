/*
 * Container that lets LoadModel repeat on one method; Java stores two or more LoadModel
 * annotations inside value, in the order they were declared.
 */
package com.lenovo.research.cv.lgpt.sc.application.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for repeated LoadModel annotations, handled by LoadModelAspect.
 *
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LoadModels {
    LoadModel[] value();
}
