/*
 * Turns a ServiceAssistantDocument into its persistence object and returns null for null input.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ServiceAssistantDocument;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ServiceAssistantDocumentPo;

import java.time.LocalDateTime;
import java.util.Optional;

public class ServiceAssistantDocumentConverter {

    public static ServiceAssistantDocumentPo convertDocumentPersistFromEntity(ServiceAssistantDocument saDocument) {
        return Optional.ofNullable(saDocument)
                .map(item -> ServiceAssistantDocumentPo.builder()
                        .createTime(LocalDateTime.now())
                        .content(saDocument.getContent())
                        .title(saDocument.getTitle())
                        .sequenceNumber(saDocument.getSequenceNumber())
                        .build()).orElse(null);
    }

}
