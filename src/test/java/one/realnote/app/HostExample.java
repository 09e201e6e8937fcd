package one.realnote.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import one.realnote.app.ReactNativeInterface.RealnoteLogger;
import one.realnote.app.ReactNativeInterface.RealnoteManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the JavaScript side's part and no more: starts the replacement backend (stubs/server), MainApplication and
 * MainActivity, takes the native modules from the React host as the bridge would, calls each @ReactMethod named in
 * the JSON file given by -Dcalls ([{"module":"RealnoteManager","method":"RNcreateGuid","args":[]}, ...]) on a
 * native-modules thread, and prints each promise's resolve or reject value and every event sent to JavaScript.
 * An entry {"intent": {...}} instead hands MainActivity a new intent, as a share or a notification does, and
 * {"tap": [x, y]} taps the AR view at those fractions of its width and height, and {"wait": seconds} lets the app's
 * timers and main looper run that long. An argument "$N" stands for the answer of entry N (0-based), "$N.key" for
 * a field of it when that answer is a JSON object or JSON text, "$N.key.0.key" for a field further in.
 * -Dtimeout (seconds, default 10) bounds the wait for one promise.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final long TIMEOUT_MS = 1000 * Long.getLong("timeout", 10);

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        Assume.assumeTrue("no file of calls given (-Dcalls=...)", calls != null);
        System.setProperty("realnote.baseUrl", server.BackendServer.start());
        System.setProperty("realnote.socketUrl", server.BackendServer.socketUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // as on a device
        PictureShadows.urlContentIsItsStream();
        Camera.CameraInfo back = new Camera.CameraInfo();   // and the device's back camera with its "high" profile
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        Assert.assertNotNull("MainActivity did not start the React host", context);
        DeviceEventManagerModule.RecordingEventEmitter events = (DeviceEventManagerModule.RecordingEventEmitter)
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        HandlerThread nativeModulesThread = new HandlerThread("mqt_native_modules");
        nativeModulesThread.start();
        Handler nativeModules = new Handler(nativeModulesThread.getLooper());
        printEvents(events);

        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        List<Object> answers = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject call = list.getJSONObject(i);
            answers.add(null);
            if (call.has("wait")) {
                System.out.println("> wait " + call.get("wait") + " s");
                settle((long) (1000 * call.getDouble("wait")));
                printEvents(events);
                continue;
            }
            if (call.has("intent") || call.has("tap")) {
                if (call.has("intent")) {
                    System.out.println("> intent " + call.getJSONObject("intent"));
                    activity.newIntent(intent(call.getJSONObject("intent")));
                } else {
                    System.out.println("> tap " + call.getJSONArray("tap"));
                    tap(call.getJSONArray("tap").getDouble(0), call.getJSONArray("tap").getDouble(1));
                }
                settle(1000);   // what the intent starts
                printEvents(events);
                continue;
            }
            String moduleName = call.getString("module");
            String methodName = call.getString("method");
            JSONArray args = (JSONArray) answered(call.optJSONArray("args") != null ? call.optJSONArray("args") : new JSONArray(), answers);
            System.out.println("> " + moduleName + "." + methodName + " " + args);
            NativeModule module = context.getNativeModule(moduleName);
            for (Class<? extends NativeModule> c : Arrays.asList(RealnoteManager.class, RealnoteLogger.class)) {
                if (module == null && c.getSimpleName().equals(moduleName)) {
                    module = context.getNativeModule(c);
                }
            }
            Method method = null;
            for (Method m : module == null ? new Method[0] : module.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) {
                    method = m;
                }
            }
            if (module == null || method == null) {
                System.out.println(module == null ? "  unknown module: " + moduleName : "  unknown method: " + methodName);
                continue;
            }
            String answer = invoke(module, method, args, nativeModules);
            System.out.println("  " + answer);
            answers.set(i, answer.startsWith("resolve: ") ? new JSONTokener(answer.substring(9)).nextValue() : answer);
            if (answer.equals("returned")) {
                settle(100);   // what the call posted to the main thread
            }
            printEvents(events);
        }
        shadowOf(Looper.getMainLooper()).idle();
        printEvents(events);
        nativeModulesThread.quitSafely();
        server.BackendServer.stop();
    }

    /** Calls the method as the bridge would and waits for its promise or callback, idling the main looper. */
    static String invoke(NativeModule module, Method method, JSONArray args, Handler nativeModules)
            throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        Promise promise = new Promise() {
            @Override public void resolve(Object value) { answer.complete("resolve: " + json(value)); }
            @Override public void reject(Throwable throwable) { answer.complete("reject: " + throwable); }
            @Override public void reject(String message) { answer.complete("reject: " + message); }
        };
        Callback callback = values -> {
            List<Object> list = new ArrayList<>();
            for (Object value : values) {
                list.add(unbridge(value));
            }
            answer.complete("callback: " + json(list));
        };
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int p = 0; p < types.length; p++) {
            if (types[p] == Promise.class || types[p] == Callback.class) {
                values[p] = types[p] == Promise.class ? promise : callback;
            } else {
                values[p] = next < args.length() ? argument(types[p], args.get(next)) : null;
                next++;
            }
        }
        if (next != args.length()) {
            return "error: " + method.getName() + " takes " + next + " arguments, got " + args.length();
        }
        boolean settles = Arrays.asList(types).contains(Promise.class) || Arrays.asList(types).contains(Callback.class);
        nativeModules.post(() -> {
            try {
                method.invoke(module, values);
                if (!settles) {
                    answer.complete("returned");
                }
            } catch (InvocationTargetException e) {
                answer.complete("error: " + e.getCause());
            } catch (Exception e) {
                answer.complete("error: " + e);
            }
        });
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!answer.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return answer.isDone() ? answer.get() : "no answer within " + TIMEOUT_MS + " ms";
    }

    /**
     * The JSON value with each "$N" put in for the answer of entry N, and each "$N.key" for that answer's field
     * ("$N.list.0.key" goes deeper; an answer that is JSON text is read as JSON).
     */
    private static Object answered(Object json, List<Object> answers) throws Exception {
        if (json instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                copy.put(answered(((JSONArray) json).get(i), answers));
            }
            return copy;
        } else if (json instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (String key : iterable(((JSONObject) json).keys())) {
                copy.put(key, answered(((JSONObject) json).get(key), answers));
            }
            return copy;
        }
        java.util.regex.Matcher ref = java.util.regex.Pattern.compile("\\$(\\d+)((?:\\.\\w+)*)").matcher(String.valueOf(json));
        if (!(json instanceof String) || !ref.matches()) {
            return json;
        }
        Object answer = answers.get(Integer.parseInt(ref.group(1)));
        for (String key : ref.group(2).isEmpty() ? new String[0] : ref.group(2).substring(1).split("\\.")) {
            Object value = answer instanceof String ? new JSONTokener((String) answer).nextValue() : answer;
            answer = value instanceof JSONArray ? ((JSONArray) value).get(Integer.parseInt(key)) : ((JSONObject) value).get(key);
        }
        return answer;
    }

    /** Lets the main looper and the app's timers run for the given time. */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A tap on the AR view at the given fractions of its width and height, as a finger gives it. */
    private static void tap(double across, double down) {
        RealnoteSceneViewFragment fragment = RealnoteSceneViewFragment.instance;
        float x = (float) (across * fragment.getArSceneView().getWidth());
        float y = (float) (down * fragment.getArSceneView().getHeight());
        long time = SystemClock.uptimeMillis();
        fragment.handleTouch(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        fragment.handleTouch(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** An intent as another app or a notification hands it to MainActivity: {"action", "data", "type", "extras": {name: text}}. */
    private static Intent intent(JSONObject json) throws Exception {
        Intent intent = new Intent(json.optString("action", null));
        intent.setDataAndType(json.has("data") ? Uri.parse(json.getString("data")) : null, json.optString("type", null));
        JSONObject extras = json.optJSONObject("extras");
        for (String key : extras == null ? new ArrayList<String>() : iterable(extras.keys())) {
            intent.putExtra(key, extras.getString(key));
        }
        return intent;
    }

    /** A JSON value as the bridge hands it over for a parameter of the given type. */
    private static Object argument(Class<?> type, Object json) throws Exception {
        Object value = plain(json);
        if (type == ReadableMap.class) {
            return Arguments.makeNativeMap((Map<String, Object>) value);
        } else if (type == ReadableArray.class) {
            return Arguments.makeNativeArray((List) value);
        } else if (value instanceof Number && (type == int.class || type == Integer.class)) {
            return ((Number) value).intValue();
        } else if (value instanceof Number && (type == float.class || type == Float.class)) {
            return ((Number) value).floatValue();
        } else if (value instanceof Number && (type == double.class || type == Double.class)) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : iterable(((JSONObject) json).keys())) {
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }

    private static Object unbridge(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    private static String json(Object value) {
        Object wrapped = JSONObject.wrap(unbridge(value));
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /** Prints the events sent since the last call; an event sent again and again (one a frame) is printed once. */
    private static void printEvents(DeviceEventManagerModule.RecordingEventEmitter events) {
        Map<String, Integer> times = new LinkedHashMap<>();
        for (Map.Entry<String, Object> event : events.takeEvents()) {
            times.merge("  event " + event.getKey() + ": " + json(event.getValue()), 1, Integer::sum);
        }
        times.forEach((event, n) -> System.out.println(n == 1 ? event : event + " (" + n + " times)"));
    }
}
