package net.fentaren;

import com.facebook.react.bridge.ReadableMap;

public interface RnEventEmitter {
  void emit(String name, ReadableMap data);

  /**
   * Takes the same name and data as emit, plus a Promise callback.
   */
  void emitWithPromise(String name, ReadableMap data, Promise callback);
}
