package com.lenovo.research.cv.access.starter;

import com.lenovo.research.cv.access.api.auth.IAuthorizer;
import com.lenovo.research.cv.access.api.interceptor.TokenInterceptor;
import com.lenovo.research.cv.access.api.util.IgnoreListScannerUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Puts the token interceptor in front of every path. Routes in the ignore list found by scanning
 * the controller package are passed to it.
 */
@Configuration
@AutoConfigureAfter({AccessCenterClient.class})
public class WebInterceptorConfigClass implements WebMvcConfigurer {

    // No default, so startup fails if the property is unset.
    @Value("${spring.cloud.sso.controller-scan}")
    private String packagePath;

    // Defaults to /api/v1 when unset.
    @Value("${spring.cloud.sso.url-prefix:/api/v1}")
    private String prefix;

    /**
     * Thread-local variable set for user identity.
     */
    @Autowired
    @Qualifier("userThreadLocal")
    private ThreadLocal<String> tl;

    @Autowired
    private IAuthorizer client;

    /**
     * Set up the interceptors by adding the token interceptor here and set the route paths
     * intercepted to be "/**".
     *
     * @param registry a created interceptor registry for adding the interceptors
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The controller package is scanned each time interceptors are registered, not per
        // request.
        Map<String, List<String>> ignoreList = IgnoreListScannerUtils.getIgnoreList(packagePath);
        registry.addInterceptor(new TokenInterceptor(tl, client, ignoreList, prefix))
                .addPathPatterns("/**");
    }
}
