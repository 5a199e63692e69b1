/*
 * Unchecked exception for a denied access right, built empty, around a cause or with a message.
 */
package com.lenovo.research.cv.access.api.exception;

public class NoAccessRightException extends RuntimeException {
    public NoAccessRightException() {
    }

    public NoAccessRightException(Exception e) {
        super(e);
    }

    public NoAccessRightException(String cause) {
        super(cause);
    }
}
