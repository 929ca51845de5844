/*
 * Single-method listener that hands a string result back to its caller.
 */
package com.ixvorix.utill;

public interface Callback {
    void result(String value);
}
