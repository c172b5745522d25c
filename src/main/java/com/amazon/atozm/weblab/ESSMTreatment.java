/*
 * Treatment names whose name() strings are compared with client treatment results.
 */
package com.amazon.atozm.weblab;

public enum ESSMTreatment {
    C,
    T1,
    T2
}
