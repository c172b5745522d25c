/*
 * Starts the app under Robolectric and plays the JavaScript host's part: reads lines
 * `ModuleName.method [json array of arguments]` (or `ModuleName.getConstants`) from standard input,
 * calls that method on the registered module as JavaScript would, and prints every promise resolve
 * or reject, callback and event emitted to JavaScript, and each change of the activity's night mode.
 * The process ends when its input ends. Before the app starts, it starts the weblab service stand-in
 * on https://localhost:8444 (the app's endpoint setting), serving target/weblab-service or the
 * folder -Dweblab.folder names (none with -Dweblab.service=off), and trusts its certificate.
 */
package com.amazon.atozm.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.amazon.atozm.MainActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import weblabservice.WeblabService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * main runs Session's one test on a separate thread and ends the process with its outcome. Session
 * drives the app inside Robolectric, and PrintingPromise reports promise outcomes to standard
 * output and sets a flag that Session.invoke polls.
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        if (!"off".equals(System.getProperty("weblab.service"))) { // the weblab service, on this machine
            new WeblabService(8444, new File(System.getProperty("weblab.folder", "target/weblab-service"))).trust();
        }
        // Written by the test thread for each reported failure and read here after join, so the
        // exit status is 1 if any failure was reported.
        AtomicBoolean failed = new AtomicBoolean();
        // JUnitCore runs Session under its own runner; each failure, such as an exception escaping
        // run, is printed with its full stack trace.
        Thread thread = new Thread(() -> new JUnitCore().run(Session.class).getFailures().forEach(failure -> {
            System.out.println("failed: " + failure.getTrace());
            failed.set(true);
        }));
        // As a daemon, this thread does not by itself keep the JVM alive; join below still waits
        // for the run to finish.
        thread.setDaemon(true);
        thread.start();
        // Returns once Session.run returns, which is when standard input reaches its end, or when
        // the test fails.
        thread.join();
        System.exit(failed.get() ? 1 : 0); // as the device ends the app's process; its worker threads go with it
    }

    /**
     * The Robolectric runner gives Session's test its Android environment and main looper, which
     * invoke drives by hand.
     */
    @RunWith(RobolectricTestRunner.class)
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS, which the weblab service stand-in serves with
    public static class Session {
        /**
         * Set in run from the activity and used by call and printEvents; every command depends on
         * it.
         */
        private ReactContext context;
        private MainActivity activity;
        /**
         * getLastRequestedPermission keeps returning the same request after it is answered, so
         * each answered request is kept here and answered only once.
         */
        private final Set<Object> answeredRequests = new HashSet<>();

        @Test
        public void run() throws Exception {
            AndroidKeyStoreProvider.install(); // the device's key store
            // setup drives the activity through its start-up callbacks, so MainActivity.onCreate
            // has run and its React context exists before any command is read.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            context = activity.getReactContext();
            System.out.println("modules: " + context.getModuleNames());
            System.out.println("view managers: " + context.getViewManagerNames());
            // The starting night mode; after each command only a change from the last seen value
            // is printed.
            boolean night = isNight();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until end of input. A failing command prints one error line and the loop goes
            // on, and its events and any night-mode change are still printed.
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    try {
                        call(line.trim());
                    } catch (Throwable t) {
                        System.out.println("error: " + t);
                    }
                    printEvents();
                    if (night != isNight()) {
                        night = !night;
                        System.out.println("activity night mode " + (night ? "on" : "off"));
                    }
                }
            }
        }

        private boolean isNight() {
            return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }

        /**
         * Splits at the first space and the first dot, e.g. "WeblabModule.isEnabled [\"x\"]" gives
         * module "WeblabModule", method "isEnabled", arguments ["x"]; with no space the arguments
         * are []. A target with no dot makes substring throw, which run prints as an error.
         */
        private void call(String line) throws Exception {
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            String moduleName = target.substring(0, target.indexOf('.'));
            String methodName = target.substring(target.indexOf('.') + 1);
            NativeModule module = context.getNativeModule(moduleName);
            if (module == null) {
                System.out.println("no module " + moduleName);
                return;
            }
            // getConstants is looked up by reflection as a public no-argument method, apart from
            // the @ReactMethod search, so a module without one fails with NoSuchMethodException.
            if (methodName.equals("getConstants")) {
                System.out.println("constants " + json(module.getClass().getMethod("getConstants").invoke(module)));
                return;
            }
            // Only public methods annotated @ReactMethod qualify; with overloads the first one
            // getMethods yields is called, and that order is not specified.
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                    invoke(module, method, args);
                    return;
                }
            }
            System.out.println("no method " + target);
        }

        /**
         * Fills parameters by type: each Promise gets a PrintingPromise, each Callback a printer,
         * and every other parameter takes the next JSON argument in order. E.g. (String, Promise)
         * with ["a"] gets {"a", promise}; extra arguments are ignored and too few make args.get
         * throw.
         */
        private void invoke(NativeModule module, Method method, JSONArray args) throws Exception {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Starts true so a method without a Promise does not wait; all promises of one call
            // share this flag, so the first settlement ends the wait.
            AtomicBoolean settled = new AtomicBoolean(true);
            for (int i = 0, next = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    settled.set(false);
                    values[i] = new PrintingPromise(settled);
                } else if (types[i] == Callback.class) {
                    values[i] = (Callback) results -> System.out.println("callback " + json(results));
                } else {
                    values[i] = convert(types[i], args.get(next++));
                }
            }
            Object result = method.invoke(module, values);
            // Synchronous methods print their return value; void methods print only through
            // promises, callbacks and events.
            if (method.getReturnType() != void.class) {
                System.out.println("returned " + json(result));
            }
            // Waits at most 5000 ms for the promise: each round answers a new permission request,
            // runs queued main-thread work, and sleeps 10 ms for other threads. If the promise is
            // still open after that, the call ends without notice and a later settlement prints
            // when it happens.
            for (long end = System.currentTimeMillis() + 5000; !settled.get() && System.currentTimeMillis() < end; ) {
                answerPermissionRequest();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            if (settled.get()) {
                Thread.sleep(100); // lets work the call handed to other threads start, as the JS thread would
            }
            // Runs main-thread work the call queued during the wait or sleep before run prints the
            // events.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Plays the user: a permission the app asks for is granted, or refused when the start runs
         * with -Dpermissions=deny.
         */
        private void answerPermissionRequest() {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // With no request, or one already answered, nothing is done.
            if (request == null || !answeredRequests.add(request)) {
                return;
            }
            boolean grant = !"deny".equals(System.getProperty("permissions"));
            if (grant) {
                // Granting in the application's shadow lets later permission checks by the app see
                // the grant; a denial leaves the permissions as they were.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            // One result per requested permission, all of them the same answer.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            try { // the system's dispatch of the answer ends the request, as here
                java.lang.reflect.Field pending = android.app.Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
                pending.setAccessible(true);
                pending.setBoolean(activity, false);
            } catch (ReflectiveOperationException e) {
                // Surfaces through invoke to run, which prints it as an error for the command.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Turns one JSON argument into the parameter's type. JSON null gives null for every type.
         * A ReadableMap is built flat: integers go in as ints, other numbers (e.g. 2.5 or
         * 3000000000) as doubles, and nested objects or arrays as their text. Numbers for int are
         * truncated (2.9 gives 2). Booleans are passed as parsed. Any other type gets the value's
         * text, e.g. 5 becomes "5".
         */
        private static Object convert(Class<?> type, Object value) throws Exception {
            if (value == JSONObject.NULL) {
                return null;
            } else if (type == ReadableMap.class) {
                WritableNativeMap map = new WritableNativeMap();
                JSONObject object = (JSONObject) value;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object item = object.get(key);
                    if (item instanceof Boolean) {
                        map.putBoolean(key, (Boolean) item);
                    } else if (item instanceof Integer) {
                        map.putInt(key, (Integer) item);
                    } else if (item instanceof Number) {
                        map.putDouble(key, ((Number) item).doubleValue());
                    } else {
                        map.putString(key, String.valueOf(item));
                    }
                }
                return map;
            } else if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            } else if (type == double.class || type == Double.class) {
                return ((Number) value).doubleValue();
            } else if (type == boolean.class || type == Boolean.class) {
                return value;
            }
            return String.valueOf(value);
        }

        private void printEvents() {
            // Each entry holds the event name at index 0 and its payload at index 1; clearing
            // after printing keeps an event from printing twice.
            for (Object[] event : context.emittedEvents) {
                System.out.println("event " + event[0] + " " + json(event[1]));
            }
            context.emittedEvents.clear();
        }

        /**
         * Renders values as JSON text. Writable maps and arrays become Java collections first.
         * Object arrays, as callbacks receive, are rendered item by item, e.g. {"ok", 2} gives
         * ["ok",2]. Strings are quoted, other values use String.valueOf (null gives null), and
         * escaped slashes are undone so "a/b" prints as written.
         */
        static String json(Object value) {
            if (value instanceof WritableNativeMap) {
                value = ((WritableNativeMap) value).toHashMap();
            } else if (value instanceof WritableNativeArray) {
                value = ((WritableNativeArray) value).toArrayList();
            } else if (value instanceof Object[]) {
                StringBuilder array = new StringBuilder("[");
                for (Object item : (Object[]) value) {
                    // A comma goes before every item except the first, since the builder holds
                    // only "[" until then.
                    array.append(array.length() > 1 ? "," : "").append(json(item));
                }
                return array.append(']').toString();
            }
            if (value instanceof Map) {
                return new JSONObject((Map<?, ?>) value).toString().replace("\\/", "/");
            } else if (value instanceof Iterable) {
                return new JSONArray((java.util.Collection<?>) value).toString();
            }
            return (value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value)).replace("\\/", "/");
        }
    }

    /**
     * Each resolve or reject prints one line and sets the flag invoke waits on. Every reject form
     * ends in the three-argument one, which prints code and message but not the throwable;
     * reject(Throwable) passes a null code, so it prints as "reject null: ...".
     */
    static final class PrintingPromise implements Promise {
        private final AtomicBoolean settled;

        PrintingPromise(AtomicBoolean settled) {
            this.settled = settled;
        }

        @Override
        public void resolve(Object value) {
            System.out.println("resolve " + Session.json(value));
            settled.set(true);
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            System.out.println("reject " + code + ": " + message);
            settled.set(true);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            // A throwable without a message prints as "reject CODE: null".
            reject(code, throwable.getMessage(), throwable);
        }

        @Override
        public void reject(Throwable throwable) {
            reject(null, String.valueOf(throwable), throwable);
        }
    }
}
