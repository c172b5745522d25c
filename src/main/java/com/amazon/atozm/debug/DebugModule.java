/*
 * The app's debug facilities, for the context they are built from.
 */
package com.amazon.atozm.debug;

import android.content.Context;

public class DebugModule {
    public final Context context;

    public DebugModule(Context context) {
        this.context = context;
    }
}
