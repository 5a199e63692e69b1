/*
 * Provides two AtomicLong beans, one for the previous session id and one for the current one, both
 * starting at -1. They share a type, so each injection point must choose a bean by name.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SessionConfig {
    @Bean
    public AtomicLong previousSessionId() {
        return new AtomicLong(-1L);
    }

    @Bean
    public AtomicLong currentSessionId() {
        return new AtomicLong(-1L);
    }
}
