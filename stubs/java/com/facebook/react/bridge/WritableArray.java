// Stand-in for React Native's WritableArray: an array Java hands to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
}
