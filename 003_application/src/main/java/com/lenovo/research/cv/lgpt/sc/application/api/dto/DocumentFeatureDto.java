/*
 * Lombok bean holding a document's name, preview file, texts, keywords with their embedding, and
 * two lists of TextResponse chunks.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class DocumentFeatureDto {

    private String docName;
    
    @JsonProperty("preview_file")
    private String previewFile;
    private List<String> texts;
    private List<String> keywords;
    private List<Float> keywordsEmb;
    /**
     * The JSON key docs fills textInfoList, and parent_chunks below uses the same TextResponse
     * element type.
     */
    @JsonProperty("docs")
    private List<TextResponse> textInfoList;

    @JsonProperty("parent_chunks")
    private List<TextResponse> parentChunks;

}
