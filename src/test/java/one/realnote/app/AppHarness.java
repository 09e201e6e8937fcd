package one.realnote.app;

import android.os.Handler;
import android.os.HandlerThread;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import one.realnote.app.ReactNativeInterface.RealnoteManager;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host does (replacement backend, MainApplication, MainActivity) and calls the bridge's
 * native modules as HostExample does. Call {@link #stop()} in @After.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ReactApplicationContext context;
    private final DeviceEventManagerModule.RecordingEventEmitter emitter;
    private final HandlerThread nativeModulesThread = new HandlerThread("mqt_native_modules");
    private final Handler nativeModules;

    private AppHarness(android.content.Intent launch) throws Exception {
        System.setProperty("realnote.baseUrl", server.BackendServer.start());
        System.setProperty("realnote.socketUrl", server.BackendServer.socketUrl());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PictureShadows.urlContentIsItsStream();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        emitter = (DeviceEventManagerModule.RecordingEventEmitter)
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        nativeModulesThread.start();
        nativeModules = new Handler(nativeModulesThread.getLooper());
    }

    public static AppHarness start() throws Exception {
        return new AppHarness(null);
    }

    /** Starts the activity with the given launch intent (a share, a notification, a link). */
    public static AppHarness start(android.content.Intent launch) throws Exception {
        return new AppHarness(launch);
    }

    public RealnoteManager manager() {
        return context.getNativeModule(RealnoteManager.class);
    }

    /**
     * Calls a @ReactMethod of RealnoteManager (or of the module named "Module.method") with JSON-able arguments;
     * returns what HostExample prints: "resolve: <json>", "reject: ...", "callback: [...]", "returned" or "error: ...".
     */
    public String call(String method, Object... args) throws Exception {
        NativeModule module = manager();
        if (method.contains(".")) {
            module = context.getNativeModule(method.substring(0, method.indexOf('.')));
            method = method.substring(method.indexOf('.') + 1);
        }
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                return HostExample.invoke(module, m, new JSONArray(args), nativeModules);
            }
        }
        throw new IllegalArgumentException("unknown method: " + method);
    }

    /** The resolved value's JSON text, failing on anything else. */
    public String resolve(String method, Object... args) throws Exception {
        String answer = call(method, args);
        if (!answer.startsWith("resolve: ")) {
            throw new AssertionError(method + " did not resolve: " + answer);
        }
        return answer.substring("resolve: ".length());
    }

    /** The events sent to JavaScript since the last call, in order. */
    public List<Map.Entry<String, Object>> events() {
        return new ArrayList<>(emitter.takeEvents());
    }

    /**
     * Sets up the app's folders and opens the AR view as the app's JavaScript does, and gives the renderer the
     * view's size (480 x 640 while the view is unmeasured); returns the fragment.
     */
    public RealnoteSceneViewFragment openArView() throws Exception {
        call("initStorage");
        call("startSceneviewFragment");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        RealnoteSceneViewFragment fragment = RealnoteSceneViewFragment.instance;
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        android.view.View view = fragment.getArSceneView();
        boolean measured = view.getWidth() > 0 && view.getHeight() > 0;
        RealnoteGlRenderer.getInstance().surfaceWidth = measured ? view.getWidth() : 480;
        RealnoteGlRenderer.getInstance().surfaceHeight = measured ? view.getHeight() : 640;
        return fragment;
    }

    /** Ends the app as its process ends: the next test's app starts without this one's activity and scenes. */
    public void stop() {
        one.realnote.app.render3D.ux.MasterController.INSTANCE.select(null);
        controller.pause().stop().destroy();
        nativeModulesThread.quitSafely();
        server.BackendServer.stop();
        for (Scene scene : Scenes.getInstance().snapshotScenes()) {
            Scenes.getInstance().removeScene(scene);
        }
        Scenes.Companion.setSelectedScene(null);
        Scenes.Companion.setPendingScene(null);
        // The next test's clock starts again at Robolectric's start, so a stall clock started on this one's would
        // hold the detector's reset back; a request left in flight is the app's to reset.
        org.robolectric.util.ReflectionHelpers.setStaticField(RealnoteObjectDetector.class,
                "skip_detector_request_start_time", 0L);
    }
}
