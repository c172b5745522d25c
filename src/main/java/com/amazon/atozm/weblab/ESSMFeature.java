/*
 * Fixed list of named weblab features, each paired with the default treatment sent to the weblab
 * client when it is built. WeblabWrapper registers every constant except the test-only one, using
 * name() as the weblab ID. WeblabModule looks names up in featuresByName to choose between the
 * enum path and dynamically registered weblabs.
 */
package com.amazon.atozm.weblab;

import java.util.EnumSet;
import java.util.HashMap;

public enum ESSMFeature {

    /**
     * Constants with default C; name() is the exact ID sent to the client, so renaming a constant
     * changes which weblab it reads.
     */
    ATOZ_MOBILE_ANDROID_PREBOARD_LOGIN_945655(ESSMTreatment.C),
    ATOZ_MOBILE_FETCH_ANDROID_SHAKE_CONFIG_1188239(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1244322(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1325263(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1325266(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1325267(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1325268(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1351171(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1383879(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_LOGIN_CARD_1415189(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1383883(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_JOINER_1325258(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_LEARN_1308554(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_LEARN_HUB_PLANNED_MAINTENANCE_1493280(ESSMTreatment.C),

    /**
     * Default T1 here, so these read as enabled until the client has fetched an assignment.
     */
    AZA_FOR_EVERYONE_LAUNCH_1287402(ESSMTreatment.T1),
    ATOZ_MOBILE_AZE_1297209(ESSMTreatment.T1),
    ATOZ_MOBILE_AEA_ALLOWLIST_LOAD_1201963(ESSMTreatment.C),
    ATOZ_MOBILE_HEADER_SAFE_AREA_FIX_1303038(ESSMTreatment.C),
    ATOZ_MOBILE_CONCERT_POPSTAR_FEATURE_ONLY_STARTUP_1336320(ESSMTreatment.C),
    ATOZ_MOBILE_ANDROID_CONCERT_TIMEOUT_1474165(ESSMTreatment.C),
    ATOZ_MOBILE_ANDROID_DEEPLINK_SINGLE_TOP_1305454(ESSMTreatment.C),
    ATOZ_MOBILE_HEADER_SAFE_AREA_ANDROID_FIX_1324711(ESSMTreatment.T1),
    ATOZ_MOBILE_AZE_AI_CONSENT_1352699(ESSMTreatment.C),
    ATOZMOBILEAUTH_ACTIVE_ASSOCIATE_FLOW_ANDROID_1353429(ESSMTreatment.C),
    ATOZ_MOBILE_ASSOCIATE_AUTH_ENDPOINT_ANDROID_1361395(ESSMTreatment.C),
    ATOZ_MOBILE_CORP_PASSKEY_AUTH_ANDROID_1368627(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1431816(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1431833(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1431821(ESSMTreatment.C),
    ATOZ_MOBILE_AZE_1431822(ESSMTreatment.C),
    ATOZ_MOBILE_UNHANDLED_PROMISE_FIX_1436824(ESSMTreatment.C),
    ATOZ_MOBILE_AUTH_BROWSER_CHROME_PREFERENCE_ANDROID_1445900(ESSMTreatment.C),
    AZE_MOBILE_ANDROID_PLACEHOLDER_1_1461876(ESSMTreatment.C),
    AZE_MOBILE_ANDROID_PLACEHOLDER_2_1461877(ESSMTreatment.C),
    ATOZ_MOBILE_IO_OFFER_ANDROID_1455540(ESSMTreatment.C),
    ATOZ_MOBILE_IO_OFFER_PROFILE_INGRESS_ANDROID_1484009(ESSMTreatment.C),
    ATOZ_MOBILE_PECCY_JOBSEEKER_ANDROID_1493585(ESSMTreatment.C),
    ATOZ_MOBILE_APP_ATTESTATION_ANDROID_1431275(ESSMTreatment.C),
    ATOZ_MOBILE_API_ATTESTATION_ANDROID_1505380(ESSMTreatment.C),
    ATOZ_MOBILE_AUTH_NEW_ALUMNI_EXPERIENCE_ANDROID_1475512(ESSMTreatment.C),
    ATOZ_MOBILE_ANDROID_AZP_DA_1482156(ESSMTreatment.C),
    ATOZ_MOBILE_ANDROID_AZP_AUTH_PROVIDER_1508181(ESSMTreatment.C),
    ATOZ_MOBILE_AUTH_ASSOC_RELOGIN_SKIP_SELECTOR_ANDROID_1480149(ESSMTreatment.C),
    ATOZ_MOBILE_ANDROID_ENHANCED_ATOZWORKFORCE_LOGOUT_1489836(ESSMTreatment.C),
    ATOZ_MOBILE_STEP_UP_AUTHENTICATOR_REMOVAL_1486308(ESSMTreatment.C),
    ATOZ_MOBILE_LITMUS_REMOVAL_1486402(ESSMTreatment.C),
    ATOZ_MOBILE_ABSORB_MORE_TENANT_1498906(ESSMTreatment.C),
    ATOZ_MOBILE_ANDROID_LOGOUT_CLEANUP_1507750(ESSMTreatment.C),

    /**
     * Every name matches WeblabModule's ID pattern of uppercase letters, digits and underscores,
     * at most 100 characters.
     */
    A_TO_Z_MOBILE_HOT_UPDATER_1492638(ESSMTreatment.C),

    // used only for tests, do not use in production
    DO_NOT_USE_ONLY_FOR_TESTS(ESSMTreatment.T1),
    /**
     * The semicolon ends the constants so fields and the constructor can follow.
     */
    ;

    /**
     * Default treatment passed as treatment.name(), for example "C" or "T1", when the client
     * attributes are built.
     */
    public final ESSMTreatment treatment;

    ESSMFeature(ESSMTreatment treatment) {
        this.treatment = treatment;
    }

    /**
     * Exact-name lookup; a lowercase or unknown string returns null, which WeblabModule treats as
     * a dynamic weblab.
     */
    public static final HashMap<String, ESSMFeature> featuresByName = new HashMap<>();

    static {
        // Runs after all constants exist, because an enum's static initializer follows its
        // constants, so allOf sees the full set, test constant included.
        for (ESSMFeature feature : EnumSet.allOf(ESSMFeature.class)) {
            featuresByName.put(feature.name(), feature);
        }
    }
}
