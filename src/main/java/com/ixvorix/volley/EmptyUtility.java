/*
 * Null, empty and whitespace-only strings count as empty; isNotEmpty is the negation.
 */
package com.ixvorix.volley;

public class EmptyUtility {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
