/*
 * Robolectric tests for the app's infrastructure: preferences shared between AppPreferences and
 * Global, a blocking UI-thread call made while there is no activity, a PNG save and load round
 * trip, and LocationService reporting a location fix. Before each test, Global receives the
 * Robolectric application as its context, ahead of any other call into it.
 */
package one.realnote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfraTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Global.INSTANCE.setAppContext(app);
    }

    @Test
    public void preferencesWrittenOnOneSideAreReadOnTheOther() {
        // Each value is written through one accessor and read through the other, in both
        // directions: a string, a float and an int.
        AppPreferences.instance.setUsername("anna");
        assertEquals("anna", Global.INSTANCE.getUsername());
        Global.INSTANCE.setSimilarityThreshold(0.5f);
        // A delta of 0f demands exact equality, which holds because 0.5 is exactly representable
        // as a float.
        assertEquals(0.5f, AppPreferences.instance.getSimilarityThreshold(), 0f);
        AppPreferences.instance.putInt("one.realnote.app.count", 7);
        assertEquals(7, Global.INSTANCE.getPreferenceInt("one.realnote.app.count"));
    }

    @Test
    public void uiWorkAskedForWithoutAnActivityDoesNotBlockTheCaller() throws Exception {
        // Clearing the activity instance creates the no-activity case; the sync call runs on its
        // own thread so the test thread can time it.
        MainActivity.setInstance(null);
        Thread caller = new Thread(() -> KotlinUtils.INSTANCE.runOnUiThreadSync("test", () -> kotlin.Unit.INSTANCE));
        // As a daemon, a caller left blocked cannot keep the JVM alive after the test fails.
        caller.setDaemon(true);
        caller.start();
        // The caller gets up to 5 s; if it is still alive afterwards, the call blocked.
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void savedPngLoadsWithSameSizeAndPixels() {
        Bitmap source = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 5; y++) {
                // The channels stay within 0..255: for example (6,4) gives argb(255,180,160,100).
                // With full alpha, premultiplication leaves the colours unchanged, so the pixels
                // can be compared as exact ints.
                source.setPixel(x, y, Color.argb(255, x * 30, y * 40, (x + y) * 10));
            }
        }
        String path = new File(app.getCacheDir(), "infra.png").getPath();
        BitmapUtils.instance.savePng(source, path);
        Bitmap loaded = BitmapUtils.instance.loadBitmapFile(path);
        assertEquals(7, loaded.getWidth());
        assertEquals(5, loaded.getHeight());
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 5; y++) {
                assertEquals(source.getPixel(x, y), loaded.getPixel(x, y));
            }
        }
    }

    @Test
    public void environmentReportsTheLocationManagersFix() {
        // The permission is granted before onResume, so it is already in place when the service
        // resumes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService environment = new LocationService();
        environment.onResume();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // Running the main looper delivers the simulated fix to the listeners that were posted to
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.52, environment.getLocation().getLatitude(), 1e-9);
        assertEquals(13.40, environment.getCurrentLocation().getLongitude(), 1e-9);
        assertEquals(6f, environment.getGpsAccuracy(), 0f);
        // The service is paused once the assertions pass.
        environment.onPause();
    }
}
