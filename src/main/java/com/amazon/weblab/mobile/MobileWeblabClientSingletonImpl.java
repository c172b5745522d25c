/*
 * Holds one process-wide IMobileWeblabClient that can be set only once; later calls to set it, and
 * reads made before it is set, are reported through ErrorReporter.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.util.ArgumentErrors;
import com.amazon.weblab.util.ErrorReporter;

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
      ArgumentErrors.reportInvalidArgument("client can't be null");
      return;
    }
    if (sClient == null) {
      sClient = client;
    } else {
      ErrorReporter.error("An instance has already been set");
    }
  }
}
