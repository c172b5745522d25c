/*
 * Stand-in for React Native's ReactModuleInfo: what the host knows of a module before building it.
 */
package com.facebook.react.module.model;

public final class ReactModuleInfo {
    public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
                           boolean needsEagerInit, boolean isCxxModule, boolean isTurboModule) {
    }
}
