/*
 * Scans the classpath once for each annotation asked for, and maps each annotation to the loaded
 * classes under basePackage that carry it directly. An empty annotation list gives an empty map.
 */
package com.lenovo.research.cv.access.api.util;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds, for each annotation, the classes under a base package that carry it.
 */
public class AnnotationScannerUtils {

    private AnnotationScannerUtils() {
    }

    public static Map<Class<? extends Annotation>, Set<Class<?>>> scanClassesByAnnotations(
            String basePackage, List<Class<? extends Annotation>> annotations) {
        Map<Class<? extends Annotation>, Set<Class<?>>> result = new HashMap<>();
        for (Class<? extends Annotation> annotation : annotations) {
            // A fresh scanner per annotation, built without the default component filters, so each
            // pass matches only its own annotation; the scanner's candidate rule still leaves out
            // interfaces and abstract classes.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            // false turns off meta-annotation matching: a class is found only when the annotation
            // sits on the class itself.
            scanner.addIncludeFilter(new AnnotationTypeFilter(annotation, false));
            Set<Class<?>> classes = new LinkedHashSet<>();
            for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
                classes.add(ClassUtils.resolveClassName(definition.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
            }
            result.put(annotation, classes);
        }
        return result;
    }
}
