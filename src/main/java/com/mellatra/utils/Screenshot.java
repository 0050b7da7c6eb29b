/*
 * Declares an empty public class with no fields or methods.
 */
package com.mellatra.utils;

public class Screenshot {

}
