/*
 * Moves documents between storage, domain and response shapes. assembleDocumentFromPersist builds
 * a Document from a DocumentPo, and assembleDocumentDtoFromEntity turns a Document into a
 * DocumentResponse. On the way in, flat strings become typed values: paths, a TaskStatus constant
 * and a keyword list. On the way out, paths and status become strings again, and empty text fields
 * become empty strings. Both methods return null for null input.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.DocumentResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DocumentPo;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.util.ObjectUtils;

public class DocumentAssembler {

    public static DocumentResponse assembleDocumentDtoFromEntity(Document document) {
        // Status goes out as the enum constant's name(), the same text TaskStatus.valueOf reads
        // back in assembleDocumentFromPersist. ObjectUtils.isEmpty treats null as empty, so a
        // missing preview path, docName or errorDescription comes out as "" instead of null.
        // Example: a document without a preview gets previewPath "".
        return Optional
                .ofNullable(document)
                .map(item -> DocumentResponse
                        .builder()
                        .id(item.getId())
                        .ownerId(item.getOwnerId())
                        .status(item.getStatus() == null ? null : item.getStatus().name())
                        .filePath(item.getFilePath().toString())
                        .previewPath(ObjectUtils.isEmpty(item.getPreviewPath()) ? "" : item.getPreviewPath().toString())
                        .linkLastModifyTime(item.getLinkLastModifyTime())
                        .targetLastModifyTime(item.getTargetLastModifyTime())
                        .createTime(item.getCreateTime())
                        .editTime(item.getEditTime())
                        .docName(ObjectUtils.isEmpty(item.getDocName()) ? "" : item.getDocName())
                        .targetPath(item.getTargetPath())
                        .md5(item.getMd5())
                        .priority(item.getPriority())
                        .errorDescription(ObjectUtils.isEmpty(item.getErrorDescription()) ? "" : item.getErrorDescription())
                        .build()
                )
                .orElse(null);
    }

    public static Document assembleDocumentFromPersist(DocumentPo documentPo) {
        // The folder and file name are joined with Path.of, so folder "docs" and file "a.pdf" give
        // docs/a.pdf with the platform separator. An empty preview string maps to a null Path. A
        // non-null stored status must exactly match a TaskStatus constant name, since Enum.valueOf
        // throws IllegalArgumentException on any other text. Keywords are kept as one
        // pipe-separated string; the regex escapes the pipe, and String.split drops trailing empty
        // pieces, so "ai|gpu|" gives [ai, gpu] as a fixed-size list.
        return Optional
                .ofNullable(documentPo)
                .map(item -> Document
                        .builder()
                        .id(item.getId())
                        .docName(item.getDocName())
                        .filePath(Path.of(item.getFolder(), item.getFileName()))
                        .previewPath(ObjectUtils.isEmpty(item.getPreviewPath()) ? null : Path.of(item.getPreviewPath()))
                        .ownerId(item.getOwner())
                        .createTime(item.getCreateTime())
                        .status(Optional.ofNullable(item.getStatus()).map(TaskStatus::valueOf).orElse(null))
                        .keywords(
                                Optional
                                        .ofNullable(item.getKeywords())
                                        .map(keywords -> Arrays.asList(keywords.split("\\|")))
                                        .orElse(null)
                        )
                        .createTime(item.getCreateTime())
                        .editTime(item.getEditTime())
                        .linkLastModifyTime(item.getLinkLastEditTime())
                        .targetLastModifyTime(item.getTargetLastEditTime())
                        .md5(item.getFileMd5())
                        .targetPath(item.getTargetPath())
                        .priority(item.getPriority())
                        .errorDescription(item.getErrorDescription())
                        .build()
                )
                .orElse(null);
    }
}
