/*
 * Holds the reply of a language model call: a status code and message, the generated content, the
 * model and prompt echoed back, stop flags, token counts, nested settings and timing objects, and
 * cipher, query and timestamp strings. The underscore names in setters and getters make Jackson
 * use keys such as stopped_eos and tokens_predicted as written. It can be filled by the builder,
 * the all-arguments constructor, or the public no-argument constructor followed by setters.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
public class LlmResponse {
    /**
     * A wrapper, so code stays null when the reply omits it, unlike the primitive fields below.
     */
    private Integer code;
    private String content;
    private String message;
    private GenerationSettings generation_settings;
    private String model;
    private String prompt;
    /**
     * The stop flags are primitive booleans, so a missing key reads as false and cannot be told
     * apart from an explicit false.
     */
    private boolean stop;
    private boolean stopped_eos;
    private boolean stopped_limit;
    private boolean stopped_word;
    private String stopping_word;
    private Timing timings;
    /**
     * Primitive counters default to 0 when absent; for example a reply with only content set gives
     * tokens_predicted 0.
     */
    private int tokens_cached;
    private int tokens_evaluated;
    private int tokens_predicted;
    private boolean truncated;
    /**
     * The cipher, query and timestamp strings sit beside the model fields and stay null unless
     * set.
     */
    private String cipher;
    private String query;
    private String timestamp;

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setGeneration_settings(GenerationSettings generation_settings) {
        this.generation_settings = generation_settings;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setStopped_eos(boolean stopped_eos) {
        this.stopped_eos = stopped_eos;
    }

    public void setStopped_limit(boolean stopped_limit) {
        this.stopped_limit = stopped_limit;
    }

    public void setStopped_word(boolean stopped_word) {
        this.stopped_word = stopped_word;
    }

    public void setStopping_word(String stopping_word) {
        this.stopping_word = stopping_word;
    }

    public void setTimings(Timing timings) {
        this.timings = timings;
    }

    public void setTokens_cached(int tokens_cached) {
        this.tokens_cached = tokens_cached;
    }

    public void setTokens_evaluated(int tokens_evaluated) {
        this.tokens_evaluated = tokens_evaluated;
    }

    public void setTokens_predicted(int tokens_predicted) {
        this.tokens_predicted = tokens_predicted;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public String getMessage() {
        return message;
    }

    public GenerationSettings getGeneration_settings() {
        return generation_settings;
    }

    public String getModel() {
        return model;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Boolean getters use the is prefix, so Jackson maps isStop to stop and isStopped_eos to
     * stopped_eos.
     */
    public boolean isStop() {
        return stop;
    }

    public boolean isStopped_eos() {
        return stopped_eos;
    }

    public boolean isStopped_limit() {
        return stopped_limit;
    }

    public boolean isStopped_word() {
        return stopped_word;
    }

    public String getStopping_word() {
        return stopping_word;
    }

    public Timing getTimings() {
        return timings;
    }

    public int getTokens_cached() {
        return tokens_cached;
    }

    public int getTokens_evaluated() {
        return tokens_evaluated;
    }

    public int getTokens_predicted() {
        return tokens_predicted;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getCipher() {
        return cipher;
    }

    public String getQuery() {
        return query;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Declared because the all-arguments constructor removes Java's default one; it lets an
     * instance start empty and be filled through setters.
     */
    public LlmResponse() {
    }

}
