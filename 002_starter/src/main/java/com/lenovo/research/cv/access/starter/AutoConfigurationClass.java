/*
 * Enforces access checks as Spring AOP advice that runs before each method carrying the
 * access-check annotation. It reads the "token" header of the current servlet request, rejects
 * missing or expired tokens, builds the resource list from the annotation or from an extractor
 * class it instantiates, then asks the injected authorizer about each listed action under the
 * configured system name, "default" unless set. Every refusal is a thrown NoAccessRightException,
 * which stops the advised method from running.
 */
package com.lenovo.research.cv.access.starter;

import com.auth0.jwt.JWT;
import com.lenovo.research.cv.access.api.annotation.AccessCheck;
import com.lenovo.research.cv.access.api.annotation.Logical;
import com.lenovo.research.cv.access.api.auth.IAuthorizer;
import com.lenovo.research.cv.access.api.exception.NoAccessRightException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
@Aspect
public class AutoConfigurationClass {
    private static final Logger log = LoggerFactory.getLogger(AutoConfigurationClass.class);

    @Autowired
    private IAuthorizer client;

    @Value("${spring.cloud.sso.system:default}")
    private String system;

    @Pointcut("@annotation(com.lenovo.research.cv.access.api.annotation.AccessCheck)")
    public void checkAccessRight() {
        // The body is never run by the advice; the method only gives the pointcut expression a
        // name.
        throw new UnsupportedOperationException();
    }


    @Before("checkAccessRight()")
    public void before(JoinPoint joinpoint) {
        HttpServletRequest request = currentRequest();
        String token = request.getHeader("token");
        if (StringUtils.isEmpty(token)) {
            log.error("Token can't be null.");
            throw new NoAccessRightException("Token needed when checking the access right.");
        }

        Date now = new Date();
        // The expiry claim is decoded locally and compared with the current time, so expired
        // tokens are refused without a remote call; a token expiring exactly now also counts as
        // expired.
        if (!now.before(JWT.decode(token).getExpiresAt())) {
            throw new NoAccessRightException("Token has expired.");
        }

        log.debug("AOP triggered and get token: {}", token);
        MethodSignature msn = (MethodSignature) joinpoint.getSignature();
        AccessCheck annotation = msn.getMethod().getAnnotation(AccessCheck.class);
        try {
            List<String> resourceList = Arrays.asList(annotation.resourceList());
            // A resource list of exactly one empty string means the resources come from the
            // request, read by the annotation's extractor class through its no-argument
            // constructor.
            if (annotation.resourceList().length == 1
                    && StringUtils.isEmpty(annotation.resourceList()[0])) {
                resourceList = annotation.resourceExtractor().newInstance().extractResource(request);
            }

            // Actions are checked in declared order. With AND and actions {read, write}, read
            // allowed and write refused, the loop throws at write; with OR it returns at read.
            for (String action : annotation.actionList()) {
                boolean hasRight = client.hasRight(system, action, resourceList, token);
                if (annotation.logical() == Logical.AND && !hasRight) {
                    throw new NoAccessRightException("Access right checking for action: {" + action
                            + "}  with resource: {" + String.join(",", resourceList) + "} failed.");
                }
                if (annotation.logical() == Logical.OR && hasRight) {
                    return;
                }
            }
            // Reached under OR only when no action passed, including an empty action list; under
            // AND, finishing the loop means every action passed.
            if (annotation.logical() == Logical.OR) {
                throw new NoAccessRightException("Access right checking for {" + String
                        .join(",", annotation.actionList()) + "} with " + " resource: {" + String
                        .join(",", resourceList) + "} failed.");
            }
        } catch (InstantiationException e) {
            log.error("Create new instance for resource extractor failed.");
            throw new NoAccessRightException(e);
        } catch (IllegalAccessException e) {
            log.error("Can't access the resource extractor class.");
            throw new NoAccessRightException(e);
        }
    }


    /**
     * Get current http request via RequestContextHolder.
     *
     * @return HttpServletRequest instance for current http call
     */
    private HttpServletRequest currentRequest() {
        ServletRequestAttributes sra =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Yields null when the current thread has no servlet request attributes bound.
        return Optional.ofNullable(sra).map(ServletRequestAttributes::getRequest).orElse(null);
    }
}
