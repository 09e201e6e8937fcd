// Stand-in for React Native's ReactRootView: the FrameLayout the JavaScript app would draw into. Starting the
// app makes the instance manager create its context and native modules; nothing is drawn.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        if (mReactInstanceManager != null) {
            throw new IllegalStateException("This root view has already been attached to a catalyst instance manager");
        }
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        reactInstanceManager.createReactContextInBackground();
    }

    public void unmountReactApplication() {
        mReactInstanceManager = null;
        mJSModuleName = null;
        mAppProperties = null;
        removeAllViews();
    }
}
