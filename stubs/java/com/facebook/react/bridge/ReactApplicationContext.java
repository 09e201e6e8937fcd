// Stand-in for React Native's ReactApplicationContext: the application context one React instance runs in. It
// holds the instance's native modules (looked up by JavaScript name or by class), its lifecycle state, and the
// device event emitter, which records every event sent to JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RecordingEventEmitter mEventEmitter =
            new DeviceEventManagerModule.RecordingEventEmitter();
    private List<NativeModule> mNativeModules = new ArrayList<>();
    private volatile LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void initializeWithModules(List<NativeModule> nativeModules) {
        mNativeModules = new ArrayList<>(nativeModules);
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : mNativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** The device event emitter is the one JavaScript module this host has. */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (!jsInterface.isInstance(mEventEmitter)) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(mEventEmitter);
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    public void onHostResume(Activity activity) {
        mLifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause() {
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy() {
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }
}
