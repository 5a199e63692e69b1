/*
 * Wraps a boolean result with an error code and message, and Lombok supplies accessors for the
 * outer fields.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class IPCToken {
    private Result data;
    private String errorCode;
    private String errorMsg;

    /**
     * This is a non-static inner class, so creating one needs an enclosing IPCToken, as in
     * token.new Result().
     */
    public class Result{
        boolean result;

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean result) {
            this.result = result;
        }
    }
}
