/*
 * Holds four string values that go with a request as its auth part, with JSON keys equal to the
 * field names since none are annotated.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
public class LlmRequestAuth {
    private String cipher;
    private String code;
    private String timestamp;
    /**
     * A String here, unlike the Integer seed on the request itself, so the two are set
     * independently.
     */
    private String seed;

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getCipher() {
        return cipher;
    }

    public String getCode() {
        return code;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSeed() {
        return seed;
    }

}
