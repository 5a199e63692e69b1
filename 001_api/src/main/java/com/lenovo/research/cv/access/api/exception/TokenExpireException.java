/*
 * Unchecked exception that JWTUtil.verifyEx throws once a token's expiry time has passed.
 */
package com.lenovo.research.cv.access.api.exception;

public class TokenExpireException extends RuntimeException {
}
