/*
 * Drives the token check through MockMvc, with an authorizer bean of its own instead of a remote
 * access center. That authorizer reads the user name from the token, prefixes it with user-, and
 * returns null for nobody. It grants every right, so only the token check decides the status.
 * Paths marked @NoToken answer 200 as anonymous; the others answer 401 when the token is missing,
 * expired or maps to no user.
 */
package com.lenovo.research.cv.access.starter.demo;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.lenovo.research.cv.access.api.auth.IAuthorizer;
import com.lenovo.research.cv.access.api.util.JWTUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.web.servlet.MockMvc;

import java.util.Date;
import java.util.List;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(classes = {DemoApplication.class, TokenInterceptorTest.Authorizer.class},
        properties = "spring.cloud.sso.controller-scan=com.lenovo.research.cv.access.starter.demo")
@AutoConfigureMockMvc
class TokenInterceptorTest {

    @TestConfiguration
    static class Authorizer {
        @Bean
        IAuthorizer authorizer() {
            return new IAuthorizer() {
                @Override
                public String getUsernameByToken(String token) {
                    String name = JWTUtil.getUsername(token);
                    // A null user name makes the interceptor refuse an otherwise valid token, as
                    // tokenOfAnUnknownUserIsRefused expects.
                    return "nobody".equals(name) ? null : "user-" + name;
                }

                @Override
                public boolean hasRight(String system, String action, List<String> resources, String token) {
                    // Every right is granted, so AccessCheck never affects these tests.
                    return true;
                }
            };
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void requestWithoutTokenIsRefused() throws Exception {
        mvc.perform(get("/api/v1/secret")).andExpect(status().isUnauthorized());
    }

    @Test
    void noTokenHandlerPassesAsAnonymous() throws Exception {
        mvc.perform(get("/api/v1/open")).andExpect(status().isOk()).andExpect(content().string("anonymous"));
    }

    @Test
    void validTokenPassesWithTheAuthorizersUser() throws Exception {
        mvc.perform(get("/api/v1/secret").header("token", JWTUtil.sign("bob", "secret")))
                .andExpect(status().isOk()).andExpect(content().string("user-bob"));
    }

    @Test
    void expiredTokenIsRefused() throws Exception {
        // Built directly with the auth0 library so that the expiry can be set by hand to one
        // second in the past.
        String expired = JWT.create().withAudience("bob")
                .withExpiresAt(new Date(System.currentTimeMillis() - 1000)).sign(Algorithm.HMAC256("secret"));
        mvc.perform(get("/api/v1/secret").header("token", expired)).andExpect(status().isUnauthorized());
    }

    @Test
    void tokenOfAnUnknownUserIsRefused() throws Exception {
        mvc.perform(get("/api/v1/secret").header("token", JWTUtil.sign("nobody", "secret")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void requestMappedNoTokenPathSkipsOnlyItself() throws Exception {
        mvc.perform(get("/api/v1/notes")).andExpect(status().isOk()).andExpect(content().string("anonymous"));
        // The exemption for /api/v1/notes is exact: a longer path under it still needs a token.
        mvc.perform(get("/api/v1/notes/private")).andExpect(status().isUnauthorized());
    }

    @Test
    void requestMappedNoTokenPathWithAVariablePasses() throws Exception {
        // A templated @NoToken path matches concrete values such as news, while unrelated paths
        // stay protected.
        mvc.perform(get("/api/v1/tags/news")).andExpect(status().isOk()).andExpect(content().string("anonymous"));
        mvc.perform(get("/api/v1/secret")).andExpect(status().isUnauthorized());
    }
}
