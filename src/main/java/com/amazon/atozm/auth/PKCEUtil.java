/*
 * Decides whether a given client id belongs to the login configuration chosen by the identity
 * preference stored in shared preferences. The stored name becomes an IdentityPreference, and its
 * ordinal picks a configuration name. AuthConfigReader supplies that configuration's client id,
 * which is compared with the argument for an exact string match.
 */
package com.amazon.atozm.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.atozm.exceptions.InvalidJsonConfiguration;
import com.amazon.atozm.logging.Logger;
import com.amazon.atozm.login.IdentityPreference;
import com.amazon.atozm.login.IdentityPreferenceStore;

/** Checks whether a clientId matches the PKCE client configured for the stored identity
 * preference. */
public abstract class PKCEUtil {
    public static boolean matchesClientId(Context context, String clientId) {
        new IdentityPreferenceStore();
        try {
            // This default is used when nothing is stored or the ordinal has no case, which
            // includes ordinals 0 and 1.
            String clientIdName = "hourlyAssociateLogin";
            SharedPreferences preferences = context.getSharedPreferences(
                    "com.amazon.atozm.login.IdentityPreference", 0);
            IdentityPreference preference = null;
            String storedPreference =
                    preferences.getString("com.amazon.atozm.login.IdentityPreferenceKey", null);
            if (storedPreference != null) {
                // valueOf needs the exact constant name. Any other stored string throws
                // IllegalArgumentException, which this method does not catch.
                preference = IdentityPreference.valueOf(storedPreference);
            }
            // Map the stored identity preference to its auth configuration name
            if (preference != null) {
                // Constants are mapped in pairs by ordinal, so reordering the enum changes which
                // configuration is used. For example, ordinal 7 selects preboarder.
                switch (preference.ordinal()) {
                    case 2:
                    case 3:
                        clientIdName = "lastMileLogin";
                        break;
                    case 4:
                    case 5:
                        clientIdName = "alumni";
                        break;
                    case 6:
                    case 7:
                        clientIdName = "preboarder";
                        break;
                    case 8:
                    case 9:
                        clientIdName = "corp";
                        break;
                    case 10:
                    case 11:
                        clientIdName = "jobseeker";
                        break;
                    default:
                        break;
                }
            }
            // equals is case-sensitive, and a null clientId argument gives false.
            return AuthConfigReader.readConfig(clientIdName, context.getResources())
                    .getClientId().equals(clientId);
        } catch (InvalidJsonConfiguration exception) {
            new Logger("PKCEModule")
                    .error("Failed to read configuration for PKCE clientId name", exception);
            // A configuration that cannot be read counts as no match.
            return false;
        }
    }
}
