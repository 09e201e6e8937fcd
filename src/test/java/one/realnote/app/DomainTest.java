/*
 * Tests the app's data classes under Robolectric with a plain Application. setUp sets the global
 * app context and points the scene, note-content and anchor-cluster caches at one cache
 * subdirectory, so a saved scene is read back from where it was written. The tests cover a scene's
 * save-and-load round trip, sorting JSON entries by distance given as text or as numbers, and a
 * GPS fix reaching a scene's distance classification. They also cover a detection's JSON round
 * trip with its matched detection, trimming a detection list, the distance between two geographic
 * points, and connecting an in-memory scene to its master.
 */
package one.realnote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.beust.klaxon.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import one.realnote.app.ReactNativeInterface.DistanceComparator;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DomainTest {
    private String dir;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Global.INSTANCE.setAppContext(app);
        File scenes = new File(app.getCacheDir(), "scenes");
        scenes.mkdirs();
        dir = scenes.getPath() + "/";
        Scene.Companion.setScenesDirectory(dir);
        Note.Companion.setContentDir(dir);
        ImageAnchorCluster.LocalCache.setStorageDir(dir);
    }

    @Test
    public void sceneWrittenAndReadBackKeepsItsFields() {
        Scene scene = new Scene();
        scene.setUserId("u1");
        scene.setPlayground(true);
        scene.setReferenceGuid("ref-1");
        scene.setMasterSceneGuid("master-1");
        scene.setAddress("Main Street 1");
        scene.getLocation().setLatitude(48.1);
        scene.getLocation().setLongitude(11.5);
        scene.getLocation().setAccuracy(7f);
        // Gives the scene an anchor cluster whose uuid must survive the round trip.
        scene.addImageAnchorCluster();
        scene.getContentDisplay().setDisplayModelName("text");
        scene.getContentDisplay().setUserScale(0.5f);
        scene.getContentDisplay().getContent().setText("hello");
        scene.saveToLocalCache(false, false);

        // Reads back by guid from the directory set in setUp.
        Scene loaded = Scene.Companion.loadFromLocalCache(scene.getGuid());
        assertNotNull(loaded);
        assertTrue(loaded.isValid());
        assertEquals(scene.getGuid(), loaded.getGuid());
        assertEquals("u1", loaded.getUserId());
        assertTrue(loaded.isPlayground());
        assertEquals("ref-1", loaded.getReferenceGuid());
        assertEquals("master-1", loaded.getMasterSceneGuid());
        assertEquals("Main Street 1", loaded.getAddress());
        // The placement type is never set above, so this checks the value the loaded scene ends up
        // with.
        assertEquals(LocationMode.MATCHING, loaded.getPlacementType());
        assertEquals(48.1, loaded.getLocation().getLatitude(), 1e-9);
        assertEquals(11.5, loaded.getLocation().getLongitude(), 1e-9);
        assertEquals(7f, loaded.getLocation().getAccuracy(), 1e-6);
        // Dates are compared by millis, because Joda's DateTime.equals also compares chronology
        // and time zone, which a round trip may change.
        assertEquals(scene.getDateCreated().getMillis(), loaded.getDateCreated().getMillis());
        assertEquals(scene.getImageAnchorCluster().getUuid(), loaded.getImageAnchorCluster().getUuid());
        assertEquals("text", loaded.getContentDisplay().getDisplayModelName());
        assertEquals(0.5f, loaded.getContentDisplay().getUserScale(), 1e-6);
        assertEquals("hello", loaded.getContentDisplay().getContent().getText());
        assertEquals(scene.getContentDisplay().getContent().getGuid(), loaded.getContentDisplay().getContent().getGuid());
    }

    @Test
    public void distancesSortNearestFirst() {
        List<JsonObject> near = new ArrayList<>();
        // As text these order "120.5" < "3.25" < "40.0", so the expected order 3.25, 40.0, 120.5
        // holds only if the comparator compares the distances as numbers.
        for (String d : new String[]{"120.5", "3.25", "40.0"}) {
            JsonObject entry = new JsonObject(new java.util.LinkedHashMap<>());
            entry.put("distance", d);
            near.add(entry);
        }
        near.sort(DistanceComparator.INSTANCE);
        assertEquals("3.25", near.get(0).get("distance"));
        assertEquals("120.5", near.get(2).get("distance"));

        List<JsonObject> carousel = new ArrayList<>();
        // The same comparator must also order plain integers: 7, 12, 90.
        for (int d : new int[]{90, 7, 12}) {
            JsonObject entry = new JsonObject(new java.util.LinkedHashMap<>());
            entry.put("distance", d);
            carousel.add(entry);
        }
        carousel.sort(DistanceComparator.INSTANCE);
        assertEquals(7, carousel.get(0).get("distance"));
        assertEquals(90, carousel.get(2).get("distance"));
    }

    @Test
    public void locationFixReachesSceneManager() throws Exception {
        Global.startTime = DateTime.now().minusMinutes(1);
        Scene scene = new Scene();
        scene.getLocation().setLatitude(48.0);
        scene.getLocation().setLongitude(11.0);
        Scenes.Companion.getInstance().addScene(scene, false);

        Location fix = new Location("gps");
        // 0.001° of latitude is about 111.2 m, the value the distance check expects to within 1 m.
        fix.setLatitude(48.001);
        fix.setLongitude(11.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        new LocationService().onLocationChanged(fix);

        // The fix goes LocationService -> SceneManager.onLocationChanged -> Scenes.loadNearScenes,
        // which classifies every scene against it on a background coroutine.
        for (int i = 0; i < 100 && scene.getDistanceToGps() == Float.MAX_VALUE; i++) {
            // Polls for up to 100 × 50 ms = 5 s; Float.MAX_VALUE is taken to mean the scene has
            // not been classified yet.
            Thread.sleep(50);
        }
        assertEquals(111.2, scene.getDistanceToGps(), 1.0);
        assertEquals(Scene.DistanceCategory.TooFarToMatchButInArea, scene.getDistanceCategory());
    }

    @Test
    public void savedDetectionLoadsBackWithItsMatch() throws Exception {
        Detection matched = new Detection();
        matched.setLabel("o1");
        matched.setConfidence(-1f);
        matched.setFeatureMaps(new float[5][5][384]);
        Detection detection = new Detection();
        detection.setLabel("o0");
        detection.setConfidence(-1f);
        detection.setFeatureMaps(new float[5][5][384]);
        detection.setMatchedDetection(matched);

        // The matched detection must be nested in the serialized JSON, since only the outer
        // detection is passed to fromJson.
        Detection loaded = Detection.Factory.fromJson(detection.toJson(false));
        assertNotNull(loaded.getMatchedDetection());
        assertEquals("o1", loaded.getMatchedDetection().getLabel());
    }

    @Test
    public void detectionsTrimmedToALimitKeepThatMany() {
        AiDetections list = new AiDetections();
        for (int i = 0; i < 3; i++) {
            list.add(new Detection());
        }
        // Trimming 3 entries to 2 keeps 2, and trimming to 0 leaves the list empty.
        list.trimTo(2);
        assertEquals(2, list.size());
        list.trimTo(0);
        assertEquals(0, list.size());
    }

    /**
     * 111319.49 m is 6,378,137 m × π/180, one degree of arc on the WGS84 equatorial radius; the
     * tolerance is 0.1 m.
     */
    @Test
    public void distanceBetweenTwoPointsIsInMetres() {
        // one degree of longitude on the equator
        assertEquals(111319.49, new GeoPoint(0.0, 0.0).distanceTo(new GeoPoint(0.0, 1.0)), 0.1);
    }

    @Test
    public void connectingAnAttachedSceneAlreadyInMemoryCompletes() throws Exception {
        Scene scene = new Scene();
        scene.setMasterSceneGuid("master-1");
        scene.setInMemory(true);
        // get throws a TimeoutException if the future has not completed within 2 s, and the result
        // must be true.
        assertTrue(scene.getContentDisplay().connectToMaster().get(2, TimeUnit.SECONDS));
    }
}
