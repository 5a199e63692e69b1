/*
 * Contract for sentence embeddings as float lists, PDF parsing into a FileParseResponse, a boolean
 * health check and stopping a parse.
 */
package com.lenovo.research.cv.lgpt.sc.application.api;

import com.lenovo.research.cv.lgpt.sc.application.api.dto.FileParseResponse;

import java.util.List;

public interface IEmbeddingService {
    List<Float> getSentenceEmbedding(String sentence);

    FileParseResponse parsePdfFile(String filePath);

    boolean heathCheck();

    void stopParse();
}
