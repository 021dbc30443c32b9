/*
 * Compares possibly null values: two nulls are equal, and a null first argument never calls
 * equals.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a.equals(b). */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
