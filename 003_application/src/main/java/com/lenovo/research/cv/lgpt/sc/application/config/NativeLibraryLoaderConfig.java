/*
 * Declares an empty configuration class with no beans or settings.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class NativeLibraryLoaderConfig {
}
