/*
 * JNA binding that loads the native resolveLink library once into a shared static instance and
 * exposes its resolveTarget function.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public interface ResolveLinkRepository extends Library {
    ResolveLinkRepository instance = Native.load("resolveLink", ResolveLinkRepository.class);

    int resolveTarget(WString target, Pointer lpKeyData);
}
