/*
 * Validates a user's password with a salt and returns true on success.
 */
package com.lenovo.research.cv.access.api.auth;

public interface IAuthenticator {
    boolean validatePassword(String username, String password, String salt);
}
