/*
 * Unchecked exception carrying a numeric error code and a message, taken either from an
 * ExceptionEnum entry or given directly; RestControllerExceptionsHandler reads both to build the
 * response body.
 */
package com.lenovo.research.cv.lgpt.sc.application.exception;

public class ApplicationBaseException extends RuntimeException {
    private final int errorCode;
    private final String errorMessage;

    /**
     * super(e) makes getMessage() come from the cause, while errorMessage still holds the enum
     * text.
     */
    public ApplicationBaseException(ExceptionEnum exception, Throwable e) {
        super(e);
        this.errorCode = exception.getValue();
        this.errorMessage = exception.getMessage();
    }

    public ApplicationBaseException(int code, String message) {
        super(message);
        this.errorCode = code;
        this.errorMessage = message;
    }

    public ApplicationBaseException(ExceptionEnum exception) {
        super(exception.getMessage());
        this.errorCode = exception.getValue();
        this.errorMessage = exception.getMessage();
    }

    /**
     * The enum message is used as a format string, so HTTP_4XX_ERROR with "Not Found" gives "Get
     * 4xx error from http request with content: Not Found."; errorMessage reads back that
     * formatted text.
     */
    public ApplicationBaseException(ExceptionEnum exception, Object... messages) {
        super(String.format(exception.getMessage(), messages));
        this.errorCode = exception.getValue();
        this.errorMessage = super.getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
