/*
 * Loads the prompt template for a TemplateType from the classpath, using the resource path in its
 * promptTemplate field, and returns the whole file as a UTF-8 string.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

public class TemplateUtil {

    public static String getPromptTemplateByType(TemplateType promptType) {
        ClassPathResource resource = new ClassPathResource(promptType.promptTemplate);
        byte[] byteData;
        try (InputStream inputStream = resource.getInputStream()) {
            byteData = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            // A missing resource or a read failure becomes ApplicationBaseException with
            // PROMPT_NOT_FOUND, so callers see no checked IOException.
            throw new ApplicationBaseException(ExceptionEnum.PROMPT_NOT_FOUND);
        }
        return new String(byteData, StandardCharsets.UTF_8);
    }

}
