/*
 * Equality that accepts nulls: two nulls count as equal.
 */
package com.cydevia.lagulinkinpark;

final class ObjectUtils {
    private ObjectUtils() {}

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
