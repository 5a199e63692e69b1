/*
 * Static helpers around auth0 JWTs. sign issues an HMAC256 token whose audience is the username
 * and which expires one hour later. getUsername, verifyEx and parseJWT read claims through
 * JWT.decode, which parses a token without checking its signature.
 */
package com.lenovo.research.cv.access.api.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.lenovo.research.cv.access.api.exception.TokenExpireException;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class JWTUtil {
    private static final Logger log = LoggerFactory.getLogger(JWTUtil.class);
    /**
     * 3600 * 1000 = 3,600,000 ms, one hour, which fits in an int.
     */
    private static final int TOKEN_EXPIRE_TIME = 3600 * 1000;
    private static final String PREFIX = "Bearer ";

    private JWTUtil() {
    }

    public static String getUsername(String token) {
        List<String> audience = JWT.decode(token).getAudience();
        if (CollectionUtils.isEmpty(audience)) {
            log.warn("Can't get audience from token.");
            return "";
        }
        return audience.get(0);
    }

    public static void verifyEx(String token) {
        // A token at exactly its expiry instant counts as expired. With no exp claim, getExpiresAt
        // gives null and before(null) throws a NullPointerException instead of
        // TokenExpireException.
        if (new Date().before(JWT.decode(token).getExpiresAt())) {
            return;
        }
        throw new TokenExpireException();
    }

    public static String removePrefix(String token) {
        if (token == null) return null;
        // The prefix may sit anywhere: everything up to and including the first "Bearer " is
        // dropped, so "Bearer abc" gives "abc".
        int index = token.indexOf(PREFIX);
        if (index == -1) return token;
        token = token.substring(index + PREFIX.length());
        return token;
    }

    /**
     * 生成签名
     *
     * @param username username
     * @param secret   secret used for signing
     * @return JWT token
     */
    public static String sign(String username, String secret) {
        try {
            Date date = new Date(System.currentTimeMillis() + TOKEN_EXPIRE_TIME);
            Algorithm algorithm = Algorithm.HMAC256(secret);
            return JWT.create()
                    // Setting the Audience claim as an array of Strings.
                    .withAudience(username)
                    // Expires At.
                    .withExpiresAt(date)
                    .sign(algorithm);
        } catch (Exception e) {
            // Failures from building the algorithm or signing are logged with the username and
            // rethrown unchanged.
            log.error("Signature failed {}", username);
            throw e;
        }
    }

    public static Claim parseJWT(String jwt, String key) {
        return JWT.decode(jwt).getClaim(key);
    }
}
