package com.lenovo.research.cv.lgpt.sc.application.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This file define a FlagUtil which is used to real time monitor
 **/
public class FlagUtil {

    /**
     * AtomicBoolean lets any thread read the latest value without locking; the flag starts false.
     */
    private static AtomicBoolean monitorFlag = new AtomicBoolean(false);

    public static boolean getMonitorFlag() {
        return monitorFlag.get();
    }

    public static void setMonitorFlag(boolean value) {
        monitorFlag.set(value);
    }
}
