/*
 * Exposes hot-updater launch state and manifest configuration to JavaScript as module constants.
 * getConstants reads the current launch source and both manifest values, then constants packs them
 * into a map.
 */
package com.amazon.atozm.hotupdater;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import com.facebook.react.module.annotations.ReactModule;

/**
 * Native read of the hot-updater launch state and configuration for JS.
 */
@ReactModule(name = HotUpdaterModule.NAME)
public final class HotUpdaterModule extends ReactContextBaseJavaModule
{
    public static final String NAME = "HotUpdaterModule";

    /**
     * Builds the constants handed to JS.
     */
    public static Map<String, Object> constants(final boolean hotUpdaterEnabledForLaunch,
                                                final String baseUrl,
                                                final String rtChannel)
    {
        // HashMap accepts null values, so a missing base URL or channel is stored as a null entry.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("hotUpdaterEnabledForLaunch", hotUpdaterEnabledForLaunch);
        constants.put("baseUrl", baseUrl);
        constants.put("channel", rtChannel);
        return constants;
    }

    public HotUpdaterModule(final ReactApplicationContext reactContext)
    {
        super(reactContext);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Map<String, Object> getConstants()
    {
        final ReactApplicationContext reactContext = this.getReactApplicationContext();

        // Only HOT_UPDATER gives true; MAINLINE and PACKAGED both give false. The manifest values
        // are read again on every call.
        return HotUpdaterModule.constants(
                HotUpdaterGate.launchSource == HotUpdaterGate.LaunchSource.HOT_UPDATER,
                HotUpdaterConfig.getBaseUrl(reactContext),
                HotUpdaterConfig.getRuntimeVersionTag(reactContext));
    }
}
