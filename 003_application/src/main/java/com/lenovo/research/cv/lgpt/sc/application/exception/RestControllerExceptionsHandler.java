/*
 * Spring controller advice that turns three kinds of exceptions thrown during request handling
 * into a BaseResponse body with a numeric code and a message. Each handler first logs the HTTP
 * method and URI of the current request with the stack trace, then fills the body. All three
 * answer with HTTP 200, so clients have to read the code field to detect a failure.
 */
package com.lenovo.research.cv.lgpt.sc.application.exception;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLIntegrityConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class RestControllerExceptionsHandler {
    private static final Logger log = LoggerFactory.getLogger(RestControllerExceptionsHandler.class);

    @Autowired
    private HttpServletRequest httpRequest;

    /**
     * The code and message come straight from the exception: either an ExceptionEnum value or
     * whatever was passed to the two-argument constructor.
     */
    @ExceptionHandler({ApplicationBaseException.class})
    public ResponseEntity<BaseResponse<Void>> handle(ApplicationBaseException exception) {
        log(exception);
        BaseResponse<Void> response = new BaseResponse<>();
        response.setCode(exception.getErrorCode());
        response.setMessage(exception.getErrorMessage());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * The injected HttpServletRequest is a Spring proxy that resolves to the request handled on
     * the current thread; passing e after the two placeholders makes SLF4J log its stack trace.
     */
    private void log(Exception e) {
        log.warn("get exception [{}]:[{}]",
                httpRequest.getMethod(), httpRequest.getRequestURI(), e);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<BaseResponse<Void>> handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        log(e);
        BaseResponse<Void> response = new BaseResponse<>();

        try {
            // Validation annotations are expected to carry an ExceptionEnum code as their message,
            // for example "40017". A non-numeric message or a missing field error ends up in the
            // catch below, which sends the first validation message.
            Integer errorCode = Integer.valueOf(e.getBindingResult().getFieldError().getDefaultMessage());

            response.setCode(errorCode);
            ExceptionEnum exceptionEnum = ExceptionEnum.of(errorCode);
            // A numeric code with no enum entry, such as "12345", keeps that code but gets the
            // generic text.
            response.setMessage(exceptionEnum == null ? "No message defined for this error code." : exceptionEnum.getMessage());
        } catch (Exception e1) {
            response.setCode(ExceptionEnum.DATA_VALIDATION_ERROR.getValue());
            // Here the code is DATA_VALIDATION_ERROR and the message is the annotation's own text,
            // for example "must not be blank".
            response.setMessage(e.getBindingResult().getAllErrors().get(0).getDefaultMessage());
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @ExceptionHandler(SQLIntegrityConstraintViolationException.class)
    public ResponseEntity<BaseResponse<Void>> handleSqlIntegrityViolationException(SQLIntegrityConstraintViolationException e) {
        log(e);
        BaseResponse<Void> response = new BaseResponse<>();

        response.setCode(ExceptionEnum.DB_INTEGRITY_VIOLATION_ERROR.getValue());
        // The driver's message is sent unchanged under DB_INTEGRITY_VIOLATION_ERROR.
        response.setMessage(e.getMessage());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
