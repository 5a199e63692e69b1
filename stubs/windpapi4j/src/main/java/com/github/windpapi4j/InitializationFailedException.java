/*
 * Stand-in for com.github.windpapi4j.InitializationFailedException off Windows (see WinDPAPI).
 */
package com.github.windpapi4j;

public class InitializationFailedException extends Exception {

    public InitializationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
