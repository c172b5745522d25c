/*
 * Reads hot-updater settings from the application's manifest meta-data. getBaseUrl accepts only a
 * well-formed https URL, after trimming it and removing trailing slashes. getRuntimeVersionTag
 * turns a non-blank runtime version into an rt- channel name. Both go through readMetaData, which
 * turns any lookup failure into null, so callers see null for missing, malformed or unreadable
 * values.
 */
package com.amazon.atozm.hotupdater;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.amazon.atozm.logging.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where the hot-updater server lives, read from the {@code com.amazon.atozm.HOT_UPDATER_BASE_URL}
 * manifest meta-data, and which channel to use, read from the
 * {@code expo.modules.updates.EXPO_RUNTIME_VERSION} manifest meta-data.
 */
public abstract class HotUpdaterConfig
{
    public static final Logger log = new Logger("HotUpdaterConfig");

    /**
     * Accepts an {@code https} host with an optional port and an optional path while rejecting
     * malformed meta-data (trailing dots, userinfo, other schemes).
     */
    public static final Pattern baseUrlPattern = Pattern.compile(
            "^https://[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"
                    + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*"
                    + "(?::(\\d{1,5}))?"
                    + "(?:/[A-Za-z0-9._~\\-/]*)?$");

    /** https-only baseURL, or null when not set (or a non-https value) - the packaged-bundle fallback */
    public static String getBaseUrl(final ContextWrapper context)
    {
        final Object raw = readMetaData(context, "com.amazon.atozm.HOT_UPDATER_BASE_URL");
        if (raw instanceof String)
        {
            final String url = ((String) raw).trim().replaceAll("/+$", ""); //CASE: Symmetric handling of URLs with and without slash
            final Matcher matcher = baseUrlPattern.matcher(url);
            if (matcher.matches()
                    //CASE: Reject out-of-range ports, which the pattern's one-to-five digits admit
                    && (matcher.group(1) == null
                    || (Integer.parseInt(matcher.group(1)) >= 1
                    && Integer.parseInt(matcher.group(1)) <= 65535)))
            {
                return url;
            }
        }

        // Reached for a missing key, a non-string value or a rejected URL.
        return null;
    }

    /**
     * The bundle channel: {@code rt-<runtimeVersion>}, read from the
     * {@code expo.modules.updates.EXPO_RUNTIME_VERSION} manifest meta-data.
     * null when the meta-data is absent or blank.
     */
    public static String getRuntimeVersionTag(final ContextWrapper context)
    {
        final Object raw = readMetaData(context, "expo.modules.updates.EXPO_RUNTIME_VERSION");

        if (raw instanceof String && !((String) raw).trim().isEmpty())
        {
            // The value is trimmed for both the blank check and the result: " 1.4 " yields
            // "rt-1.4", while "   " yields null.
            return "rt-" + ((String) raw).trim();
        }

        return null;
    }

    public static Object readMetaData(final Context context, final String key)
    {
        try
        {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares none, which reads the same as a
            // missing key.
            return appInfo.metaData == null ? null : appInfo.metaData.get(key);
        }
        catch (final PackageManager.NameNotFoundException | RuntimeException e)
        {
            //CASE: Configuration must never crash launch
            log.warn("hot-updater config: " + key + " unreadable: " + e.getClass().getName());
            return null;
        }
    }
}
