/*
 * Derives the list of resource names from an incoming HTTP request.
 */
package com.lenovo.research.cv.access.api.annotation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public interface IResourceExtractor {
    List<String> extractResource(HttpServletRequest request);
}
