// Stand-in for React Native's Promise: the answer to one JavaScript call, settled once by resolve or reject.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String message);
}
