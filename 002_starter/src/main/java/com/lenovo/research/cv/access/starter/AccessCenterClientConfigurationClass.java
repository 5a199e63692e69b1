package com.lenovo.research.cv.access.starter;

import com.lenovo.research.cv.access.api.auth.IAuthorizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans for the access center client and the per-thread user identity.
 */
@Configuration
public class AccessCenterClientConfigurationClass {
    private static final Logger log = LoggerFactory
            .getLogger(AccessCenterClientConfigurationClass.class);

    /**
     * Get the configuration bean for authorizer
     *
     * @param url sso server url. Generally similar to "http://ip:port_number"
     * @return an IAuthorizer bean.
     */
    @Bean
    @ConditionalOnMissingBean(IAuthorizer.class)
    public AccessCenterClient getClient(@Value("${spring.cloud.sso.url}") String url) {
        // Created only when the application defines no IAuthorizer of its own.
        // spring.cloud.sso.url has no default, so startup fails without it.
        return new AccessCenterClient(url);
    }

    /**
     * Set a thread local variable for user identity.
     *
     * @return a thread local bean with String type
     */
    @Bean
    public ThreadLocal<String> userThreadLocal() {
        // One instance is shared by every injector. Each thread sees only its own value, which is
        // null until set.
        return new ThreadLocal<>();
    }
}
