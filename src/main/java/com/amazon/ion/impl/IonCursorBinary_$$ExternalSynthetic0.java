/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.amazon.ion.impl;

public class IonCursorBinary_$$ExternalSynthetic0 {}
