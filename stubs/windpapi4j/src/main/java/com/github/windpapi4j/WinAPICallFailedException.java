/*
 * Stand-in for com.github.windpapi4j.WinAPICallFailedException off Windows (see WinDPAPI).
 */
package com.github.windpapi4j;

public class WinAPICallFailedException extends Exception {

    public WinAPICallFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
