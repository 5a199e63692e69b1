package com.lenovo.research.cv.lgpt.sc.application.pojo.dto;

import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Envelope of every REST response: the result code and message, and the payload in data.
 */
@Getter
@Setter
@NoArgsConstructor
public class BaseResponse<T> {

    private Integer code;

    private String message;

    private T data;

    /**
     * Fills code and message from the enum, but data stays null, so any payload has to be set
     * afterwards.
     */
    public BaseResponse(ExceptionEnum exceptionEnum) {
        this.code = exceptionEnum.getValue();
        this.message = exceptionEnum.getMessage();
    }
}
