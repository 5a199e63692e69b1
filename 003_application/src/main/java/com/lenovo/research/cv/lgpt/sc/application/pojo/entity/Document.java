/*
 * Mutable record of one document: its file and preview paths, owner, keywords with a float list,
 * extracted text features, task status, timestamps, an md5 string and ranking numbers. Lombok
 * generates the builder, both constructors, accessors and a toString that prints every field.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Document {
    private Long id;
    private Path filePath;
    private Path previewPath;
    private String docName;
    private String ownerId;
    private List<String> keywords;
    private List<Float> keywordsEmb;
    private List<TextFeature> featureList;
    private TaskStatus status;
    private LocalDateTime linkLastModifyTime;
    private LocalDateTime targetLastModifyTime;
    private LocalDateTime createTime;
    private LocalDateTime editTime;
    private String md5;
    private String targetPath;
    /**
     * When built without them, priority stays 0 and score 0.0, while object fields such as the
     * lists stay null.
     */
    private int priority;
    private float score;
    private String errorDescription;
    private String fileName;
}
