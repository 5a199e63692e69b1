/*
 * Declares lookups over Spring Resource objects: listing a directory's files and reading one
 * file's text.
 */
package com.lenovo.research.cv.lgpt.sc.application.service;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;

public interface IResourceService {
    List<Resource> getAllFilesInDirectory(String directoryPath) throws IOException;

    String readFile(String resourcePath) throws IOException;
}
