/*
 * Tests the app's bridge module through AppHarness, calling it the way JavaScript would.
 * host.resolve gives a call's settled value as JSON text, so strings come back quoted, and some
 * objects come back as a quoted JSON string that has to be unwrapped before it can be parsed.
 * host.call gives a short outcome such as "returned", or a string starting with "reject: ".
 * host.events() lists the events sent to JavaScript as name and value pairs. A new harness is
 * started before each test and stopped after it. Global.INSTANCE, AppPreferences and the test
 * backend are seeded or read directly. Methods that never settle are called on host.manager() with
 * an Unsettled promise.
 */
package one.realnote.app.ReactNativeInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import one.realnote.app.AppHarness;
import one.realnote.app.AppPreferences;
import one.realnote.app.Global;
import one.realnote.app.R;
import one.realnote.app.RealnoteSceneViewFragment;
import one.realnote.app.Scene;
import one.realnote.app.http.HttpManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J01-J10, J39: the bridge's basic calls, made as JavaScript makes them on the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class BridgeBasicsJobsTest {
    private AppHarness host;

    @Before
    public void start() throws Exception {
        host = AppHarness.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** A promise for calls that by design never settle: records whether it was settled. */
    private static final class Unsettled implements Promise {
        final List<Object> values = new ArrayList<>();
        @Override public void resolve(Object value) { values.add(value); }
        @Override public void reject(Throwable throwable) { values.add(throwable); }
        @Override public void reject(String message) { values.add(message); }
    }

    /**
     * Event names in the order host.events() lists them; used to check that no event of a kind was
     * sent.
     */
    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> e : host.events()) {
            names.add(e.getKey());
        }
        return names;
    }

    /** The value of the next event of that name, waiting up to 3 s (some are sent from a background thread). */
    private Object event(String name) throws InterruptedException {
        // Polls rather than reading once because some events arrive later. Each round idles the
        // main looper so work posted there runs, then sleeps 20 ms. A ReadableMap value becomes a
        // HashMap so tests can look up keys with get. If no such event arrives within 3 s, the
        // method returns null.
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            for (Map.Entry<String, Object> e : host.events()) {
                if (e.getKey().equals(name)) {
                    return e.getValue() instanceof ReadableMap ? ((ReadableMap) e.getValue()).toHashMap() : e.getValue();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void j01_loginStoresTheSessionAndLogoutClearsCredentialsButKeepsTheUserId() throws Exception {
        // Adds the account on the test backend so the login below succeeds.
        server.BackendServer.addUser("robin", "secret");
        // login resolves with a JSON string whose content is itself JSON. Wrapping it as the value
        // of "r" and calling getString unquotes it. For example,
        // "\"{\\\"message\\\":\\\"success\\\"}\"" becomes {"message":"success"}, which is then
        // parsed.
        JSONObject ok = new JSONObject(new JSONObject("{\"r\":" + host.resolve("login", "", "robin", "secret") + "}").getString("r"));
        assertEquals("success", ok.getString("message"));
        // getSessionId resolves with a JSON string, so the expected id is wrapped in quotes.
        assertEquals("\"" + ok.getString("sessionId") + "\"", host.resolve("getSessionId"));
        assertTrue(Global.INSTANCE.isLoggedInStored());
        String userId = Global.INSTANCE.getUserId();
        assertEquals(ok.getString("userId"), userId);

        // Logout has to clear the stored login flag, username and password while keeping the user
        // id, as the asserts below check.
        assertEquals("true", host.resolve("logout"));
        assertFalse(Global.INSTANCE.isLoggedInStored());
        assertEquals("", Global.INSTANCE.getUsername());
        assertEquals("", Global.INSTANCE.getPassword());
        assertEquals(userId, Global.INSTANCE.getUserId());

        // a refused login returns the server's body and leaves the user logged out
        assertTrue(host.resolve("login", "", "robin", "wrong").contains("wrongPassword"));
        assertFalse(Global.INSTANCE.isLoggedInStored());
        // a device the server does not know yet is refused, not logged in
        assertTrue(host.resolve("unregisteredLogin", "device-unknown").contains("unknownUser"));
    }

    @Test
    public void j01_withoutNetworkAKnownUserLogsInOfflineAndANewOneIsTold() throws Exception {
        // Clearing the active network makes the app see no connection for the rest of this test.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(host.resolve("login", "", "robin", "secret").contains("noNetwork"));
        assertFalse(Global.INSTANCE.isLoggedInStored());
        // With no network, a login that supplies a user id ("u-7") logs in offline and reports
        // that same id back, while the login without one was only told noNetwork.
        JSONObject offline = new JSONObject(new JSONObject("{\"r\":" + host.resolve("login", "u-7", "robin", "secret") + "}").getString("r"));
        assertEquals("offlineLoggedIn", offline.getString("message"));
        assertEquals("u-7", offline.getString("userId"));
        // No session is held offline, so getSessionId resolves with an empty JSON string.
        assertEquals("\"\"", host.resolve("getSessionId"));
        assertTrue(host.resolve("unregisteredLogin", "").contains("noNetwork"));
    }

    @Test
    public void j01_aNewDeviceIsRegisteredWhenTheServerAsksForASession() throws Exception {
        host.call("initStorage");
        host.call("setNewUsername", "");
        // Gives the device an ANDROID_ID so there is a device identity for the signup below.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-new");
        assertTrue(host.resolve("unregisteredLogin", "device-new").contains("unknownUser"));
        // no session cookie: the server answers 403, and the app signs the device up in the background
        Field cookies = HttpManager.class.getDeclaredField("cookieManager");
        cookies.setAccessible(true);
        ((CookieManager) cookies.get(HttpManager.Companion.getInstance())).getCookieStore().removeAll();
        // fetchString is a suspend function; runBlocking lets Java call it by passing the
        // coroutine's continuation as the last argument.
        BuildersKt.<String>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> HttpManager.Companion.getInstance().fetchString("account/saveDeviceToken",
                        new java.util.HashMap<>(), continuation));
        // Signup runs in the background, so the test polls the login flag for up to 5 s before
        // asserting it.
        long deadline = System.currentTimeMillis() + 5000;
        while (!Global.INSTANCE.isLoggedInStored() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(Global.INSTANCE.isLoggedInStored());
        assertTrue(host.resolve("unregisteredLogin", "device-new").contains("success"));
    }

    @Test
    public void j01_aKnownDeviceLogsInWhileNoActivityIsShown() throws Exception {
        host.call("initStorage");
        server.BackendServer.addUser("device-known", "password");
        // A null instance stands for no activity being shown; the finally restores the harness's
        // activity so later calls and teardown have it again.
        one.realnote.app.MainActivity.setInstance(null);
        try {
            assertTrue(host.resolve("unregisteredLogin", "device-known").contains("success"));
        } finally {
            one.realnote.app.MainActivity.setInstance(host.activity);
        }
    }

    @Test
    public void j02_accountFlagsCredentialsAndIdentifiers() throws Exception {
        host.call("setHasLoggedOn", false);
        assertEquals("false", host.resolve("hasLoggedOn"));
        // The flag is set first so that the assert below shows setHasLoggedOnAndSeenTooltips(true)
        // setting it back to false.
        AppPreferences.instance.putBoolean("one.realnote.app.tooltipsAlreadyShown", true);
        host.call("setHasLoggedOnAndSeenTooltips", true);
        assertEquals("true", host.resolve("hasLoggedOn"));
        assertEquals("false", host.resolve("getSharedPrefBoolean", "one.realnote.app.tooltipsAlreadyShown"));

        host.call("setNewUsername", "robin");
        assertEquals("true", host.resolve("setNewCredentials", "pw-2"));
        assertEquals("robin", Global.INSTANCE.getUsername());
        assertEquals("pw-2", Global.INSTANCE.getPassword());

        // ANDROID_ID when the device has one, "" when it has none
        assertEquals("\"\"", host.resolve("getAdId"));
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("\"a1b2c3\"", host.resolve("getAdId"));
        // Two calls must give different GUIDs, so each call creates a new one.
        assertTrue(!host.resolve("RNcreateGuid").equals(host.resolve("RNcreateGuid")));
    }

    @Test
    public void j02_theUserIdStoredBeforeTheAppStartedIsRead() throws Exception {
        // setUserId stores the id; clearing the static field afterwards leaves storage as the only
        // place the id can come from, as on a fresh start.
        Global.INSTANCE.setUserId("u-stored");
        // the app starts again: nothing is cached yet
        ReflectionHelpers.setStaticField(Global.class, "userId", "");
        assertTrue(new JSONObject(host.resolve("checkServerConnectionEtc")).getBoolean("userHasBeenLoggedIn"));
        assertEquals("u-stored", Global.INSTANCE.getUserId());
    }

    @Test
    public void j03_sharedPreferencesAndSettingsChanged() throws Exception {
        host.call("setSharedPrefInt", "visits", 3);
        host.call("setSharedPrefBoolean", "sound", true);
        host.call("setSharedPrefString", "nickname", "Robin");
        assertEquals("3", host.resolve("getSharedPrefInt", "visits"));
        assertEquals("true", host.resolve("getSharedPrefBoolean", "sound"));
        assertEquals("\"Robin\"", host.resolve("getSharedPrefString", "nickname"));
        // Keys never written resolve with type defaults: 0, false and the empty string.
        assertEquals("0", host.resolve("getSharedPrefInt", "missing"));
        assertEquals("false", host.resolve("getSharedPrefBoolean", "missing"));
        assertEquals("\"\"", host.resolve("getSharedPrefString", "missing"));
        // a key of another type is refused
        assertTrue(host.call("getSharedPrefInt", "nickname").startsWith("reject: "));

        // tuning settings take effect when JavaScript says they changed
        host.call("setSharedPrefString", "maxNumberOfScenesOnScreen", "7");
        assertEquals("returned", host.call("settingsChanged"));
        assertEquals(7, Global.INSTANCE.maxVisibleNotes());
    }

    @Test
    public void j04_developerOptionsAndDetectionTuning() throws Exception {
        // An analyzed scene guid is set first so the asserts can show that setDeveloperOptions
        // clears it.
        AppPreferences.instance.getDeveloperSettings().setAnalyzedSceneGuid("g-1");
        Map<String, Object> options = new java.util.HashMap<>();
        options.put("analyze", true);
        options.put("uploadMatchDataToServer", true);
        assertEquals("true", host.resolve("setDeveloperOptions", new JSONObject(options)));
        JSONObject got = new JSONObject(host.resolve("getDeveloperOptions"));
        assertTrue(got.getBoolean("analyze"));
        assertTrue(got.getBoolean("uploadMatchDataToServer"));
        assertFalse(got.getBoolean("matchOnlyCenter"));
        assertEquals("", AppPreferences.instance.getDeveloperSettings().getValue());
        // absent keys stay as they were
        assertEquals("true", host.resolve("setDeveloperOptions", new JSONObject("{\"matchOnlyCenter\":true}")));
        got = new JSONObject(host.resolve("getDeveloperOptions"));
        assertTrue(got.getBoolean("analyze") && got.getBoolean("matchOnlyCenter"));

        // numeric setters write without settling; the levels follow on settingsChanged
        Unsettled p = new Unsettled();
        host.manager().setNumOfMatchesToUseForDetection(3, p);
        host.manager().setSimilarityThreshold(0.9f, p);
        host.manager().setSimilarityThresholdDelta(0.1f, p);
        host.manager().setDetectionUsesNoCenterDetections(true, p);
        assertTrue(p.values.isEmpty());
        assertEquals("3", host.resolve("getNumOfMatchesToUseForDetection"));
        assertEquals(0.9, Double.parseDouble(host.resolve("getSimilarityThreshold")), 1e-6);
        assertTrue(Global.INSTANCE.getCenterDetectionOff());
        host.call("settingsChanged");
        // With 3 matches, threshold 0.9 and delta 0.1, the expected last level 0.7 equals 0.9
        // minus two deltas.
        double[] levels = Global.INSTANCE.getSimilarityLevels();
        assertEquals(3, levels.length);
        assertEquals(0.7, levels[2], 1e-5);

        AppPreferences.instance.getDeveloperSettings().setAnalyzedSceneGuid("g-2");
        // A guid that matches no scene also leaves the analyzed-scene value empty.
        host.call("setAnalyzeNote", "no-such-guid");
        assertEquals("", AppPreferences.instance.getDeveloperSettings().getValue());
    }

    @Test
    public void j05_connectionStatusAndBaseUrl() throws Exception {
        JSONObject status = new JSONObject(new JSONObject("{\"r\":" + host.resolve("checkServerConnection") + "}").getString("r"));
        assertTrue(status.getBoolean("internetIsConnected"));
        assertTrue(status.getBoolean("serverIsConnected"));
        Global.INSTANCE.setUserId("u-9");
        JSONObject etc = new JSONObject(host.resolve("checkServerConnectionEtc"));
        assertTrue(etc.getBoolean("userHasBeenLoggedIn"));
        // The base URL comes from the realnote.baseUrl system property and resolves as a JSON
        // string, hence JSONObject.quote.
        assertEquals(JSONObject.quote(System.getProperty("realnote.baseUrl")), host.resolve("getUrlLink"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The events read here are discarded, just before the network change whose connectionEvent
        // is awaited next.
        host.events();
        // Both the active network and Wi-Fi are switched off before the connection is checked
        // again.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertFalse(new JSONObject(host.resolve("checkServerConnectionEtc")).getBoolean("serverIsConnected"));
        assertEquals(false, ((Map<?, ?>) event("connectionEvent")).get("connected"));
    }

    @Test
    public void j06_permissionsAreCheckedAskedAndReportedAsEvents() throws Exception {
        // Robolectric grants nothing by default, so CAMERA reads false until grantPermissions.
        assertEquals("false", host.resolve("checkIfPermissionGranted", Manifest.permission.CAMERA));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("true", host.resolve("checkIfPermissionGranted", Manifest.permission.CAMERA));

        // askForPermissions resolves true once the request is made. The shadow activity records
        // the request, so its code and permission can be checked.
        assertEquals("true", host.resolve("askForPermissions", Manifest.permission.ACCESS_FINE_LOCATION));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1234, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        host.events();
        // A denied location permission is reported as the gpsPermission event with the value
        // "false".
        host.activity.onRequestPermissionsResult(1234, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("false", event("gpsPermission"));
        // a cancelled request (no results) counts as refused; no permissions, no event
        host.activity.onRequestPermissionsResult(1234, new String[] {Manifest.permission.CAMERA}, new int[0]);
        assertEquals("false", event("cameraPermission"));
        // With no permissions requested, no event whose name contains "Permission" may follow.
        host.activity.onRequestPermissionsResult(1234, new String[0], new int[0]);
        assertFalse(eventNames().toString().contains("Permission"));
    }

    @Test
    public void j07_initStorageCreatesTheFoldersAndActivatesTheApp() throws Exception {
        // without mounted storage the paths are built on an empty root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("returned", host.call("initStorage"));
        assertEquals("/scenes/", Scene.Companion.getScenesDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("returned", host.call("initStorage"));
        // Once mounted, every folder sits under one.realnote.app inside the external files
        // directory.
        File root = new File(host.activity.getExternalFilesDir(null), "one.realnote.app");
        for (String dir : new String[] {"debug", "scenes", "recovery", "contents", "imageAnchorClusters", "gifs",
                "copiedGalleryImages", "stickers", "fonts", "models", "profilePictures", "screenshots"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }
        assertTrue(new File(root, "scenes/.nomedia").exists());
        assertTrue(new File(root, "models/.nomedia").exists());
        // initStorage also stores the model folder version as the string "2".
        assertEquals("\"2\"", host.resolve("getSharedPrefString", "one.realnote.app.modelFolderVersion"));
        assertEquals(root.getPath() + "/scenes/", Scene.Companion.getScenesDirectory());
        assertTrue(host.activity.isActivated());
    }

    @Test
    public void j08_cameraArViewAndDetectionSwitchOnAndOff() throws Exception {
        AppPreferences.instance.setCameraStarted(false);
        assertEquals("true", host.resolve("startCamera"));
        assertTrue(AppPreferences.instance.isCameraStarted());
        // A second startCamera while the camera is already started still resolves true.
        assertEquals("true", host.resolve("startCamera"));
        assertEquals("true", host.resolve("stopCamera"));

        // The fragment is shown through the main looper, so the looper is idled before the
        // fragment and the hidden startup view are checked.
        host.call("startSceneviewFragment");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof RealnoteSceneViewFragment);
        assertEquals(View.GONE, host.activity.findViewById(R.id.startupFragment).getVisibility());
        assertEquals("true", host.resolve("stopArCore"));

        // detection is marked active, but does not run while a new note is being captured
        Global.INSTANCE.setSessionActive(true);
        Global.INSTANCE.setCapturing(true);
        Global.INSTANCE.setEnabledFlag(false);
        assertEquals("true", host.resolve("startDetection"));
        assertTrue(Global.INSTANCE.getDetectionActive());
        assertFalse(Global.INSTANCE.getEnabledFlag());
        Global.INSTANCE.setCapturing(false);
        host.resolve("startDetection");
        assertTrue(Global.INSTANCE.getEnabledFlag());
        assertEquals("true", host.resolve("stopDetection"));
        // stopDetection clears both the active flag and the enabled flag.
        assertFalse(Global.INSTANCE.getDetectionActive() || Global.INSTANCE.getEnabledFlag());
    }

    @Test
    public void j09_systemUiScreenshotMaskAndWindowSize() throws Exception {
        View decor = host.activity.getWindow().getDecorView();
        // hideUi and showUi change the flags on the main looper, so it is idled before each read:
        // hideUi sets 4098 and showUi sets 0.
        host.call("hideUi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4098, decor.getSystemUiVisibility());
        host.call("showUi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility());

        // getCurrentWindowSize reports the decor view's size, which must not be zero.
        JSONObject size = new JSONObject(host.resolve("getCurrentWindowSize"));
        assertEquals(decor.getWidth(), size.getInt("width"));
        assertEquals(decor.getHeight(), size.getInt("height"));
        assertTrue(size.getInt("width") > 0);

        host.call("startSceneviewFragment");
        shadowOf(Looper.getMainLooper()).idle();
        // The scene view fragment must exist before the screenshot mask is shown.
        assertNotNull(RealnoteSceneViewFragment.instance);
        Unsettled mask = new Unsettled();
        // Tracking is switched on first so the assert can show that showScreenshotMask turns it
        // off along with the enabled flag.
        Global.INSTANCE.setTrackingEnabled(true);
        host.manager().showScreenshotMask(mask);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Global.INSTANCE.getTrackingEnabled() || Global.INSTANCE.getEnabledFlag());
        assertEquals(View.GONE, decor.getSystemUiVisibility());
        host.manager().hideScreenshotMask(mask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getSystemUiVisibility());
        // Even after letReactHandleUi, none of the three mask calls has settled the promise.
        host.manager().letReactHandleUi(true, mask);
        assertTrue(mask.values.isEmpty());
    }

    @Test
    public void j10_toastsAndToastEvents() throws Exception {
        host.events();
        // showToast posts the toast, so the looper is idled before reading the latest toast's
        // text.
        host.call("showToast", "Hello", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        host.call("sendToastEvent", "notesAround", "3 notes around", "short");
        // sendToastEvent sends its three arguments as ref, text and duration in one newToast
        // event.
        Map<?, ?> toast = (Map<?, ?>) event("newToast");
        assertEquals("notesAround", toast.get("ref"));
        assertEquals("3 notes around", toast.get("text"));
        assertEquals("short", toast.get("duration"));
        // sendHideToastEvent is called on the module directly, and its ref arrives in a hideToast
        // event.
        host.manager().sendHideToastEvent("welcome");
        assertEquals("welcome", ((Map<?, ?>) event("hideToast")).get("ref"));
    }

    @Test
    public void j39_javascriptLogging() throws Exception {
        // A null message is accepted by each logging call. The calls i and e are checked only for
        // returning, while v is checked for resolving with true.
        assertEquals("returned", host.call("RealnoteLogger.i", "example", "line"));
        assertEquals("returned", host.call("RealnoteLogger.e", "example", null));
        assertEquals("true", host.resolve("RealnoteLogger.v", "example", null));
    }
}
