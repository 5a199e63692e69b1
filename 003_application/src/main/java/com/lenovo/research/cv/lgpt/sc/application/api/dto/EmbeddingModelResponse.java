/*
 * Jackson bean for an embedding reply; Lombok @Data adds accessors, equals and hashCode.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class EmbeddingModelResponse {
    /**
     * The JSON key embeddings maps to emb, a list of float vectors.
     */
    @JsonProperty("embeddings")
    private List<List<Float>> emb;
}
