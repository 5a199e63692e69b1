/*
 * Spring MVC interceptor that authenticates requests under a path prefix and stores the caller's
 * username in a shared ThreadLocal for the rest of the request. preHandle lets URIs outside the
 * prefix through and marks ignore-list matches as "anonymous". For other requests it resolves the
 * "token" header to a username through a 60-minute cache backed by the IAuthorizer, then checks
 * the token's expiry with JWTUtil. Any failure sets 401 and returns false, which stops the handler
 * chain. afterCompletion clears the ThreadLocal again.
 */
package com.lenovo.research.cv.access.api.interceptor;

import com.lenovo.research.cv.access.api.auth.IAuthorizer;
import com.lenovo.research.cv.access.api.util.JWTUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public class TokenInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(TokenInterceptor.class);
    private final ThreadLocal<String> tl;
    private final IAuthorizer client;
    /**
     * Keyed by HTTP method name such as "GET", with regex patterns as values, in the shape
     * IgnoreListScannerUtils produces.
     */
    private final Map<String, List<String>> ignoreList;
    private final String pathPrefix;
    private final CacheWithExpiry<String, String> tokenCache = new CacheWithExpiry<>();
    private final String DEFAULT_USER = "anonymous";

    public TokenInterceptor(ThreadLocal<String> tl, IAuthorizer client, Map<String, List<String>> ignoreList, String pathPrefix) {
        this.tl = tl;
        this.client = client;
        this.ignoreList = ignoreList;
        this.pathPrefix = pathPrefix;
    }

    @Override
    public boolean preHandle(HttpServletRequest request,
                             @NonNull HttpServletResponse response,
                             @NonNull Object handler) {
        // Requests outside the prefix pass without touching the ThreadLocal, so no username is set
        // for them.
        if (!request.getRequestURI().startsWith(pathPrefix)) {
            return true;
        }

        // Each pattern is compiled afresh on every request. Patterns from the scanner are anchored
        // with ^ and $, so find() must match the whole URI.
        long count = ignoreList
                .getOrDefault(request.getMethod(), new ArrayList<>())
                .stream()
                .filter(item -> Pattern.compile(item).matcher(request.getRequestURI()).find()).count();
        if (count > 0L) {
            tl.set(DEFAULT_USER);
            return true;
        }

        String token = request.getHeader("token");
        String username;
        // A missing or empty token header is rejected before any lookup.
        if (StringUtils.isEmpty(token)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        String cachedUsername = tokenCache.get(token);
        // A miss asks the IAuthorizer. Only non-null names are cached, for 60 minutes from this
        // put, so a null result is retried on every request, while an empty name is cached and
        // still rejected below.
        if (cachedUsername == null) {
            username = client.getUsernameByToken(token);
            if (username != null) {
                tokenCache.put(token, username, 60L, TimeUnit.MINUTES);
            }
        } else {
            username = cachedUsername;
        }

        if (StringUtils.isEmpty(username)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        try {
            // Only expiry is checked here, and only after the username lookup. A decode failure or
            // a missing expiry claim raises an exception and ends in the same 401.
            JWTUtil.verifyEx(token);
        } catch (Exception ignored) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        tl.set(username);
        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request,
                                @NonNull HttpServletResponse response,
                                @NonNull Object handler,
                                @Nullable Exception ex) {
        // Servlet threads are reused, so without this removal the next request on the thread would
        // still see this username.
        tl.remove();
    }
}
