/*
 * Describes one text chunk of a document, with its text, keywords, page, boxes and chunk number.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * With no no-arg constructor, instances come only from the builder or the all-args constructor.
 */
@Getter
@Setter
@AllArgsConstructor
@Builder
public class TextMessageDto {

    private Long id;

    private String docName;

    private String texts;

    private String keywords;

    private DocumentResponse document;

    private List<List<Float>> bbox;

    private Integer page;

    private Integer chunkNum;
    private List<String> chunkKeywords;

}
