/*
 * Checks JWTUtil both ways. A token it signs gives back the same user name and passes verifyEx. A
 * token built directly with the auth0 library, which expired a second ago, makes verifyEx throw
 * TokenExpireException.
 */
package com.lenovo.research.cv.access.api.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.lenovo.research.cv.access.api.exception.TokenExpireException;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JWTUtilTest {

    @Test
    void signedTokenGivesItsUserAndIsValid() {
        String token = JWTUtil.sign("alice", "secret");

        assertEquals("alice", JWTUtil.getUsername(token));
        assertDoesNotThrow(() -> JWTUtil.verifyEx(token));
    }

    @Test
    void expiredTokenIsRefused() {
        String token = JWT.create().withAudience("alice")
                .withExpiresAt(new Date(System.currentTimeMillis() - 1000))
                .sign(Algorithm.HMAC256("secret"));

        assertThrows(TokenExpireException.class, () -> JWTUtil.verifyEx(token));
    }
}
