/*
 * Holds only a shared logger tagged WebDataClearer, created when the class loads.
 */
package com.amazon.atozm.auth;

import com.amazon.atozm.logging.Logger;

abstract class WebDataClearer {

  public static final Logger logger = new Logger("WebDataClearer");
}
