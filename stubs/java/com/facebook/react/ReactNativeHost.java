// Stand-in for React Native's ReactNativeHost: makes the one ReactInstanceManager from the app's packages on first use.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    public synchronized boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /** Names the JavaScript entry module; no bundle is loaded on this host. */
    protected String getJSMainModuleName() {
        return "index.android";
    }
}
