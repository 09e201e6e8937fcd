package net.fentaren;

import com.facebook.react.n;

public interface ReactNativeHostProvider {
  /**
   * This is the single accessor, and the interface sets no rule on null or reuse.
   */
  n getReactNativeHost();
}
