// Stand-in for React Native's ReactInstanceManager. No JavaScript engine runs here: it creates each package's
// native modules on one ReactApplicationContext (so they can be looked up by name or class) and moves that
// context through the host activity's lifecycle. Back presses go to JavaScript as a "hardwareBackPress" event.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager = this::recreateReactContextInBackground;
    private ReactApplicationContext mCurrentReactContext;
    private Activity mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = new ArrayList<>(packages);
    }

    /** Builds the context and every package's native modules once; runs at once instead of in the background. */
    public synchronized void createReactContextInBackground() {
        if (mCurrentReactContext == null) {
            recreateReactContextInBackground();
        }
    }

    public synchronized void recreateReactContextInBackground() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy();
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithModules(modules);
        if (mLifecycleState == LifecycleState.RESUMED) {
            context.onHostResume(mCurrentActivity);
        }
        mCurrentReactContext = context;
    }

    public synchronized ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public synchronized void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mCurrentActivity = activity;
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mLifecycleState = LifecycleState.RESUMED;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public synchronized void onHostPause(Activity activity) {
        mLifecycleState = LifecycleState.BEFORE_RESUME;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            mDefaultBackButtonImpl = null;
            mLifecycleState = LifecycleState.BEFORE_CREATE;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }

    /** Without a context nothing in JavaScript can take the press, so the activity's default runs. */
    public void onBackPressed() {
        ReactApplicationContext context = getCurrentReactContext();
        if (context == null) {
            if (mDefaultBackButtonImpl != null) {
                mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
            }
        } else {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
    }

    /** No module of the listed packages listens for activity results. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The developer menu exists only with developer support, and this host draws no dialogs. */
    public void showDevOptionsDialog() {
    }
}
