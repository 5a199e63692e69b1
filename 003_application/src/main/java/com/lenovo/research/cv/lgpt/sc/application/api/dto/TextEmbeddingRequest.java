/*
 * Builder-made holder of texts and chunking options; chunkSize and chunkOverlap are primitive
 * ints, so any that are left unset are zero.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@Builder
public class TextEmbeddingRequest {
    List<String> texts;
    String docName;
    int chunkSize;
    int chunkOverlap;
    List<String> separators; //标点分层
    String separator; // 单分隔符
    String splitMethod;
    String model;
}
