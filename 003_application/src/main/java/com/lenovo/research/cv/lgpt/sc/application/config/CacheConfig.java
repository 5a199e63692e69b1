/*
 * Registers one CacheWithExpiry bean with String keys and Boolean values, named stopFlagCache
 * after its method, for injection elsewhere.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import com.lenovo.research.cv.access.api.interceptor.CacheWithExpiry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheConfig {
    @Bean
    public CacheWithExpiry<String, Boolean> stopFlagCache() {
        return new CacheWithExpiry<>();
    }
}
