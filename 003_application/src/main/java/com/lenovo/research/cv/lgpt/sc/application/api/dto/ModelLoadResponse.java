/*
 * Reports the outcome of loading a model as a code and a message.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ModelLoadResponse {

    /**
     * A builder that never sets code or message yields -1 and the failure text, so a result reads
     * as failed until set.
     */
    @Builder.Default
    private Integer code = -1;
    @Builder.Default
    private String message = "Failed to access model service!";


    public void setCode(Integer code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }


}
