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

/**
 * Answers arrive either as a stream of maps or as one full string; the varargs carry extra prompt
 * values.
 */
public interface ILlmService {
    /**
     * The web and knowledge-base template types are passed separately, so both must be supplied
     * even when querySearch is off.
     */
    Flux<Map<String, Object>> getStreamAnswer(SessionConfig sessionConfig, TemplateType templateTypeOfWeb, TemplateType templateTypeOfKb, LinkedList<Pair<String, String>> messageList, Boolean querySearch, LlmRequestAuth auth, String... parms);

    String getFullAnswer(SessionConfig sessionConfig, TemplateType kbQaType, Boolean isKbQa, LlmRequestAuth auth, String... param);

    Integer getTokenCount(String question);

    Boolean stopResponse();

    IntentQueryResponse getIntent(String question);

    PictureParseResponse parsePictureFile(String filePaht);

    /**
     * Picture text is embedded apart from plain sentences, and the two vectors may differ in
     * space.
     */
    List<Float> embPictureText(String text);

    List<Float> getSentenceEmbedding(String sentence);

    /**
     * Returns one embedding list per input sentence, in a nested list.
     */
    List<List<Float>> getAllSentenceEmbedding(List<String> sentences);
}
