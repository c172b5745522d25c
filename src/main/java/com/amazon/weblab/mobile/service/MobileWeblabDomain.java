/*
 * The weblab domains an application's treatments come from.
 */
package com.amazon.weblab.mobile.service;

public enum MobileWeblabDomain {
    PROD,
    PILOT,
    TEST,
}
