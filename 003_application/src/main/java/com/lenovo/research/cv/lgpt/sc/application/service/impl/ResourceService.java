/*
 * Loads classpath resources for other services: it lists a directory through a classpath*: pattern
 * and reads single files decoded as UTF-8.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.service.IResourceService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class ResourceService implements IResourceService {
    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);

    @Autowired
    private ResourcePatternResolver resourcePatternResolver;

    @Autowired
    private ResourceLoader resourceLoader;

    @Override
    public List<Resource> getAllFilesInDirectory(String directoryPath) throws IOException {
        // Arrays.asList returns a fixed-size list backed by the resolved array, so callers cannot
        // add or remove entries.
        return Arrays.asList(getResourcesInDirectory(directoryPath));
    }

    @Override
    public String readFile(String fileName) throws IOException {
        // 使用ResourceLoader加载指定文件
        Resource resource = resourceLoader.getResource("classpath:" + fileName);
        // 读取文件内容
        byte[] bytes = FileCopyUtils.copyToByteArray(resource.getInputStream());
        // The whole file is read into memory and decoded as UTF-8. The classpath: prefix loads a
        // single resource, and a missing file surfaces as an IOException from getInputStream.
        return new String(bytes, StandardCharsets.UTF_8);
    }
    private Resource[] getResourcesInDirectory(String directoryPath) throws IOException {
        // 使用ResourcePatternResolver获取文件资源
        String locationPattern = "classpath*:" + directoryPath + "/*";

        return resourcePatternResolver.getResources(locationPattern);
    }
}
