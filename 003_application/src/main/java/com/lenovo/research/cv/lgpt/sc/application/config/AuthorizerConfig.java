/*
 * Supplies the IAuthorizer bean as an anonymous class that ignores its arguments: every right
 * check passes, and every token maps to DEFAULT_USER.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import com.lenovo.research.cv.access.api.auth.IAuthorizer;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AuthorizerConfig {
    public static final String DEFAULT_USER = "anonymous";

    @Bean
    public IAuthorizer getAuthorizer() {
        return new IAuthorizer() {
            @Override
            public boolean hasRight(String system, String action, List<String> resources, String token) {
                // Returns true for any system, action, resource list or token, including a null
                // token.
                return true;
            }

            @Override
            public String getUsernameByToken(String token) {
                return DEFAULT_USER;
            }
        };
    }
}
