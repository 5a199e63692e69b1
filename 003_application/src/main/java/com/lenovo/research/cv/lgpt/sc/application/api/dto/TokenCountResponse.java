/*
 * Holds the result of a token count: a status code, a message and the count under token_num.
 * Jackson can build it through the no-args constructor and the annotated setters, while code reads
 * it through the Lombok getters.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@NoArgsConstructor
@ToString
@Getter
public class TokenCountResponse {

    @JsonProperty("code")
    private Integer code; //判断是否计算成功

    @JsonProperty("message")
    private String message;
    /**
     * token数量
     * */
    @JsonProperty("token_num")
    private Integer tokenNum;

    public TokenCountResponse(Integer code, String message, Integer tokenNum) {
        this.code = code;
        this.message = message;
        this.tokenNum = tokenNum;
    }

    @JsonProperty("code")
    public void setCode(Integer code) {
        this.code = code;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("token_num")
    public void setTokenNum(Integer tokenNum) {
        this.tokenNum = tokenNum;
    }

}
