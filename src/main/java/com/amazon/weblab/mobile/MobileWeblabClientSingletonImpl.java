/*
 * Holds one process-wide IMobileWeblabClient that can be set only once; later calls to set it, and
 * reads made before it is set, are reported through ErrorReporter.
 */
package com.amazon.weblab.mobile;

import unnamed.ErrorReporter;
import unnamed.Preconditions;

public final class MobileWeblabClientSingletonImpl {
  private static IMobileWeblabClient sClient;

  /**
   * Returns null, after reporting, when called before setInstance.
   */
  public static IMobileWeblabClient getInstance() {
    if (sClient == null) {
      ErrorReporter.error("An instance has not yet been set.");
      return null;
    }

    return sClient;
  }

  public static void setInstance(final IMobileWeblabClient client) {
    if (client == null) {
      Preconditions.fail("client can't be null");
      return;
    }
    if (sClient == null) {
      sClient = client;
    } else {
      ErrorReporter.error("An instance has already been set");
    }
  }
}
