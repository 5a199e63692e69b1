/*
 * Choice between AND and OR, used as AccessCheck's logical mode.
 */
package com.lenovo.research.cv.access.api.annotation;

public enum Logical {
    AND,
    OR
}
