/*
 * React Native module that answers work-profile and demo-mode questions through promises.
 * hasWorkProfile resolves the cloud DPC detection intent and checks whether any resolved activity
 * is a cross-profile forwarder. isInsideWorkProfile asks DevicePolicyManager whether that package
 * owns the current profile. Both read a static context set by the constructor, so a module must be
 * constructed before either runs.
 */
package com.amazon.atozm.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = ApplicationStateModule.TAG)
public class ApplicationStateModule extends ReactContextBaseJavaModule {
    static final String TAG = "ApplicationStateModule";

    /**
     * Static, so each new module overwrites it and every instance then uses the most recently
     * supplied context.
     */
    private static ReactApplicationContext reactContext;

    public ApplicationStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        ApplicationStateModule.reactContext = reactContext;
    }

    /**
     * Used as the method reference for the pre-R check; it compares the resolved activity's class
     * name with the platform forwarding activity.
     */
    public static boolean isWorkProfileActivity(ResolveInfo resolveInfo) {
        return matchesWorkProfileActivity(resolveInfo);
    }

    private static boolean matchesWorkProfileActivity(ResolveInfo resolveInfo) {
        return "com.android.internal.app.ForwardIntentToManagedProfile"
                .equals(resolveInfo.activityInfo.name);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return TAG;
    }

    @ReactMethod
    public void hasWorkProfile(Promise promise) {
        try {
            Intent intent = new Intent("com.google.android.apps.work.clouddpc.ACTION_DETECT_WORK_PROFILE");
            List<ResolveInfo> activities = reactContext
                    .getPackageManager()
                    .queryIntentActivities(intent, 0);

            // When nothing handles the intent, callers receive WORK_PROFILE_CHECK_ERROR rather
            // than a false answer.
            if (activities == null || activities.isEmpty()) {
                promise.reject("WORK_PROFILE_CHECK_ERROR", "Intent activities are null");
                return;
            }

            boolean hasWorkProfile;
            // From Android R the platform flags forwarder activities directly; earlier releases
            // fall back to matching the class name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                hasWorkProfile = activities.stream()
                        .anyMatch(ResolveInfo::isCrossProfileIntentForwarderActivity);
            } else {
                hasWorkProfile = activities.stream()
                        .anyMatch(ApplicationStateModule::isWorkProfileActivity);
            }

            promise.resolve(hasWorkProfile);
        } catch (Exception e) {
            promise.reject("WORK_PROFILE_CHECK_ERROR",
                    "Failed to check if work profile exists: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void isDemoModeEnabled(Promise promise) {
        // Only makes sure the singleton exists; the promise always resolves false.
        DemoModeManager.getInstance();
        promise.resolve(false);
    }

    @ReactMethod
    public void isInsideWorkProfile(Promise promise) {
        try {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) reactContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager == null) {
                promise.reject("IS_WORK_PROFILE_ERROR", "DevicePolicyManager is null");
                return;
            }
            // Resolves true only when the named package is the profile owner of the profile this
            // app runs in.
            promise.resolve(devicePolicyManager.isProfileOwnerApp("com.google.android.apps.work.clouddpc"));
        } catch (Exception e) {
            promise.reject("IS_WORK_PROFILE_ERROR",
                    "Failed to check work profile status: " + e.getMessage(), e);
        }
    }
}
