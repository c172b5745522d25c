/*
 * Exercises WeblabModule, the promise-based bridge over WeblabWrapper's client, and through it the
 * weblab client library under Robolectric. Tests either take the app's registered module from
 * AppModules or build a fresh one by clearing WeblabWrapper.instance, so the new client reads
 * whatever the app's private weblab directory holds at that moment. writeAllocationFile
 * hand-builds the flatbuffer allocation file such a client loads, and startService serves a folder
 * of these files and points the app's endpoint metadata at it. Each bridge call goes through call,
 * which requires the promise to settle before the method returns; treatmentWithin polls where the
 * assignment arrives later.
 */
package com.amazon.atozm.weblab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.amazon_weblab_external_plugin.WeblabAndroidClient;
import android.content.Context;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.TestPromise;
import com.amazon.weblab.CallBackEventSubscriber;
import com.amazon.weblab.Logger;
import com.amazon.weblab.NetworkDelegate;
import com.amazon.weblab.WeblabClient;
import com.amazon.weblab.WeblabDebugOverrideHelper;
import com.amazon.weblab.WeblabGlobalServices;
import com.amazon.weblab.allocationReader.flatbuffer.AllocationFile;
import com.amazon.weblab.allocationReader.flatbuffer.WeblabAllocation;
import com.amazon.weblab.assignment.flatbuffer.AmazonWeblabTreatmentToken;
import com.amazon.weblab.mobile.MobileWeblabClientSingletonImpl;
import com.amazon.weblab.mobile.WeblabClientV2;
import com.amazon.weblab.mobile.WeblabTreatmentFlatbufferCache;
import com.amazon.weblab.mobile.migrationhelper.WeblabDynamicConfigurationProvider;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.util.DelayedExecutorService;
import com.amazon.weblab.metrics.AmazonWeblabMetric;
import com.amazon.weblab.metrics.IWeblabMetricsWriter;
import com.amazon.weblab.metrics.MetricsWriter;
import com.amazon.weblab.metrics.Model.CountMetricSchema;
import com.amazon.weblab.overridesReader.OverridesSnapshot;
import com.amazon.weblab.overridesReader.flatbuffer.WeblabAssignmentOverride;
import com.amazon.weblab.overridesReader.flatbuffer.WeblabAssignmentOverrides;
import com.amazon.weblab.util.AmazonWeblabDomain;
import com.amazon.weblab.util.AmazonWeblabVisitorIdType;
import com.google.flatbuffers.FlatBufferBuilder;

import net.openhft.hashing.LongHashFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import weblabservice.WeblabService;

@RunWith(RobolectricTestRunner.class)
public class WeblabModuleTest {
    /**
     * Allocation conditions that compare against this value pass and those naming another
     * marketplace fail, so it matches the marketplace the client evaluates with; the trigger token
     * also carries it back.
     */
    private static final String MARKETPLACE = "ATVPDKIKX0DER";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs a bridge method against a new TestPromise and fails the test unless the method resolved
     * or rejected it before returning; callers then read value, or code and message after a
     * rejection.
     */
    private static TestPromise call(Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        assertTrue(promise.settled);
        return promise;
    }

    private static String treatment(WeblabModule module, String weblabId) {
        // The resolved treatment name, or null when the module resolves with none, as it does for
        // an unregistered, empty or null id.
        return (String) call(p -> module.getWeblabTreatment(weblabId, p)).value;
    }

    /** A new client on this test's application, over its working directory as the test left it. */
    private WeblabModule freshModule() {
        // Clearing the cached singleton makes getInstance build a new client that reads the
        // directory again; otherwise an earlier client, with its earlier state, would answer.
        WeblabWrapper.instance = null;
        return new WeblabModule(WeblabWrapper.getInstance(context));
    }

    /**
     * Writes an allocation file holding one weblab whose one condition program returns its
     * allocation when the marketplace is the given one.
     */
    private void writeAllocationFile(String alias, String marketplace, int fixedTreatment, short[] weights) throws Exception {
        // Writes into the app's private weblab directory, the one a client from freshModule reads.
        writeAllocationFile(context.getDir("weblab", Context.MODE_PRIVATE), alias, marketplace, fixedTreatment, weights);
    }

    private static void writeAllocationFile(File directory, String alias, String marketplace, int fixedTreatment, short[] weights) throws Exception {
        // The allocation record holds a randomization token, an optional weight vector and a fixed
        // treatment. With no weights the offset stays 0, so the field is left out: fixed 2 with no
        // weights gives T2, while weights {0, 100} with fixed 0 give T1.
        FlatBufferBuilder inner = new FlatBufferBuilder(64);
        int token = WeblabAllocation.createRandomizationTokenVector(inner, new byte[] {1, 2, 3});
        int weightsOffset = weights.length == 0 ? 0 : WeblabAllocation.createTreatmentAllocationsVector(inner, weights);
        inner.finish(WeblabAllocation.createWeblabAllocation(inner, 0, token, weightsOffset, fixedTreatment, (short) -1));
        byte[] allocation = inner.sizedByteArray();

        // The same seed is stored in the file and used for the slot key, so the key must be the
        // xxHash of the ASCII alias under this seed.
        long seed = 42;
        // A slot is 13 bytes, matching the slot stride: an 8-byte alias hash, a 4-byte
        // condition-list offset and a 1-byte count, all little-endian.
        ByteBuffer slot = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        slot.putLong(LongHashFunction.xx(seed).hashBytes(alias.getBytes(StandardCharsets.US_ASCII)));
        slot.putInt(0).put((byte) 1); // condition lists at 0, one run
        // The 5 bytes of this condition-list entry must agree with the condition-list stride
        // written into the file.
        ByteBuffer conditions = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put((byte) 3);
        // Three 4-byte words, 12 bytes in all, written little-endian like the other tables: (3 <<
        // 28) | (1 << 24) is 0x31000000, (2 << 20) | (1 << 12) | 1 is 0x00201001, and 7 << 28 is
        // 0x70000000.
        ByteBuffer program = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((3 << 28) | (1 << 24))                  // MOV_i r1 = symbol 0
                .putInt((2 << 20) | (1 << 12) | 1)             // JCF marketplace EQ r1, else skip 1
                .putInt(7 << 28);                              // RET_i allocation at 0

        FlatBufferBuilder builder = new FlatBufferBuilder(256);
        // This config pair supplies the activation id that a trigger token later carries as act-7.
        int keys = AllocationFile.createConfigKeysVector(builder, new int[] {builder.createString("!latest-activation-id")});
        int values = AllocationFile.createConfigValuesVector(builder, new int[] {builder.createString("act-7")});
        // Symbol 0 is the marketplace that MOV_i loads for the comparison, so passing another
        // marketplace makes the condition fail.
        int symbols = AllocationFile.createSymbolsVector(builder, new int[] {builder.createString(marketplace)});
        int slots = AllocationFile.createSlotTableVector(builder, slot.array());
        int lists = AllocationFile.createConditionListsVector(builder, conditions.array());
        int code = AllocationFile.createProgramVector(builder, program.array());
        int allocations = AllocationFile.createAllocationsVector(builder, allocation);
        // Every string and vector is created before startAllocationFile, because a FlatBuffers
        // table cannot have other objects built while it is open.
        AllocationFile.startAllocationFile(builder);
        AllocationFile.addVersion(builder, 1);
        AllocationFile.addSeed(builder, seed);
        // Both strides must equal the record sizes written above, 13 bytes per slot and 5 per
        // condition entry.
        AllocationFile.addSlotStride(builder, 13);
        AllocationFile.addConditionListStride(builder, 5);
        AllocationFile.addConfigKeys(builder, keys);
        AllocationFile.addConfigValues(builder, values);
        AllocationFile.addSymbols(builder, symbols);
        AllocationFile.addSlotTable(builder, slots);
        AllocationFile.addConditionLists(builder, lists);
        AllocationFile.addProgram(builder, code);
        AllocationFile.addAllocations(builder, allocations);
        AllocationFile.finishAllocationFileBuffer(builder, AllocationFile.endAllocationFile(builder));
        // Files.write replaces any earlier file under the name WeblabClient looks for in that
        // directory.
        Files.write(new File(directory, WeblabClient.ALLOCATION_FILE_NAME).toPath(), builder.sizedByteArray());
    }

    /** Reads the treatment until it is the expected one, for up to ten seconds. */
    private static String treatmentWithin(WeblabModule module, String weblabId, String expected) throws InterruptedException {
        String treatment = treatment(module, weblabId);
        // Polls every 50 ms until the treatment equals the expected one or ten seconds pass, and
        // returns the last value read, so a failing assertEquals shows what did arrive.
        for (long deadline = System.currentTimeMillis() + 10_000; !expected.equals(treatment) && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
            treatment = treatment(module, weblabId);
        }
        return treatment;
    }

    /** Starts the weblab service on the folder and points the app's endpoint setting at it. */
    private static WeblabService startService(File folder) throws Exception {
        WeblabService service = new WeblabService(0, folder);
        service.trust();
        // The prod endpoint is set in the package's application metadata, so clients built after
        // this call download from the test server.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.amazon.atozm")
                .applicationInfo.metaData.putString("com.amazon.weblab.mobile.PROD_ENDPOINT", service.getBaseUrl());
        return service;
    }

    @Test
    public void eachStartFetchesTheAllocationFromTheService() throws Exception {
        String weblab = ESSMFeature.ATOZ_MOBILE_AZE_1244322.name();
        File folder = Files.createTempDirectory("weblab-service").toFile();
        // Only the served folder gets the file, not the app directory, so T2 (fixed treatment 2,
        // no weights) can only come from a download.
        writeAllocationFile(folder, weblab, MARKETPLACE, 2, new short[0]);
        WeblabService service = startService(folder);
        assertEquals("T2", treatmentWithin(freshModule(), weblab, "T2"));

        service.stop(); // unreachable: the stored file stays in use
        WeblabModule offline = freshModule();
        CountDownLatch updated = new CountDownLatch(1);
        CallBackEventSubscriber.getInstance().subscribe(updated::countDown, null); // after the client's own
        // Forces an update attempt against the stopped server and waits up to ten seconds for it,
        // then for the update event, before reading the treatment kept from the earlier download.
        WeblabWrapper.instance.client.updateAsync().get(10, TimeUnit.SECONDS);
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertEquals("T2", treatment(offline, weblab));

        // With the served file gone, the next fresh client falls back to C, and the copy stored in
        // the app directory is removed as well, as the last assertion checks.
        new File(folder, WeblabClient.ALLOCATION_FILE_NAME).delete();
        service = startService(folder);
        assertEquals("C", treatmentWithin(freshModule(), weblab, "C"));
        assertFalse(new File(context.getDir("weblab", Context.MODE_PRIVATE), WeblabClient.ALLOCATION_FILE_NAME).exists());
        service.stop();
    }

    @Test
    public void answersRegisteredAndDynamicWeblabs() {
        WeblabModule module = AppModules.module("WeblabModule");
        // The first id answers T1 and counts as enabled; the second registered id does not count
        // as enabled.
        assertEquals("T1", treatment(module, "AZA_FOR_EVERYONE_LAUNCH_1287402"));
        assertEquals(true, call(p -> module.isWeblabEnabled("AZA_FOR_EVERYONE_LAUNCH_1287402", p)).value);
        assertEquals(false, call(p -> module.isWeblabEnabled("ATOZ_MOBILE_AZE_1244322", p)).value);

        // Unregistered, empty and null ids all resolve instead of rejecting, with false for
        // enabled and null for the treatment.
        for (String unanswerable : new String[] {"NOT_REGISTERED_1", "", null}) {
            assertEquals(false, call(p -> module.isWeblabEnabled(unanswerable, p)).value);
            assertNull(treatment(module, unanswerable));
        }
        // Registering resolves true and makes T2 the answer, yet isWeblabEnabled still gives false
        // for this weblab.
        assertEquals(true, call(p -> module.registerWeblab("AZE_TEST_1", "T2", false, p)).value);
        assertEquals("T2", treatment(module, "AZE_TEST_1"));
        assertEquals(false, call(p -> module.isWeblabEnabled("AZE_TEST_1", p)).value);

        // Each of these rejects with code INVALID_INPUT: the id bad-id (whose message names the
        // id), treatment T3, and an id of 101 characters.
        TestPromise badId = call(p -> module.registerWeblab("bad-id", "C", false, p));
        assertEquals("INVALID_INPUT", badId.code);
        assertEquals("Invalid weblabId: bad-id", badId.message);
        assertEquals("INVALID_INPUT", call(p -> module.registerWeblab("AZE_TEST_2", "T3", false, p)).code);
        String longId = "A".repeat(101);
        assertEquals("INVALID_INPUT", call(p -> module.registerWeblab(longId, "C", false, p)).code);
    }

    @Test
    public void theAllocationFileAssignsAndTheTriggerReachesThePlugin() throws Exception {
        // Weights {0, 100} with fixed treatment 0, under a marketplace that passes the condition,
        // give T1 even though registration names C as the default.
        writeAllocationFile("AZE_ALLOC_1", MARKETPLACE, 0, new short[] {0, 100});
        WeblabModule module = freshModule();
        call(p -> module.registerWeblab("AZE_ALLOC_1", "C", false, p));
        assertEquals("T1", treatment(module, "AZE_ALLOC_1"));

        AmazonWeblabTreatmentToken parsed = null;
        // Triggers are sent asynchronously, so this polls the plugin's record for up to ten
        // seconds until a token for this weblab shows up.
        for (long deadline = System.currentTimeMillis() + 10_000; parsed == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
            for (Object[] trigger : WeblabAndroidClient.triggers) {
                byte[] token = (byte[]) trigger[1];
                // Each token is a 4-byte header, read big-endian and required to be 1, followed by
                // the flatbuffer; wrapping from offset 4 and slicing starts the flatbuffer at
                // index 0 of its own buffer.
                AmazonWeblabTreatmentToken candidate = AmazonWeblabTreatmentToken.getRootAsAmazonWeblabTreatmentToken(
                        ByteBuffer.wrap(token, 4, token.length - 4).slice());
                if ("AZE_ALLOC_1".equals(candidate.weblabName())) {
                    // The treatment handed to the plugin is 1, the same T1 the module answered.
                    assertEquals(1, trigger[0]);
                    assertEquals(0x00000001, ByteBuffer.wrap(token).getInt());
                    parsed = candidate;
                }
            }
        }
        // If no matching trigger arrived within ten seconds, parsed is still null here and the
        // test fails with a NullPointerException.
        assertEquals(1, parsed.treatment());
        assertEquals("act-7", parsed.activationId());
        assertEquals(MARKETPLACE, parsed.obfuscatedMarketplaceId());
    }

    @Test
    public void aConditionThatFailsOrAFixedTreatmentDecide() throws Exception {
        // The condition names another marketplace, so the comparison fails and the registered
        // default C stands, although the weights would have given T1.
        writeAllocationFile("AZE_ALLOC_2", "A1F83G8C2ARO7P", 0, new short[] {0, 100});
        WeblabModule module = freshModule();
        call(p -> module.registerWeblab("AZE_ALLOC_2", "C", false, p));
        assertEquals("C", treatment(module, "AZE_ALLOC_2"));

        // No weights this time, so fixed treatment 2 decides and gives T2.
        writeAllocationFile("AZE_ALLOC_3", MARKETPLACE, 2, new short[0]);
        WeblabModule fixed = freshModule();
        call(p -> fixed.registerWeblab("AZE_ALLOC_3", "C", false, p));
        assertEquals("T2", treatment(fixed, "AZE_ALLOC_3"));
    }

    @Test
    public void aLocalOverrideWinsAndLocksTheWeblab() throws Exception {
        // The debug override is stored before the client is built, so the fresh client reads it,
        // answers T2 and locks the weblab.
        WeblabDebugOverrideHelper.INSTANCE.setOverride(context, "ATOZ_MOBILE_AZE_1244322", 2);
        WeblabModule module = freshModule();
        assertEquals("T2", treatment(module, "ATOZ_MOBILE_AZE_1244322"));

        WeblabClientV2 client = (WeblabClientV2) WeblabWrapper.instance.client;
        assertTrue(client.isWeblabLocked("ATOZ_MOBILE_AZE_1244322"));
        // After unlocking, the override no longer answers and the weblab falls back to C.
        client.unlockWeblab("ATOZ_MOBILE_AZE_1244322");
        assertEquals("C", treatment(module, "ATOZ_MOBILE_AZE_1244322"));
        // Locking sets the answer directly, with no allocation file or registration behind it.
        client.lockWeblab("ATOZ_MOBILE_AZE_1297209", "T2");
        assertEquals("T2", treatment(module, "ATOZ_MOBILE_AZE_1297209"));
        // a locked result names no alias: nothing is triggered
        assertEquals(MobileWeblabTriggerResult.FAILED, client.getWeblab("ATOZ_MOBILE_AZE_1297209").recordTrigger().get());
    }

    @Test
    public void metricsNameTheirDomainAndTheSingletonIsNullBeforeItIsSet() {
        // A count metric built for the PROD domain names that domain Prod in its Domain dimension.
        CountMetricSchema count = new CountMetricSchema(logs -> { }, "1.0", AmazonWeblabDomain.PROD,
                "DownloadFileRequest", "app", "us-east-1", 1);
        assertEquals("Prod", count.getDimensions().get("Domain"));
        // No client in this test set the mobile singleton, so getInstance gives null instead of
        // creating one.
        assertNull(MobileWeblabClientSingletonImpl.getInstance());
    }

    @Test
    public void theTreatmentCacheIsWrittenAndReadBack() {
        WeblabModule module = freshModule();
        call(p -> module.registerWeblab("AZE_CACHED_1", "T2", false, p));
        assertEquals("T2", treatment(module, "AZE_CACHED_1"));
        WeblabClientV2 client = (WeblabClientV2) WeblabWrapper.instance.client;
        // Rewrites the on-disk treatment cache from the client's current assignments; a separate
        // cache object then reads it back from the same weblab directory.
        client.reCalculateTreatmentCache();

        WeblabTreatmentFlatbufferCache cache = new WeblabTreatmentFlatbufferCache(
                context.getDir("weblab", Context.MODE_PRIVATE).getAbsolutePath(),
                client.getIMobileWeblabClientAttributes(), client,
                new WeblabDynamicConfigurationProvider(MARKETPLACE, null, client.getSession()));
        assertTrue(cache.loadTreatmentsFromFlatbuffer());
        assertEquals("T2", cache.getCachedWeblab("AZE_CACHED_1").getTreatmentAssignment());
    }

    @Test
    public void aDownloadReportsItsTimeInMilliseconds() throws Exception {
        File folder = Files.createTempDirectory("weblab-service").toFile();
        writeAllocationFile(folder, "AZE_TIMED_1", MARKETPLACE, 2, new short[0]);
        WeblabService service = startService(folder);
        List<Long> times = new ArrayList<>();
        // Global services are reset before the capturing metrics writer is installed, and again in
        // finally, so this writer does not carry over into later tests.
        WeblabGlobalServices.INSTANCE.resetForTesting();
        MetricsWriter.initializeWithCustomizedMetricsWriter(logs -> { }, context, AmazonWeblabDomain.PROD, "A1", "1.0", "app", "NA",
                new IWeblabMetricsWriter() {
                    public void sendCountMetric(String operation, long value) { }
                    // Only time metrics are kept; count, error and batch metrics are dropped.
                    public void sendTimeMetric(String operation, long value, String marketplaceId) { times.add(value); }
                    public void sendErrorMetric(String operation, long value, Long statusCode, String errorMessage) { }
                    public void sendMetrics(List<AmazonWeblabMetric> metrics) { }
                });
        try {
            long start = System.nanoTime();
            String result = new NetworkDelegate(Logger.getInstance(), MetricsWriter.getInstance()).downloadToFile(
                    service.getBaseUrl() + "/" + WeblabClient.ALLOCATION_FILE_NAME, new File(folder, "copy").getPath(), Map.of());
            // Dividing nanoseconds by 1,000,000 gives whole milliseconds (35,400,000 ns is 35 ms).
            // A time reported in microseconds or nanoseconds would exceed it and fail the last
            // assertion.
            long elapsedMillis = (System.nanoTime() - start) / 1_000_000;
            // The result string is also the failure message, so a result that does not end in 0:0;
            // shows up in full.
            assertTrue(result, result.endsWith("0:0;"));
            // A single download produces exactly one time metric.
            assertEquals(1, times.size());
            assertTrue(times + " ms within " + elapsedMillis, times.get(0) <= elapsedMillis);
        } finally {
            WeblabGlobalServices.INSTANCE.resetForTesting();
            service.stop();
        }
    }

    @Test
    public void aCallbackMaySubscribeWhileAnEventRunsAndTheTriggerExecutorCloses() throws Exception {
        CallBackEventSubscriber events = CallBackEventSubscriber.getInstance();
        CountDownLatch later = new CountDownLatch(1);
        // The first subscriber adds another subscriber while onTaoUpdate is delivering. The latch
        // proves the event still reaches the subscriber registered after it, instead of delivery
        // failing on the change.
        events.subscribe(null, () -> events.subscribe(null, () -> { }));
        events.subscribe(null, later::countDown);
        events.onTaoUpdate();
        assertTrue(later.await(10, TimeUnit.SECONDS));

        // A task submitted before start has finished by the time close returns, and the executor
        // is then terminated.
        DelayedExecutorService executor = new DelayedExecutorService();
        Future<?> task = executor.submit(() -> { });
        executor.start();
        executor.close();
        assertTrue(task.isDone());
        assertTrue(executor.isTerminated());
    }

    @Test
    public void anActiveShardAnswersWhateverElseTheFolderLists() throws Exception {
        File folder = Files.createTempDirectory("overrides").toFile();
        // Nine empty inactive shards sit beside the active one; the lookup must still find the
        // override in the active SessionId shard.
        for (int i = 0; i < 9; i++) {
            Files.write(new File(folder, "inactive_shard+CustomerId+" + i).toPath(), new byte[0]);
        }
        long seed = 7;
        FlatBufferBuilder builder = new FlatBufferBuilder(128);
        // A vector of one override entry built inline: the session hash, the weblab hash (both
        // xxHash under seed 7, which the root also stores) and treatment 3.
        WeblabAssignmentOverrides.startOverridesVector(builder, 1);
        WeblabAssignmentOverride.createWeblabAssignmentOverride(builder,
                LongHashFunction.xx(seed).hashBytes("session-1".getBytes(StandardCharsets.US_ASCII)),
                LongHashFunction.xx(seed).hashBytes("AZE_OVERRIDDEN_1".getBytes(StandardCharsets.US_ASCII)), 3);
        builder.finish(WeblabAssignmentOverrides.createWeblabAssignmentOverrides(builder, seed, builder.endVector()));
        // The shard is the ASCII session id and a newline, 10 bytes for session-1, followed by the
        // flatbuffer. builder.offset() equals the finished size, so the buffer holds exactly those
        // two parts.
        ByteBuffer shard = ByteBuffer.allocate(10 + builder.offset()).put("session-1\n".getBytes(StandardCharsets.US_ASCII)).put(builder.sizedByteArray());
        Files.write(new File(folder, "active_shard+SessionId+fetched.overrides").toPath(), shard.array());

        OverridesSnapshot snapshot = new OverridesSnapshot(folder.getPath(), AmazonWeblabVisitorIdType.SESSION_ID);
        // Read by session id, the snapshot gives treatment 3 for the weblab and session hashed
        // above.
        assertEquals(3, snapshot.retrieveOverride("AZE_OVERRIDDEN_1", "session-1"));
    }
}
