/*
 * Keeps the given React application context, stored as a plain Context, in a final field.
 */
package com.amazon.atozm.auth;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

class WebDataClearerContext {
    public final Context context;

    public WebDataClearerContext(ReactApplicationContext context) {
        this.context = context;
    }
}
