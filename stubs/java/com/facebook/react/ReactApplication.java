// Stand-in for React Native's ReactApplication: the application that holds the one React Native host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
