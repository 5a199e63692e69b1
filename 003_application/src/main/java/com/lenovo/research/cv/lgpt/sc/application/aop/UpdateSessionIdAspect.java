package com.lenovo.research.cv.lgpt.sc.application.aop;

import com.lenovo.research.cv.lgpt.sc.application.annotation.UpdateSessionId;

import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Aspect for UpdateSessionId annotation
 *
 */
@Aspect
@Component
public class UpdateSessionIdAspect {
    private static final Logger log = LoggerFactory.getLogger(UpdateSessionIdAspect.class);

    @Autowired
    private AtomicLong previousSessionId;
    @Autowired
    private AtomicLong currentSessionId;
    @Pointcut("@annotation(com.lenovo.research.cv.lgpt.sc.application.annotation.UpdateSessionId)")
    public void updateSessionIdPointcut() {
        // NOP, pointcut for methods annotated with UpdateSessionId
    }

    @Around("updateSessionIdPointcut() && @annotation(updateSessionId)")
    public Object updateSessionId(ProceedingJoinPoint joinPoint, UpdateSessionId updateSessionId) throws Throwable {
        Object[] args = joinPoint.getArgs();
        //Traverse the parameters
        for (Object arg : args) {
            // Only the first Long argument is used; a long primitive is boxed by AspectJ, so it
            // matches as well.
            if (arg instanceof Long original) {
                // The current id is swapped in one atomic step, so the previous id is always the
                // one it replaced.
                previousSessionId.set(currentSessionId.getAndSet(original));
                break;
            }
        }
        return joinPoint.proceed();
    }
}
