/*
 * Holds the data store and metrics it is given and builds a DebugModule from the context. The
 * constructor also calls WeblabWrapper.getInstance with that context and discards the result; the
 * static instance field is never assigned here.
 */
package com.amazon.atozm.review;

import android.content.Context;

import com.amazon.atozm.debug.DebugModule;
import com.amazon.atozm.metrics.Metrics;
import com.amazon.atozm.weblab.WeblabWrapper;

public class ReviewDecider {
    public static ReviewDecider instance;

    public final ReviewDeciderDataStore dataStore;
    public final Metrics metrics;
    public final DebugModule debugModule;

    public ReviewDecider(ReviewDeciderDataStore dataStore, Metrics metrics, Context context) {
        this.dataStore = dataStore;
        this.metrics = metrics;
        this.debugModule = new DebugModule(context);

        WeblabWrapper.getInstance(context);
    }
}
