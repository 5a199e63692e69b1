/*
 * Bundles a document list, an int count and text features, and docNum is set on its own rather
 * than derived from documents.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class KnowledgeBaseSearchResult {
    List<Document> documents;
    int docNum;
    List<TextFeature> texts;
}
