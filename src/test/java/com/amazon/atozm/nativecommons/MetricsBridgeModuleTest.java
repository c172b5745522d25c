/*
 * Exercises the metrics bridge module through its promise-based methods. Records go into an
 * in-memory buffer and a JSON-lines cache file, a flush moves them into the stream file, and
 * logout empties the cache. Each test starts a metrics manager in setUp and looks up the module by
 * name. The call helper runs one method and insists it settled before its value or code is read.
 * Two tests drop the manager first, to check that records taken before it exists are kept, ordered
 * and capped, then handed over when it is initialized.
 */
package com.amazon.atozm.nativecommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.MainActivity;
import com.amazon.atozm.MainApplication;
import com.amazon.atozm.TestPromise;
import com.amazon.atozm.metrics.ESSMMetric;
import com.amazon.atozm.metrics.Metrics;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MetricsBridgeModuleTest {
    private MetricsBridgeModule module;

    /**
     * Returns the whole text of the named file written by the metrics manager; the tests compare
     * it exactly or search it for event names.
     */
    private static String read(String name) throws Exception {
        return AppModules.metricsFile(name);
    }

    /**
     * Runs one bridge method with a new promise and fails the test if the method returned without
     * resolving or rejecting, so later reads of value or code never see an unsettled promise.
     */
    private TestPromise call(java.util.function.Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        assertTrue(promise.settled);
        return promise;
    }

    private Map<String, Object> cacheState() {
        // getCacheState resolves with a native map; converting it to a HashMap lets the test read
        // cacheDepth and diskBytes as plain Java values.
        return ((WritableNativeMap) call(module::getCacheState).value).toHashMap();
    }

    @Before
    public void setUp() throws Exception {
        // The manager is started before the module is looked up, so every test begins with an
        // initialized manager unless it forgets it on purpose.
        AppModules.startMetricsManager();
        module = AppModules.module("MetricsBridgeModule");
    }

    @Test
    public void emitsCachesFlushesAndWipes() throws Exception {
        assertEquals(true, call(module::isManagerInitialized).value);
        // A full record with timestamp, attributes and numeric metrics is accepted and resolves
        // true.
        assertEquals(true, call(p -> module.emitMetric("{\"event_type\":\"a\",\"event_timestamp\":5,\"attributes\":{\"k\":\"v\"},\"metrics\":{\"n\":1.5}}", p)).value);
        Map<String, Object> state = cacheState();
        assertEquals(1, state.get("cacheDepth"));
        // diskBytes must equal the cache file's length, so the file holds exactly the one
        // serialized record and its newline, as the next assertion spells out.
        assertEquals(read("metrics-cache.jsonl").length(), state.get("diskBytes"));
        assertEquals("{\"event_type\":\"a\",\"event_timestamp\":5,\"attributes\":{\"k\":\"v\"},\"metrics\":{\"n\":1.5}}\n",
                read("metrics-cache.jsonl"));
        // Caching is also reported in the log under the NativeCommons tag.
        assertTrue(ShadowLog.getLogsForTag("NativeCommons").stream().anyMatch(l -> l.msg.equals("Cached 1 record(s)")));

        // Flushing empties the buffer and writes the cached record to the stream file.
        assertEquals(true, call(module::flush).value);
        assertEquals(0, call(module::getBufferDepth).value);
        assertTrue(read("atoz-mobile-metrics.stream.jsonl").startsWith("{\"event_type\":\"a\""));

        // A record with only event_type is enough to be accepted; it sits in the buffer until
        // logout clears the cache.
        call(p -> module.emitMetric("{\"event_type\":\"b\"}", p));
        assertEquals(1, call(module::getBufferDepth).value);
        assertEquals(true, call(module::onLogout).value);
        assertEquals(0, cacheState().get("cacheDepth"));
    }

    @Test
    public void rejectsPayloadsItCannotParse() {
        // Malformed JSON, a record lacking event_type, a batch with a non-object element and a
        // non-numeric timestamp all reject with PARSE_ERROR. For batches, one bad element rejects
        // the whole call: the valid record "a" is not kept either, as the zero depth afterwards
        // shows.
        assertEquals("PARSE_ERROR", call(p -> module.emitMetric("{not json", p)).code);
        assertEquals("PARSE_ERROR", call(p -> module.emitMetric("{\"metrics\":{}}", p)).code);
        assertEquals("PARSE_ERROR", call(p -> module.emitMetricBatch("[{\"event_type\":\"a\"}, 3]", p)).code);
        assertEquals("PARSE_ERROR", call(p -> module.emitMetricBatch("[{\"event_type\":\"a\",\"event_timestamp\":\"x\"}]", p)).code);
        assertEquals(0, call(module::getBufferDepth).value);
    }

    @Test
    public void batchCountsAcceptedAndDropped() {
        // Of four entries, "a" and "b" are accepted, while the empty event_type and the missing
        // one are counted as dropped without failing the batch. A string metric value does not
        // stop "b" from being accepted.
        TestPromise batch = call(p -> module.emitMetricBatch(
                "[{\"event_type\":\"a\"},{\"event_type\":\"\"},{\"x\":1},{\"event_type\":\"b\",\"metrics\":{\"m\":\"NaN?\"}}]", p));
        Map<String, Object> counts = ((WritableNativeMap) batch.value).toHashMap();
        assertEquals(2, counts.get("accepted"));
        assertEquals(2, counts.get("dropped"));
        assertEquals(2, call(module::getBufferDepth).value);
    }

    @Test
    public void answersNeutrallyAndBuffersBeforeTheManagerStarts() throws Exception {
        // Without a manager the module answers false or zero instead of rejecting and writes
        // nothing to disk, while records from the bridge and from Metrics.record are held aside.
        AppModules.forgetMetricsManager();
        assertEquals(false, call(module::isManagerInitialized).value);
        call(p -> module.emitMetric("{\"event_type\":\"early\"}", p));
        Metrics.getInstance().record(ESSMMetric.SHAKE_EVENT_EMITTED);
        assertEquals(false, call(module::flush).value);
        assertEquals(false, call(module::onLogout).value);
        assertEquals(0, call(module::getBufferDepth).value);
        assertEquals(0, cacheState().get("diskBytes"));

        // Initializing the manager hands over both held records in arrival order, so the bridge
        // record precedes SHAKE_EVENT_EMITTED in the cache.
        NativeCommonsManager.Companion.initialize((MainApplication) RuntimeEnvironment.getApplication());
        assertEquals(2, call(module::getBufferDepth).value);
        String cache = read("metrics-cache.jsonl");
        assertTrue(cache, cache.indexOf("\"early\"") < cache.indexOf("\"SHAKE_EVENT_EMITTED\""));
    }

    @Test
    public void bufferKeepsTheNewestFifteenThousand() throws Exception {
        AppModules.forgetMetricsManager();
        StringBuilder batch = new StringBuilder("[");
        // i runs from 0 to 15000 inclusive, giving 15001 records named e0 to e15000, one over the
        // cap.
        for (int i = 0; i <= 15000; i++) {
            batch.append(i == 0 ? "" : ",").append("{\"event_type\":\"e").append(i).append("\"}");
        }
        call(p -> module.emitMetricBatch(batch.append(']').toString(), p));
        NativeCommonsManager.Companion.initialize((MainApplication) RuntimeEnvironment.getApplication());
        // Only 15000 survive, and the oldest one, e0, is the one discarded.
        assertEquals(15000, call(module::getBufferDepth).value);
        String cache = read("metrics-cache.jsonl");
        assertFalse(cache.contains("\"e0\""));
        assertTrue(cache.contains("\"e1\"") && cache.contains("\"e15000\""));
    }

    @Test
    public void goingToTheBackgroundSendsTheCache() throws Exception {
        // setup drives the activity to resumed; pausing and stopping it must flush the buffered
        // record to the stream file.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Metrics.getInstance().record(ESSMMetric.APP_CRASHES_COUNT);
        assertEquals(1, call(module::getBufferDepth).value);
        controller.pause().stop();
        assertEquals(0, call(module::getBufferDepth).value);
        assertTrue(read("atoz-mobile-metrics.stream.jsonl").contains("APP_CRASHES_COUNT"));
    }
}
