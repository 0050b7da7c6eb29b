/*
 * Declares an empty public class with no fields or methods.
 */
package com.mellatra.core.plugins;

public class Helper {
}
