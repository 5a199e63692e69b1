/*
 * Carries one prompt request for a language model service as JSON, with snake_case keys for the
 * cache and turn flags and plain Java names for seed, temperature and auth. Callers build it with
 * the Lombok builder or the all-arguments constructor and can change any value through its setter
 * afterwards. Every field is a wrapper type, so a value left out stays null rather than taking a
 * zero or false default.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
public class LlmRequest {
    @JsonProperty(value = "prompt")
    private String prompt;

    @JsonProperty(value = "kv_cache_index")
    private Integer kvCacheIndex;

    /**
     * Kept as userKvCache in Java but read and written under the key use_kv_cache; the setter
     * repeats the annotation so both access paths use the same key.
     */
    @JsonProperty(value = "use_kv_cache")
    private Boolean userKvCache;

    @JsonProperty(value = "is_question")
    private Boolean isQuestion;

    @JsonProperty(value = "is_answer")
    private Boolean isAnswer;

    @JsonProperty(value = "is_middle")
    private Boolean isMiddle;

    @JsonProperty(value = "restart_session")
    private Boolean restartSession;

    /**
     * With no annotation, seed, temperature and auth use their Java names as JSON keys.
     */
    private Integer seed;

    private Float temperature;

    private LlmRequestAuth auth;

    @JsonProperty(value = "prompt")
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    @JsonProperty(value = "kv_cache_index")
    public void setKvCacheIndex(Integer kvCacheIndex) {
        this.kvCacheIndex = kvCacheIndex;
    }

    @JsonProperty(value = "use_kv_cache")
    public void setUserKvCache(Boolean userKvCache) {
        this.userKvCache = userKvCache;
    }

    @JsonProperty(value = "is_question")
    public void setIsQuestion(Boolean question) {
        isQuestion = question;
    }

    @JsonProperty(value = "is_answer")
    public void setIsAnswer(Boolean answer) {
        isAnswer = answer;
    }

    @JsonProperty(value = "is_middle")
    public void setIsMiddle(Boolean middle) {
        isMiddle = middle;
    }

    @JsonProperty(value = "restart_session")
    public void setRestartSession(Boolean restartSession) {
        this.restartSession = restartSession;
    }

    public void setSeed(Integer seed) {
        this.seed = seed;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public void setAuth(LlmRequestAuth auth) {
        this.auth = auth;
    }

    public String getPrompt() {
        return prompt;
    }

    public Integer getKvCacheIndex() {
        return kvCacheIndex;
    }

    public Boolean getUserKvCache() {
        return userKvCache;
    }

    public Boolean getIsQuestion() {
        return isQuestion;
    }

    public Boolean getIsAnswer() {
        return isAnswer;
    }

    public Boolean getIsMiddle() {
        return isMiddle;
    }

    public Boolean getRestartSession() {
        return restartSession;
    }

    public Integer getSeed() {
        return seed;
    }

    public Float getTemperature() {
        return temperature;
    }

    public LlmRequestAuth getAuth() {
        return auth;
    }

}
