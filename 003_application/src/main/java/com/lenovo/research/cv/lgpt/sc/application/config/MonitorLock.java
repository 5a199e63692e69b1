/*
 * Exposes one ReentrantLock bean; as a default singleton, every injection point receives the same
 * instance.
 */
package com.lenovo.research.cv.lgpt.sc.application.config;

import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MonitorLock {
    @Bean
    public ReentrantLock reentrantLock() {
        return new ReentrantLock();
    }

}
