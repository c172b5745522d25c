/*
 * A treatment read together with the trigger it recorded.
 */
package com.amazon.weblab.mobile;

public interface IMobileWeblabTreatmentAndTriggerResult {
    String getTreatment();
}
