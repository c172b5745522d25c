/*
 * Stand-in for React Native's ReactContext. It holds the current activity, the modules of the
 * registered packages (built on first use, by name), their view managers (built with the context, as
 * React Native's UI manager takes them) and records every event emitted to JavaScript.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** Each event emitted to JavaScript: {name, payload}. */
    public final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
    private final List<ReactPackage> packages = new ArrayList<>();
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private volatile Activity currentActivity;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> emittedEvents.add(new Object[] {eventName, data});

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean hasActiveReactInstance() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
    }

    public synchronized void addPackages(List<ReactPackage> list) {
        packages.addAll(list);
        for (ReactPackage reactPackage : list) {
            @SuppressWarnings("unchecked")
            List<ViewManager> managers = reactPackage.createViewManagers((ReactApplicationContext) this);
            viewManagers.addAll(managers);
            if (!(reactPackage instanceof BaseReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules((ReactApplicationContext) this)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    /** The names of every module the packages offer. */
    public synchronized List<String> getModuleNames() {
        List<String> names = new ArrayList<>(modules.keySet());
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof BaseReactPackage) {
                names.addAll(((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            }
        }
        return names;
    }

    /** The names of the packages' view managers. */
    public synchronized List<String> getViewManagerNames() {
        List<String> names = new ArrayList<>();
        for (ViewManager manager : viewManagers) {
            names.add(manager.getName());
        }
        return names;
    }

    /** The module of that class among those built; null when none is. */
    public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** The module of that name, built by its package on first use; null when no package has it. */
    public synchronized NativeModule getNativeModule(String name) {
        NativeModule module = modules.get(name);
        for (int i = 0; module == null && i < packages.size(); i++) {
            if (packages.get(i) instanceof BaseReactPackage) {
                module = ((BaseReactPackage) packages.get(i)).getModule(name, (ReactApplicationContext) this);
            }
        }
        if (module != null) {
            modules.put(name, module);
        }
        return module;
    }
}
