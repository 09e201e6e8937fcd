/*
 * Exposes a ReactNativeHost through a single getter to whatever implements it.
 */
package net.fentaren;

import com.facebook.react.ReactNativeHost;

public interface ReactNativeHostProvider {
  ReactNativeHost getReactNativeHost();
}
