/*
 * Full-text record that can only be created through its builder and has no setters, so it is
 * read-only afterwards.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class FullTextEntity {
    private String id;
    private String text;
    private String documentId;
    private String extension;
    private String languageType;
}
