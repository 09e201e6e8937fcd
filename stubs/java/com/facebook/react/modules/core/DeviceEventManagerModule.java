// Stand-in for React Native's DeviceEventManagerModule. Its RCTDeviceEventEmitter is how native code sends events
// to JavaScript; with no JavaScript here, the context's emitter records each event (name and payload) in order,
// for whoever stands in for JavaScript to take.
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    public static class RecordingEventEmitter implements RCTDeviceEventEmitter {
        private final List<Map.Entry<String, Object>> mEvents = new ArrayList<>();

        @Override
        public synchronized void emit(String eventName, Object data) {
            mEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }

        /** Returns the events emitted since the last call, oldest first. */
        public synchronized List<Map.Entry<String, Object>> takeEvents() {
            List<Map.Entry<String, Object>> events = new ArrayList<>(mEvents);
            mEvents.clear();
            return events;
        }
    }
}
