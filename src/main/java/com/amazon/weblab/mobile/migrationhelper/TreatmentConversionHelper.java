/*
 * Converts between treatment names and numbers: C is 0 and Tn is n; anything else is -1.
 */
package com.amazon.weblab.mobile.migrationhelper;

public final class TreatmentConversionHelper {
    private TreatmentConversionHelper() {
    }

    public static int numericTreatment(String treatment) {
        if ("C".equals(treatment)) {
            return 0;
        }
        if (treatment != null && treatment.matches("T[1-9][0-9]{0,8}")) {
            return Integer.parseInt(treatment.substring(1));
        }
        return -1;
    }

    public static String stringTreatment(int treatment) {
        return treatment == 0 ? "C" : "T" + treatment;
    }
}
