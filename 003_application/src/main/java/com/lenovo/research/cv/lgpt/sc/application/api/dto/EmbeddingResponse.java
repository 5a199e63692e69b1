/*
 * Carries a document name, a list of text strings and a list of float lists, with accessors,
 * equality and both constructors generated by Lombok.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EmbeddingResponse {
    private String docName;
    private List<String> texts;
    private List<List<Float>> emb;
}
