/*
 * Declares QuickOrder, a public class with no fields or methods.
 */
package com.ixvorix.utill;

public class QuickOrder {

}
