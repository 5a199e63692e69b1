/*
 * Contract for the language-model backend: streamed answers as a Flux of key-value maps, whole
 * answers as one String, token counting, stopping a response, intent lookup, picture parsing and
 * text embedding. Both answer methods take a SessionConfig, a regen flag, LlmRequestAuth and the
 * questions as varargs strings.
 */
package com.lenovo.research.cv.lgpt.sc.application.api;

import com.lenovo.research.cv.lgpt.sc.application.api.dto.IntentQueryResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.LlmRequestAuth;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureParseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;

import reactor.core.publisher.Flux;

public interface ILlmService {
    /**
     * The multi-turn and prompt template types are passed separately, so both must be supplied.
     */
    Flux<Map<String, Object>> getStreamAnswer(SessionConfig sessionConfig, TemplateType multiTurn, TemplateType promptType, LinkedList<Pair<String, String>> history, Boolean regen, LlmRequestAuth auth, String... questions);

    /**
     * Unlike getStreamAnswer, this takes no multi-turn type and no history, so only the prompt
     * template type is supplied.
     */
    String getFullAnswer(SessionConfig sessionConfig, TemplateType promptType, Boolean regen, LlmRequestAuth auth, String... questions);

    Integer getTokenCount(String question);

    Boolean stopResponse();

    IntentQueryResponse getIntent(String question);

    PictureParseResponse parsePictureFile(String filePath);

    List<Float> embPictureText(String text);

    List<Float> getSentenceEmbedding(String sentence);

    /**
     * Batch form of getSentenceEmbedding: takes a list of sentences and returns a list of float
     * vectors.
     */
    List<List<Float>> getAllSentenceEmbedding(List<String> sentences);
}
