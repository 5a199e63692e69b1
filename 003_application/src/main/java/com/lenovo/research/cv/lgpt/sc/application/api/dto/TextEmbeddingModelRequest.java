/*
 * Request body that carries a batch of texts, which Jackson writes under the JSON key batch_text.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Builder
@ToString
@Getter
@Setter
public class TextEmbeddingModelRequest {
    @JsonProperty("batch_text")
    List<String> texts;
}
