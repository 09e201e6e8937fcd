// Stand-in for React Native's Callback: a function handed over from JavaScript.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
