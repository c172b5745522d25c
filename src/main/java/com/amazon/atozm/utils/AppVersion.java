/*
 * Reads the installed package's version name and code from PackageManager into an immutable pair.
 * fromInstalledPackage is the only path that queries the system, and it may return null.
 */
package com.amazon.atozm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Read only representation of this App's current version
 */
public final class AppVersion {
    public final String versionName;
    public final long versionCode;

    public AppVersion(final String versionName, final long versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    /**
     * Returns null after reporting the error when the package lookup fails. A missing version name
     * throws IllegalStateException instead, which is not caught here and reaches the caller.
     */
    public static AppVersion fromInstalledPackage(final Context context) {
        final String packageName = context.getPackageName();
        try {
            final PackageInfo installedPackageInfo =
                    context.getPackageManager().getPackageInfo(packageName, 0);
            if (installedPackageInfo.versionName == null) {
                throw new IllegalStateException(
                        "Installed package has no version name: " + packageName);
            }

            final long versionCode;
            // From Android P the long version code is read, which includes any major version bits;
            // older releases only have the int field, widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = installedPackageInfo.getLongVersionCode();
            } else {
                versionCode = installedPackageInfo.versionCode;
            }

            return new AppVersion(installedPackageInfo.versionName, versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
            ErrorReporter.report("Installed package metadata not found: " + packageName, e);
        }

        return null;
    }
}
