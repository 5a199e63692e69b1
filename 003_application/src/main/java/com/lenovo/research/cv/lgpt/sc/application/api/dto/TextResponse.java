/*
 * Holds one chunk's text, its embedding vector, its metadata and free-form properties, which
 * Jackson reads and writes under snake_case keys. Lombok supplies the getters, and the setters are
 * written by hand so each one repeats its field's JSON name.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Map;

@Builder
@NoArgsConstructor
@Getter
@Setter
public class TextResponse {
    @JsonProperty("page_content")
    private String pageContent;
    @JsonProperty("page_content_emb")
    private List<Float> pageContentEmb;
    @JsonProperty("metadata")
    private TextMeta metaData;
    /**
     * No JSON name is set, so Jackson uses the key properties.
     */
    private Map<String, Object> properties;

    /**
     * Lombok's builder calls this constructor in field order; the list, metadata and map are
     * stored by reference, not copied.
     */
    public TextResponse(String pageContent, List<Float> pageContentEmb, TextMeta textMeta, Map<String, Object> properties) {
        this.pageContent = pageContent;
        this.pageContentEmb = pageContentEmb;
        this.metaData = textMeta;
        this.properties = properties;
    }

    @JsonProperty("page_content")
    public void setPageContent(String pageContent) {
        this.pageContent = pageContent;
    }

    @JsonProperty("page_content_emb")
    public void setPageContentEmb(List<Float> pageContentEmb) {
        this.pageContentEmb = pageContentEmb;
    }

    @JsonProperty("metadata")
    public void setMetaData(TextMeta metaData) {
        this.metaData = metaData;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

}
