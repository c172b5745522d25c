/*
 * Builds and holds the process-wide weblab client, registering every ESSMFeature except the
 * test-only one with its default treatment. getInstance creates the client once, with a private
 * storage directory and update-at-init enabled. The two feature helpers read a treatment by enum
 * name, which records a trigger on the client.
 */
package com.amazon.atozm.weblab;

import android.content.Context;
import android.os.Build;

import com.amazon.atozm.utils.AppVersion;
import com.amazon.atozm.utils.DeviceInformationProvider;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

import java.io.File;

/*
* Singleton holder for the mobile weblab client.
* */
public class WeblabWrapper {
    public final IMobileWeblabClient client;
    /**
     * Public and static; stays null until getInstance first runs.
     */
    public static WeblabWrapper instance;

    public WeblabWrapper(IMobileWeblabClient client) {
        this.client = client;
    }

    /**
     * Synchronized lazy creation, so the client is built once; the context from the first call is
     * the one used.
     */
    public static synchronized WeblabWrapper getInstance(Context context) {
        if (instance == null) {
            MobileWeblabClientAttributes attributes = createClientAttributes(context);

            // the storage location is a directory that is private to the application
            File mWeblabDirectory = context.getDir("weblab", Context.MODE_PRIVATE);
            MobileWeblabRuntimeConfiguration runtimeConfiguration = new MobileWeblabRuntimeConfiguration(mWeblabDirectory.getAbsolutePath());
            // The client uses the production endpoint, keeps stored data at start-up and fetches
            // updated assignments when it initializes.
            runtimeConfiguration.setEndpoint(MobileWeblabServiceEndpoint.PROD);
            runtimeConfiguration.setCleanUpAtInitEnabled(false);
            runtimeConfiguration.setUpdateAtInitEnabled(true);

            // The session ID comes from DeviceInformationProvider, along with a fixed string and a
            // null argument.
            instance = new WeblabWrapper(MobileWeblabClientFactory.createMobileWeblabClient(
                    attributes, runtimeConfiguration,
                    DeviceInformationProvider.getInstance(context).getWeblabSessionId(),
                    "ATVPDKIKX0DER", null, context));
        }
        return instance;
    }

    public static MobileWeblabClientAttributes createClientAttributes(Context context) {
        String appName = "com.amazon.atozm";
        String appPackageName = "com.amazon.atozm";
        String appVersion = AppVersion.fromInstalledPackage(context).versionName;
        MobileWeblabOS weblabOS = MobileWeblabOS.ANDROID;
        // API level as text, for example "34".
        String osVersion = Integer.toString(Build.VERSION.SDK_INT);
        MobileWeblabClientAttributes attributes = new MobileWeblabClientAttributes(appName, appPackageName, appVersion, weblabOS, osVersion);

        // add weblabs here, skipping the test-only feature
        for (ESSMFeature feature : ESSMFeature.values()) {
            if (!ESSMFeature.DO_NOT_USE_ONLY_FOR_TESTS.equals(feature)) {
                // Registers, for example, ("AZA_FOR_EVERYONE_LAUNCH_1287402", "T1").
                attributes.addWeblab(feature.name(), feature.treatment.name());
            }
        }
        return attributes;
    }

    public final String getTreatment(ESSMFeature feature) {
        // Returns "C", "T1" or "T2" as given by the client.
        return client.getWeblab(feature.name()).getTreatmentAndRecordTrigger().getTreatment();
    }

    public final boolean isEnabled(ESSMFeature feature) {
        // Exact match with "T1", so C and T2 both give false.
        return client.getWeblab(feature.name()).getTreatmentAndRecordTrigger().getTreatment().equals(ESSMTreatment.T1.name());
    }
}
