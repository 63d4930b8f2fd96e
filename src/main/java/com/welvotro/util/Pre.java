/*
 * Both overloads return normally when the condition holds. When given, the message becomes the
 * exception's detail.
 */
package com.welvotro.util;

/**
 * Preconditions: a false condition throws an IllegalStateException.
 */
public class Pre {
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
