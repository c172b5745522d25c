/*
 * A Promise that only records how it was settled, so a test can read value, or code and message,
 * after a module call. settled is true once any resolve or reject has run.
 */
package com.amazon.atozm;

import com.facebook.react.bridge.Promise;

/** Records how a module settled its promise. */
public class TestPromise implements Promise {
    public Object value;
    public String code;
    public String message;
    public boolean settled;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    @Override
    public void reject(String code, String message) {
        // Every reject overload funnels into the three-argument form, so code, message and settled
        // are set the same way each time. The throwable itself is not kept.
        reject(code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        this.code = code;
        this.message = message;
        settled = true;
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        // A throwable given without a code is recorded under the code ERROR, with its message.
        reject("ERROR", throwable.getMessage(), throwable);
    }
}
