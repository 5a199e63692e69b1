/*
 * Resolves a link path to its target through a native call that fills a caller-allocated
 * wide-character buffer. It returns null when the call reports a non-zero code.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.repository.ResolveLinkRepository;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTargetPathUtil {
    private static final Logger log = LoggerFactory.getLogger(GetTargetPathUtil.class);
    public static String getTargetPath(String linkPath) {
        WString wString = new WString(linkPath);
        Pointer p = new Memory(1040);
        // The buffer is zeroed first, so the wide string read back stops at the first zero
        // character after whatever the native call wrote.
        p.clear(1040);
        int code = ResolveLinkRepository.instance.resolveTarget(wString, p);
        if (code != 0) {
            log.warn("Can't resolve the link of {} code={}", linkPath, code);
            // Callers must handle null, which also covers every failure code the native side
            // reports.
            return null;
        }
        return p.getWideString(0L);
    }
}
