package com.lenovo.research.cv.access.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation 'AccessCheck' works for method, and indicate which right the current method need.
 * Sometimes, some check should be very customized, use filterField as a way to mark your need.
 * The resource can be arranged into split item into resourceList or can be extracted by a resourceExtractor.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AccessCheck {

    // Names of the rights the annotated method requires.
    String[] actionList();

    // How the entries of actionList are combined; AND unless set.
    Logical logical() default Logical.AND;

    // Defaults to a single empty string, not an empty array.
    String[] resourceList() default {""};

    String filterField() default "";

    // The default extractor returns the wildcard "*" for every request.
    Class<? extends IResourceExtractor> resourceExtractor() default DefaultIResourceExtractor.class;
}
