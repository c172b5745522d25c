/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.imagepicker;

public class Utils_$$ExternalSynthetic0 {}
