/*
 * Maps tokens to usernames and checks a token's right to an action on resources.
 */
package com.lenovo.research.cv.access.api.auth;

import java.util.List;

public interface IAuthorizer {
    String getUsernameByToken(String token);

    boolean hasRight(String system, String action, List<String> resources, String token);
}
