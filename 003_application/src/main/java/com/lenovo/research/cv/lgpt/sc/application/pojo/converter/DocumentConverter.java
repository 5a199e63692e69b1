/*
 * Maps a Document entity to the DocumentPo persistence object and returns null for a null entity.
 * The entity's file path is split into a file name and a parent folder, the status enum is stored
 * by its name, and the keyword list is flattened into one delimited string.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DocumentPo;

import java.util.Optional;

public class DocumentConverter {

    public static DocumentPo convertDocumentPersistFromEntity(Document document) {
        return Optional.ofNullable(document)
                .map(result -> DocumentPo.builder()
                        .createTime(result.getCreateTime())
                        .fileName(result.getFilePath().getFileName().toString())
                        .folder(result.getFilePath().getParent().toString())
                        .editTime(document.getEditTime())
                        .status(document.getStatus() == null ? null : document.getStatus().name())
                        .docName(document.getDocName())
                        .keywords(document.getKeywords() == null ? null : String.join("|", document.getKeywords()))
                        .linkLastEditTime(result.getLinkLastModifyTime())
                        .owner(result.getOwnerId())
                        .fileMd5(result.getMd5())
                        .id(result.getId())
                        .targetLastEditTime(result.getTargetLastModifyTime())
                        .build()).orElse(null);
    }
}
