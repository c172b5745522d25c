/*
 * Holds the application, a DebugModule built from it, and an initialized flag. bundleUrl is static
 * and volatile, so all instances and threads see one shared value.
 */
package com.amazon.atozm.roadie;

import com.amazon.atozm.MainApplication;
import com.amazon.atozm.debug.DebugModule;

public final class RoadieBundleSource {
    public final MainApplication application;
    public final DebugModule debugModule;

    public static volatile String bundleUrl = null;

    public boolean initialized = false;

    public RoadieBundleSource(final MainApplication application) {
        this.application = application;
        this.debugModule = new DebugModule(application);
    }

}
