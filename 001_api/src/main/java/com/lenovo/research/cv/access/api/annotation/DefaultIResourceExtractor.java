/*
 * Default resource extractor that ignores the request and reports a single wildcard resource.
 */
package com.lenovo.research.cv.access.api.annotation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

public class DefaultIResourceExtractor implements IResourceExtractor {
    @Override
    public List<String> extractResource(HttpServletRequest request) {
        List<String> resourceList = new ArrayList<>();
        // Each call builds a new list that holds just "*".
        resourceList.add("*");
        return resourceList;
    }
}
