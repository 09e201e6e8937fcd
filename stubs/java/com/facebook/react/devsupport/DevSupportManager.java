// Stand-in for React Native's DevSupportManager: the developer tools of a React instance.
package com.facebook.react.devsupport;

public interface DevSupportManager {
    /** Reloads the JavaScript app: here, builds the context and its native modules anew. */
    void handleReloadJS();
}
