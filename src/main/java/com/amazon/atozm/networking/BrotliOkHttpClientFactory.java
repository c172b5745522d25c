/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.amazon.atozm.networking;

public class BrotliOkHttpClientFactory {}
