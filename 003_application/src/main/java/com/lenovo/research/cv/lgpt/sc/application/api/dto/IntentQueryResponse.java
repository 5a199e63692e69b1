/*
 * Response holding an integer code, a query, a message, a language string and a map of string keys
 * to float scores.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@ToString
public class IntentQueryResponse {
    private Integer code;
    private String query;
    private String message;
    /**
     * Mapped to the JSON key s_lang, not language.
     */
    @JsonProperty("s_lang")
    private String language;
    /**
     * Scores are boxed Float values, and their key order in JSON follows the Map implementation
     * supplied.
     */
    private Map<String, Float> topN;
}
