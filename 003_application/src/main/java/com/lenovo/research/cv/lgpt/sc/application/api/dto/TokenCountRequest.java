/*
 * Wraps one text whose tokens are to be counted and sends it as the JSON key prompt. The no-args
 * constructor and the annotated setter let Jackson fill it.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Getter
@NoArgsConstructor
@ToString
public class TokenCountRequest {
    /**
     * 计算的文本
     * */
    @JsonProperty("prompt")
    private String prompt;


    public TokenCountRequest(String prompt) {
        this.prompt = prompt;
    }

    @JsonProperty("prompt")
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }


}
