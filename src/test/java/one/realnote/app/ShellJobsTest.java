/*
 * Drives MainActivity under Robolectric and checks what it emits to JavaScript, writes to Global
 * and preferences, and keeps in fields read by reflection. Apart from j40, each test starts the
 * app through AppHarness, acts on it with intents, lifecycle steps, sensor events, keys or
 * touches, and always calls host.stop() in finally. A test usually calls host.events() once before
 * acting so that only later events are counted, and named picks out the ones it wants. Work that
 * finishes later is polled with await. Tests that change Global reset it in finally so later tests
 * start from empty values.
 */
package one.realnote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.facebook.react.devsupport.DevSettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** J40-J49: the app shell, driven by intents, lifecycle calls, sensor readings, keys and touches on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /** Runs the main looper until the condition holds or 10 s pass. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time. Each pass runs the paused main looper forward 10 ms,
        // which runs queued and newly due posts, and also sleeps 10 ms of real time so background
        // threads can make progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that turns true on the last
        // pass still counts. On timeout this returns false, and callers assert on it.
        return condition.getAsBoolean();
    }

    /**
     * Keeps the order of the events and compares keys exactly. String.valueOf turns map payloads
     * into text such as "{type=text/plain, text=look at this}" and a null value into "null".
     */
    private static List<String> named(List<Map.Entry<String, Object>> events, String name) {
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, Object> e : events) {
            if (e.getKey().equals(name)) {
                found.add(String.valueOf(e.getValue()));
            }
        }
        return found;
    }

    private static Intent action(String action, String key, String value) {
        Intent intent = new Intent(action);
        // A null key builds a bare action intent with no extra.
        if (key != null) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    @Test
    public void j40_nonNumericTuningPreferenceLeavesStartupIncomplete() throws Exception {
        // commit() writes synchronously, so both values are stored before the activity reads them.
        // "much" is the only value here that is not a number.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("detection_min_confidence", "0.3").putString("brutal_delta", "much").commit();
        // The React root is never made on this path, so the activity is started without the harness.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The confidence is still read, but startup does not complete and the open counter stays
        // 0, whereas the normal start in j41 leaves it at 1.
        assertEquals(0.3f, Global.INSTANCE.getMinConfidence(), 1e-6);
        assertFalse(activity.startupComplete);
        assertEquals(0, Global.INSTANCE.getPreferenceInt("one.realnote.app.timesOpened"));
    }

    @Test
    public void j41_introAnimationLoopsAndInstallTrackingGetsTheDeviceId() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            assertEquals(1, Global.INSTANCE.getPreferenceInt("one.realnote.app.timesOpened"));
            Fragment startup = host.activity.getSupportFragmentManager().findFragmentById(R.id.startupFragment);
            LottieAnimationView intro = startup.getView().findViewById(R.id.lottieAnimationView);
            // The Lottie composition loads later, so the test waits for it. A frame above 0 then
            // shows that playback has moved forward.
            assertTrue(await(() -> intro.getComposition() != null));
            assertTrue(intro.getFrame() > 0);
            assertEquals(1.8f, intro.getSpeed(), 1e-6);
            // Robolectric plays an endless animator twice; the repeat count asked for is kept in its shadow.
            java.lang.reflect.Field animator = LottieDrawable.class.getDeclaredField("animator");
            // The animator field is not public, so access has to be forced before it can be read.
            animator.setAccessible(true);
            ValueAnimator player = (ValueAnimator) animator.get(intro.getDrawable());
            assertEquals(ValueAnimator.INFINITE, shadowOf(player).getActualRepeatCount());

            // Only the prefix of the device id is checked. The next two lines expect that same id
            // under "user_id" and the host activity, both read from e.b.a.a.a().
            assertTrue(Tracker.getDeviceId().startsWith("KA"));
            assertEquals(Tracker.getDeviceId(), e.b.a.a.a().properties.get("user_id"));
            assertEquals(host.activity, e.b.a.a.a().activity);
        } finally {
            host.stop();
        }
    }

    @Test
    public void j42_sharedTextWaitsForJavaScriptAndSharedImageIsCopied() throws Exception {
        // This text share is part of the launch intent, so it is queued until JavaScript asks for
        // it.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        AppHarness host = AppHarness.start(text);
        try {
            host.events();
            // The first check delivers the queued text once. The second call on the next lines
            // finds nothing, so a queued share is used up when it is delivered.
            assertEquals("returned", host.call("checkQueueShareIntent"));
            assertEquals(List.of("{type=text/plain, text=look at this}"), named(host.events(), "receivedSharedData"));
            host.call("checkQueueShareIntent");
            assertTrue(named(host.events(), "receivedSharedData").isEmpty());

            // initStorage runs while external storage is reported as mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            host.call("initStorage");
            Uri picture = Uri.parse("content://org.example.gallery/images/7");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 40×30 blank PNG gives known numbers that the event's imageWidth and imageHeight
            // must match.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            // The resolver returns these bytes for the content URI. The cursor set up below
            // answers a "_data" query with a gallery path.
            shadowOf(host.activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(List.of("_data"));
            cursor.setResults(new Object[][] {{"/sdcard/DCIM/holiday.png"}});
            shadowOf(host.activity.getContentResolver()).setCursor(picture, cursor);
            // A share that arrives while the app runs is reported straight away, without the
            // checkQueueShareIntent call the launch share needed.
            host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
            List<String> shared = named(host.events(), "receivedSharedData");
            assertEquals(1, shared.size());
            assertTrue(shared.get(0), shared.get(0).contains("imageWidth=40") && shared.get(0).contains("imageHeight=30"));
            String path = shared.get(0).replaceAll(".*imageUri=file://([^,}]*).*", "$1");
            // 36 characters of hex digits and dashes is the length of a UUID string, so each copy
            // gets a new random name inside the app's copiedGalleryImages folder.
            assertTrue(path, path.matches(".*/one\\.realnote\\.app/copiedGalleryImages/copied[0-9a-f-]{36}\\.png"));
            assertTrue(new File(path).isFile());

            // A share without a type is no share.
            host.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "untyped"));
            // The check is called explicitly to show that the untyped share was not queued either.
            host.call("checkQueueShareIntent");
            assertTrue(named(host.events(), "receivedSharedData").isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    public void j43_notificationWaitsForSessionOrPlaceAndUnknownActionsAreIgnored() throws Exception {
        // With place and session both empty, the launch notification must be held back.
        Global.INSTANCE.setCurrentPlace("");
        Global.INSTANCE.setSessionId("");
        AppHarness host = AppHarness.start(action("like_intent", "sceneGuid", "scene-1"));
        try {
            host.events();
            // With neither value set nothing is delivered. Setting only the session is enough, and
            // two more checks still produce exactly one event.
            host.call("checkNotificationIntent");
            assertTrue(named(host.events(), "receivedNotificationIntent").isEmpty());
            Global.INSTANCE.setSessionId("session-1");
            host.call("checkNotificationIntent");
            host.call("checkNotificationIntent");
            assertEquals(List.of("{type=like_intent, sceneGuid=scene-1}"), named(host.events(), "receivedNotificationIntent"));

            // Without a place a later notification waits too; the value may come as "data".
            host.controller.newIntent(action("follow_intent", "data", "user-2"));
            // The session is still set here, yet nothing is emitted because the place is empty.
            assertTrue(named(host.events(), "receivedNotificationIntent").isEmpty());
            Global.INSTANCE.setCurrentPlace("place-1");
            // Once a place is set, the next notification is delivered. The final list holds only
            // the scene-3 event with type like_intent: the held follow_intent never shows up, and
            // "somebody_waved" adds nothing.
            host.controller.newIntent(action("updated_shared_note_intent", "sceneGuid", "scene-3"));
            host.controller.newIntent(action("somebody_waved", "userid", "user-4"));
            assertEquals(List.of("{type=like_intent, sceneGuid=scene-3}"), named(host.events(), "receivedNotificationIntent"));
        } finally {
            // Both values are reset even if an assertion failed, so later tests start empty.
            Global.INSTANCE.setCurrentPlace("");
            Global.INSTANCE.setSessionId("");
            host.stop();
        }
    }

    @Test
    public void j44_dynamicLinkOpensTheSharedNoteAndLogsTheCampaign() throws Exception {
        // A place is set so the note opened by the link is not held back.
        Global.INSTANCE.setCurrentPlace("place-1");
        String deepLink = "https://notes.example/open?sceneGuid=scene-9&userid=inviter-1";
        // The note's address is encoded into the "link" parameter, while the utm parameters sit on
        // the outer URI. No utm_medium is given.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/?link=" + Uri.encode(deepLink)
                + "&utm_source=newsletter&utm_campaign=spring"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Only analytics events logged after this count are looked at.
        int before = analytics.events.size();
        AppHarness host = AppHarness.start(link);
        try {
            List<String> opened = new ArrayList<>();
            // Results are added up across polls so that events returned by an earlier
            // host.events() call are not lost. The wait ends once anything has been collected.
            assertTrue(await(() -> opened.addAll(named(host.events(), "receivedNotificationIntent")) || !opened.isEmpty()));
            // The sceneGuid comes from the inner link's query and is reported as type like_intent,
            // the same as a notification.
            assertEquals(List.of("{type=like_intent, sceneGuid=scene-9}"), opened);
            assertTrue(Global.INSTANCE.isInviteClicked());
            assertTrue(await(() -> analytics.events.size() > before));
            // The newest analytics event must be the campaign details. Medium is null because the
            // link carries no utm_medium.
            FirebaseAnalytics.Event campaign = analytics.events.get(analytics.events.size() - 1);
            assertEquals("campaign_details", campaign.name);
            assertEquals("newsletter", campaign.params.getString("source"));
            assertNull(campaign.params.getString("medium"));
            assertEquals("spring", campaign.params.getString("campaign"));
        } finally {
            Global.INSTANCE.setCurrentPlace("");
            host.stop();
        }
    }

    @Test
    public void j45_loginSavesThePushTokenAndTheShareTimerCountsOnlyInFront() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            server.BackendServer.addUser("shelly", "pw-shelly");
            Global.INSTANCE.setPreferenceBoolean("one.realnote.app.tooltipsAlreadyShown", true);
            // Login goes through the bridge. Afterwards the device token is saved and the share
            // timer starts, each of which is awaited.
            assertTrue(host.resolve("login", "", "shelly", "pw-shelly").contains("success"));
            assertTrue(await(() -> !Global.INSTANCE.getPreferenceString("deviceToken").isEmpty()));
            assertTrue(await(() -> timerRunning(host.activity)));

            // 19.9 s in front, then a pause: after resuming, only the rest of the 20 s is left to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_900));
            // Pause clears the timer field and leaves share notifications off.
            host.controller.pause();
            assertFalse(timerRunning(host.activity));
            assertFalse(FirebaseMessagingService.Companion.getShareNotificationsEnabled());
            host.controller.resume();
            // After resume, only 20 s − 19.9 s = 0.1 s is left, which fits easily in await's 10 s.
            // A timer that started again from the full 20 s would exceed that limit and fail this
            // check.
            assertTrue(await(FirebaseMessagingService.Companion::getShareNotificationsEnabled));
        } finally {
            host.stop();
        }
    }

    /**
     * A non-null notificationTimer field counts as a running timer. A reflection failure becomes
     * an AssertionError so the test fails with its cause.
     */
    private static boolean timerRunning(MainActivity activity) {
        try {
            java.lang.reflect.Field timer = MainActivity.class.getDeclaredField("notificationTimer");
            timer.setAccessible(true);
            return timer.get(activity) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowSensorManager sensors(AppHarness host, Sensor... added) {
        // The added sensors are registered with the shadow manager so that the activity can find
        // them when it resumes. The manager is returned for hasListener checks.
        ShadowSensorManager manager = shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE));
        for (Sensor sensor : added) {
            manager.addSensor(sensor);
        }
        return manager;
    }

    @Test
    public void j46_resumeListensToSensorsAndPauseStops() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            ShadowSensorManager manager = sensors(host, gravity, accelerometer);
            // The sensors were added after the harness had already resumed, so a pause and resume
            // is needed before any listener is registered for them.
            host.controller.pause();
            assertFalse(Global.INSTANCE.isArActive());
            // Pause clears the AR-active flag and removes every listener of the activity.
            assertFalse(manager.hasListener(host.activity));
            host.controller.resume();
            assertTrue(Global.INSTANCE.isArActive());
            assertTrue(manager.hasListener(host.activity, gravity) && manager.hasListener(host.activity, accelerometer));

            // Without a completed start-up, resume does nothing more than clear the paused state.
            host.activity.startupComplete = false;
            // The controller returns itself, so pause and resume can be chained. This time AR
            // turns active again, but no listeners are registered.
            host.controller.pause().resume();
            assertTrue(Global.INSTANCE.isArActive());
            assertFalse(manager.hasListener(host.activity));
        } finally {
            host.stop();
        }
    }

    @Test
    public void j46_anUncaughtErrorOnTheMainThreadReachesTheSystemsHandler() throws Exception {
        AppHarness host = AppHarness.start();
        // The handler in place before the test is kept and put back in finally, so later tests get
        // it again.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reached = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reached.add(error));
        try {
            RuntimeException error = new RuntimeException("fault");
            // Whatever handler the app left on the main thread, the error must end up in the
            // default handler set above, once and as the same object.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertEquals(List.of(error), reached);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
            host.stop();
        }
    }

    @Test
    public void j47_sensorsGateTheRendererAndReportOrientationChanges() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            ShadowSensorManager manager = sensors(host, gravity, accelerometer);
            // Pausing and resuming registers listeners for the sensors just added. The events()
            // call then drops whatever was emitted so far.
            host.controller.pause().resume();
            host.events();

            // Gravity mostly along z disables the renderer, and gravity mostly along y enables it
            // again.
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0.5f, 9.7f}).build());
            assertTrue(RealnoteGlRenderer.getInstance().isDisabled);
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0f, 9.7f, 1f}).build());
            assertFalse(RealnoteGlRenderer.getInstance().isDisabled);

            // Readings one and two are mostly along x and give a single portrait=false, because a
            // repeated state adds nothing. The z reading adds nothing, and the y reading gives
            // portrait=true.
            float[][] readings = {{9.7f, 0.5f, 0f}, {9.6f, 0.4f, 0f}, {0.3f, 0.8f, 9.7f}, {0.2f, 9.7f, 0.3f}};
            for (float[] reading : readings) {
                manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
            }
            assertEquals(List.of("{portrait=false}", "{portrait=true}"), named(host.events(), "orientation"));

            Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
            Global.INSTANCE.setEnabledFlag(false);
            // At low accuracy the enabled flag stays off. Medium accuracy switches it on and
            // stores that accuracy as the magnetic accuracy.
            host.activity.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
            assertFalse(Global.INSTANCE.isEnabled());
            host.activity.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
            assertTrue(Global.INSTANCE.isEnabled());
            assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, Global.INSTANCE.getMagneticAccuracy());
        } finally {
            host.stop();
        }
    }

    @Test
    public void j48_backGoesToJavaScriptAndKeysFollowTheMode() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            host.events();
            // Back is sent to JavaScript as one hardwareBackPress event, and the activity does not
            // finish.
            host.activity.onBackPressed();
            assertEquals(1, named(host.events(), "hardwareBackPress").size());
            assertFalse(host.activity.isFinishing());

            KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
            // Volume down is not handled, with debug mode not yet switched on in this test.
            assertFalse(host.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
            Global.INSTANCE.setDebugMode(true);
            // In debug mode volume up is handled and starts the developer settings activity. Debug
            // mode is switched off again before the check.
            assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
            Global.INSTANCE.setDebugMode(false);
            assertEquals(DevSettingsActivity.class.getName(),
                    shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

            // A configuration change is broadcast as "onConfigurationChanged" with the new
            // configuration as extra "newConfig". The newest broadcast is the one checked.
            host.activity.onConfigurationChanged(new Configuration(host.activity.getResources().getConfiguration()));
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Intent changed = broadcasts.get(broadcasts.size() - 1);
            assertEquals("onConfigurationChanged", changed.getAction());
            assertNotNull(changed.getParcelableExtra("newConfig"));

            // Without a delegate no key is handled.
            RealnoteReactActivityDelegate delegate = host.activity.reactDelegate;
            // The delegate is kept and put back afterwards so that host.stop() has it.
            host.activity.reactDelegate = null;
            assertFalse(host.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up));
            host.activity.reactDelegate = delegate;
        } finally {
            host.stop();
        }
    }

    @Test
    public void j49_touchesOutsideReactTouchablesGoToTheArView() throws Exception {
        AppHarness host = AppHarness.start();
        try {
            View button = new View(host.activity);
            // A view tagged "RealnoteButton" is put into the React container and laid out at
            // 100×50.
            button.setTag("RealnoteButton");
            host.activity.reactContainer.addView(button);
            button.layout(0, 0, 100, 50);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            int[] top = new int[2];
            // Touch y is given relative to the R.id.top view, so the screen y of that view is
            // taken off.
            host.activity.findViewById(R.id.top).getLocationOnScreen(top);

            // A touch at (10, 10) inside the button leaves touchOnReact false. A touch 200 px
            // down, below the button's 50 px height, sets it true.
            host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10 - top[1], 0));
            assertFalse(host.activity.touchOnReact);
            host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 200 - top[1], 0));
            assertTrue(host.activity.touchOnReact);

            // While touches are blocked, every gesture goes to React.
            host.activity.setTouchBlockedOnUi(true);
            host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 200 - top[1], 0));
            assertFalse(host.activity.touchOnReact);
        } finally {
            // The block is lifted in finally so later tests get normal touch routing.
            host.activity.setTouchBlockedOnUi(false);
            host.stop();
        }
    }
}
