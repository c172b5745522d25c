/*
 * Runs side-by-side checks of two weblab clients, one held as IMobileWeblabClient and one as
 * WeblabClientV2, and reports timing and agreement metrics through the second client's internal
 * metrics client. The constructor adds the same eight weblab names to both clients. The check
 * methods then time lookups and trigger recording on each client and compare the treatments the
 * two return for a shared weblab. All metric sending goes through the add* helpers, which drop the
 * metric when getInternalClient returns null. invokeCanaryTest and compareClientsForWeblab push
 * their work onto a shared five-thread pool, so those checks run off the calling thread and may
 * overlap.
 */
package com.amazon.weblab.mobile.migrationhelper;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.weblab.WeblabClientBehavior;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.WeblabClientV2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExperimentHelper {

    /**
     * Log tag, exposed through getTag so the anonymous Runnables below can log with it.
     */
    private static final String TAG = ExperimentHelper.class.getSimpleName();
    public static final String SESSION_APPSTART_WEBLAB = "WEBLAB_ANDROID_CLIENT_APP_START_SESSION_WEBLAB_1298452";
    public static final String CUSTOMER_APPSTART_WEBLAB = "WEBLAB_ANDROID_CLIENT_APP_START_CUSTOMER_WEBLAB_1298454";

    /**
     * Both clients are set once in the constructor and read by the checks and by the static
     * getV1Client/getV2Client accessors; only mV2Client supplies the internal metrics client.
     */
    private final IMobileWeblabClient mV1Client;
    private final WeblabClientV2 mV2Client;

    private static final String SESSION_WEBLAB_NAME_V1 = "WEBLABNEWCLIENTTESTSESSIONV1_991069";
    private static final String SESSION_WEBLAB_NAME_V2 = "WEBLABNEWCLIENTTESTSESSIONV2_991070";
    /**
     * Latency metric keys whose values are nanosecond durations; each check sends two samples per
     * RECORDTRIGGER key, one for its own weblab and one for the comparison weblab.
     */
    private static final String V1_GETTREATMENT_LATENCY_KEY = "GetTreatmentSnapshotV1Time_ns";
    private static final String V2_GETTREATMENT_LATENCY_KEY = "GetTreatmentSnapshotV2Time_ns";
    private static final String V1_RECORDTRIGGER_LATENCY_KEY = "RecordTriggerV1Time_ns";
    private static final String V2_RECORDTRIGGER_LATENCY_KEY = "RecordTriggerV2Time_ns";

    /**
     * Weblabs looked up by the same name in both clients so their treatments for one weblab can be
     * compared.
     */
    private static final String SESSION_WEBLAB_FOR_COMPARING_TREATMENT = "TEST_NEW_CLIENT_SESSION_BASED_1006524";
    private static final String CUSTOMER_WEBLAB_FOR_COMPARING_TREATMENT = "TEST_NEW_CLIENT_CUSTOMER_BASED_1011815";

    /**
     * Count metric keys: 0 is sent for a match and 1 for a mismatch, so the sum of the samples
     * equals the number of mismatches.
     */
    private static final String SESSION_WEBLAB_MATCH_KEY = "TreatmentMatchedSessionRandomized";
    private static final String CUSTOMER_WEBLAB_MATCH_KEY = "TreatmentMatchedCustomerRandomized";
    private static final String COMPARE_ALL_WEBLAB_MATCH_KEY = "TreatmentMatchedForAllWeblab";

    private static final String CUSTOMER_WEBLAB_NAME_V1 = "WEBLAB_NEW_CLIENT_TEST_CUSTOMER_V1_991079";
    private static final String CUSTOMER_WEBLAB_NAME_V2 = "WEBLAB_NEW_CLIENT_TEST_CUSTOMER_V2_991085";
    /**
     * Keys used only by compareClientsForWeblab, which times lookups with System.nanoTime instead
     * of SystemClock.elapsedRealtimeNanos.
     */
    private static final String V1_GETTREATMENT_LATENCY_ALL_WEBLAB_KEY = "GetTreatmentSnapshotV1TimeAllWeblab_ns";
    private static final String V2_GETTREATMENT_LATENCY_ALL_WEBLAB_KEY = "GetTreatmentSnapshotV2TimeAllWeblab_ns";

    /**
     * Fixed pool of five threads created in the constructor and shared by every asynchronous check
     * this instance schedules.
     */
    private final ExecutorService mExecutorService;

    public ExperimentHelper(IMobileWeblabClient v1, WeblabClientV2 v2){
        mV1Client = v1;
        mV2Client = v2;
        // Adds every weblab name this class looks up, each with the same second argument "C", to
        // both clients before any check can run, so the two clients receive identical addWeblab
        // calls in the same order.
        mV1Client.addWeblab(SESSION_WEBLAB_NAME_V1, "C");
        mV1Client.addWeblab(SESSION_WEBLAB_NAME_V2, "C");
        mV1Client.addWeblab(SESSION_APPSTART_WEBLAB, "C");
        mV1Client.addWeblab(SESSION_WEBLAB_FOR_COMPARING_TREATMENT, "C");
        mV1Client.addWeblab(CUSTOMER_WEBLAB_NAME_V1, "C");
        mV1Client.addWeblab(CUSTOMER_WEBLAB_NAME_V2, "C");
        mV1Client.addWeblab(CUSTOMER_APPSTART_WEBLAB, "C");
        mV1Client.addWeblab(CUSTOMER_WEBLAB_FOR_COMPARING_TREATMENT, "C");

        mV2Client.addWeblab(SESSION_WEBLAB_NAME_V1, "C");
        mV2Client.addWeblab(SESSION_WEBLAB_NAME_V2, "C");
        mV2Client.addWeblab(SESSION_APPSTART_WEBLAB, "C");
        mV2Client.addWeblab(SESSION_WEBLAB_FOR_COMPARING_TREATMENT, "C");
        mV2Client.addWeblab(CUSTOMER_WEBLAB_NAME_V1, "C");
        mV2Client.addWeblab(CUSTOMER_WEBLAB_NAME_V2, "C");
        mV2Client.addWeblab(CUSTOMER_APPSTART_WEBLAB, "C");
        mV2Client.addWeblab(CUSTOMER_WEBLAB_FOR_COMPARING_TREATMENT, "C");

        mExecutorService = Executors.newFixedThreadPool(5);
    }


    /**
     * This method will add thread/function durations to the metrics for further aggregation.
     * @param clientScope Scope for the metric
     * @param durationInNs Duration which needs to be tracked.
     */
    public void addLatencyMetrics(String clientScope, Long durationInNs) {
        // Sends the duration as a time metric under clientScope; if the V2 client has no internal
        // client, nothing is sent and no error is raised.
        WeblabClientBehavior internalMetricsClient = mV2Client.getInternalClient();
        if (internalMetricsClient != null) {
            internalMetricsClient.sendTimeMetric(clientScope, durationInNs);
        }
    }

    public void addMatchedForAllWeblabs(){
        WeblabClientBehavior internalMetricsClient = mV2Client.getInternalClient();
        if (internalMetricsClient != null){
            // A match across all weblabs is recorded as a count of 0 under the shared all-weblab
            // key.
            internalMetricsClient.sendCountMetric(COMPARE_ALL_WEBLAB_MATCH_KEY, 0L);
        }
    }
    public void addMismatchedForAllWeblabs(String weblabName, String v1Treatment, String v2Treatment){
        WeblabClientBehavior internalMetricsClient = mV2Client.getInternalClient();
        if (internalMetricsClient != null){
            // Sends count 1 plus an error metric whose detail joins the three values with hyphens;
            // for example, weblab X with treatments T1 and C gives "X-T1-C".
            internalMetricsClient.sendCountMetric(COMPARE_ALL_WEBLAB_MATCH_KEY, 1L);
            internalMetricsClient.sendErrorMetric(COMPARE_ALL_WEBLAB_MATCH_KEY, 1L, weblabName+"-"+v1Treatment+"-"+v2Treatment);
        }
    }
    public void addMatchedMetrics(String clientScope){
        WeblabClientBehavior internalMetricsClient = mV2Client.getInternalClient();
        if (internalMetricsClient != null){
            // A per-scope match is a count of 0 under clientScope, which the check methods set to
            // the session or customer match key.
            internalMetricsClient.sendCountMetric(clientScope, 0L);
        }
    }
    public void addMisMatchedMetrics(String clientScope,String v1Treatment,String v2Treatment){
        WeblabClientBehavior internalMetricsClient = mV2Client.getInternalClient();
        if (internalMetricsClient != null){
            internalMetricsClient.sendCountMetric(clientScope, 1L);
            // The error detail is "v1-v2", so V1 "T1" against V2 "C" yields "T1-C" alongside a
            // count of 1.
            internalMetricsClient.sendErrorMetric(clientScope, 1L, v1Treatment+"-"+v2Treatment);
        }
    }

    /**
     * This function checks the distribution of weblabs from V1 and V2 so that we know both generate the same results.
     */
    public void checkCustomerBasedWeblab(){

        // Each step is bracketed by elapsedRealtimeNanos readings and its difference is sent at
        // once, so the time spent sending the metric falls outside every measured interval.
        long t1 = SystemClock.elapsedRealtimeNanos();
        // V1 is asked for CUSTOMER_WEBLAB_NAME_V1 and V2 for CUSTOMER_WEBLAB_NAME_V2, so these two
        // timings cover different weblab names.
        IMobileWeblab weblabCustomerV1 = mV1Client.getWeblab(CUSTOMER_WEBLAB_NAME_V1);
        long t2 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V1_GETTREATMENT_LATENCY_KEY, t2-t1);

        long t3 = SystemClock.elapsedRealtimeNanos();
        IMobileWeblab weblabCustomerV2 = mV2Client.getWeblab(CUSTOMER_WEBLAB_NAME_V2);
        long t4 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V2_GETTREATMENT_LATENCY_KEY, t4 - t3);

        long t5 = SystemClock.elapsedRealtimeNanos();
        // The returned objects are discarded; only the time taken by getTreatmentAndRecordTrigger
        // is kept.
        weblabCustomerV1.getTreatmentAndRecordTrigger();
        long t6 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V1_RECORDTRIGGER_LATENCY_KEY, t6-t5);

        long t7 = SystemClock.elapsedRealtimeNanos();
        weblabCustomerV2.getTreatmentAndRecordTrigger();
        long t8 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V2_RECORDTRIGGER_LATENCY_KEY, t8-t7);

        //Get treatments from both the clients for the comparison weblab
        IMobileWeblab weblabCustomerCompareV1 = mV1Client.getWeblab(CUSTOMER_WEBLAB_FOR_COMPARING_TREATMENT);
        // The timer starts after getWeblab, so this sample measures only
        // getTreatmentAndRecordTrigger plus getTreatment, and it goes under the same key as the
        // earlier trigger sample.
        long t9 = SystemClock.elapsedRealtimeNanos();
        String weblabCustomerTreatmentV1 = weblabCustomerCompareV1.getTreatmentAndRecordTrigger().getTreatment();
        long t10= SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V1_RECORDTRIGGER_LATENCY_KEY, t10-t9);

        IMobileWeblab weblabCustomerCompareV2 = mV2Client.getWeblab(CUSTOMER_WEBLAB_FOR_COMPARING_TREATMENT);
        long t11 = SystemClock.elapsedRealtimeNanos();
        String weblabCustomerTreatmentV2 = weblabCustomerCompareV2.getTreatmentAndRecordTrigger().getTreatment();
        long t12 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V2_RECORDTRIGGER_LATENCY_KEY, t12-t11);

        // The comparison ignores case, so "T1" and "t1" count as a match. A null V1 treatment
        // would throw here, while a null V2 treatment alone counts as a mismatch.
        if (weblabCustomerTreatmentV1.equalsIgnoreCase(weblabCustomerTreatmentV2)) {
            addMatchedMetrics(CUSTOMER_WEBLAB_MATCH_KEY);
        }else{
            addMisMatchedMetrics(CUSTOMER_WEBLAB_MATCH_KEY,weblabCustomerTreatmentV1,weblabCustomerTreatmentV2);
        }
    }

    /**
     * This function checks the distribution of weblabs from V1 and V2 so that we know both generate the same results.
     */
    public void checkSessionBasedWeblab(){

        // Same sequence as checkCustomerBasedWeblab, but with the session weblab names and the
        // session match key.
        long t1 = SystemClock.elapsedRealtimeNanos();
        IMobileWeblab weblabSsesionV1 = mV1Client.getWeblab(SESSION_WEBLAB_NAME_V1);
        long t2 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V1_GETTREATMENT_LATENCY_KEY, t2 - t1);

        long t3 = SystemClock.elapsedRealtimeNanos();
        IMobileWeblab weblabSessionV2 = mV2Client.getWeblab(SESSION_WEBLAB_NAME_V2);
        long t4 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V2_GETTREATMENT_LATENCY_KEY, t4 - t3);

        long t5 = SystemClock.elapsedRealtimeNanos();
        weblabSsesionV1.getTreatmentAndRecordTrigger();
        long t6 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V1_RECORDTRIGGER_LATENCY_KEY, t6-t5);

        long t7 = SystemClock.elapsedRealtimeNanos();
        weblabSessionV2.getTreatmentAndRecordTrigger();
        long t8 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V2_RECORDTRIGGER_LATENCY_KEY, t8-t7);

        //Get treatments from both the clients for the comparison weblab
        IMobileWeblab weblabSessionCompareV1 = mV1Client.getWeblab(SESSION_WEBLAB_FOR_COMPARING_TREATMENT);
        long t9 = SystemClock.elapsedRealtimeNanos();
        String weblabCustomerTreatmentV1 = weblabSessionCompareV1.getTreatmentAndRecordTrigger().getTreatment();
        long t10 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V1_RECORDTRIGGER_LATENCY_KEY, t10-t9);

        IMobileWeblab weblabCustomerCompareV2 = mV2Client.getWeblab(SESSION_WEBLAB_FOR_COMPARING_TREATMENT);
        long t11 = SystemClock.elapsedRealtimeNanos();
        String weblabCustomerTreatmentV2 = weblabCustomerCompareV2.getTreatmentAndRecordTrigger().getTreatment();
        long t12 = SystemClock.elapsedRealtimeNanos();
        addLatencyMetrics(V2_RECORDTRIGGER_LATENCY_KEY, t12 - t11);

        if (weblabCustomerTreatmentV1.equalsIgnoreCase(weblabCustomerTreatmentV2)) {
            // The result feeds the session match key, kept separate from the customer-randomized
            // counts.
            addMatchedMetrics(SESSION_WEBLAB_MATCH_KEY);
        }else{
            addMisMatchedMetrics(SESSION_WEBLAB_MATCH_KEY,weblabCustomerTreatmentV1,weblabCustomerTreatmentV2);
        }
    }

    /**
     * This method measures the latency of looking up a weblab in both the clients.
     */
    public void compareClientsForWeblab(final IMobileWeblab weblab, final String weblabName, final IMobileWeblabClient v1client) {
        // Runs on the pool. Both lookups use weblabName on this helper's own clients, reached
        // through the static accessors, while weblab appears only in the log message.
        mExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try{
                    long t1 = System.nanoTime();
                    getV1Client(ExperimentHelper.this).getWeblab(weblabName);
                    long t2 = System.nanoTime();
                    addLatencyMetrics(ExperimentHelper.V1_GETTREATMENT_LATENCY_ALL_WEBLAB_KEY, t2-t1);

                    long t3 = System.nanoTime();
                    getV2Client(ExperimentHelper.this).getWeblab(weblabName);
                    long t4 = System.nanoTime();
                    addLatencyMetrics(ExperimentHelper.V2_GETTREATMENT_LATENCY_ALL_WEBLAB_KEY, t4-t3);
                }catch(Exception e){
                    Log.e(getTag(),"Exception during compare clients for weblab " + weblab + ", e=" + e);
                }
            }
        });

    }

    /**
     * This method will take sample weblab and compare the results.
     */
    public void invokeCanaryTest() {
        // Both checks run in one task, session first; an exception in the session check skips the
        // customer check, and the error is only logged.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    checkSessionBasedWeblab();
                    checkCustomerBasedWeblab();
                }catch(Exception e){
                    Log.e(getTag(), "Exception during canary test, e="+e);
                }
            }
        });
    }

    /**
     * Static accessors that the anonymous Runnable uses to reach the private clients of the given
     * helper.
     */
    public static IMobileWeblabClient getV1Client(ExperimentHelper experimentHelper){
        return experimentHelper.mV1Client;
    }
    public static WeblabClientV2 getV2Client(ExperimentHelper experimentHelper){
        return experimentHelper.mV2Client;
    }

    public static String getTag(){ return TAG;}
}
