/*
 * Robolectric tests that drive the app only through AppHarness bridge calls. host.resolve answers
 * with the resolved value as JSON text, and host.call answers with text such as "reject: ..." or
 * "error: ...". The helpers build the usual path: openArView mounts storage, registers and logs in
 * a user on the in-process backend and starts the scene view. placeNote previews and places a
 * note. waitFor advances the main looper in 33 ms steps while it collects bridge events into
 * `seen`. served downloads what the server stored, so it can be compared with local files. Each
 * test gets a fresh harness that is stopped afterwards.
 */
package one.realnote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import com.facebook.react.bridge.ReadableMap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import one.realnote.app.http.HttpManager;
import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** J11-J22: notes are previewed, placed, edited, downloaded, listed and inspected through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    /**
     * A minimal 10 by 10 SVG that every note JSON and content edit carries.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'/>";
    private AppHarness host;
    /**
     * Events gathered by waitFor stay here for the whole test, so a later wait still finds an
     * event that an earlier wait already drained from the host. JUnit builds a new instance for
     * each test, so the list starts empty.
     */
    private final List<Map.Entry<String, Object>> seen = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = AppHarness.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    private JSONObject note(String text) throws Exception {
        // The note JSON that previewNewNote expects; tests vary only the text, remove it, or add
        // isGpsNote.
        return new JSONObject().put("scale", 1.0).put("text", text).put("template", "default").put("model", "image")
                .put("svg", SVG);
    }

    /** Logs a new user in and opens the AR view, as the app's first screens do. */
    private void openArView() throws Exception {
        // External storage has to read as mounted before initStorage runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.call("initStorage");
        // The user must exist on the in-process server first; the login answer has to contain
        // "success".
        server.BackendServer.addUser("robin", "secret");
        assertTrue(host.resolve("login", "", "robin", "secret").contains("success"));
        host.call("startSceneviewFragment");
    }

    /** Previews and places a note as a new user would; returns its guid once sceneCreated arrived. */
    private String placeNote(String text) throws Exception {
        openArView();
        host.resolve("previewNewNote", note(text));
        String guid = previewed();
        // placeNewNote resolves to the previewed scene's guid as a quoted JSON string.
        assertEquals("\"" + guid + "\"", host.resolve("placeNewNote", new JSONObject()));
        Object created = waitFor("sceneCreated");
        // The event text serves as the failure message, so a mismatch shows what arrived.
        assertTrue(String.valueOf(created), String.valueOf(created).contains(guid));
        return guid;
    }

    /** The previewed note's guid once its scene is selected (previewNewNote's own answer can come before that). */
    private String previewed() throws Exception {
        // Polls for up to 10 s. Each round advances the main looper by 33 ms of simulated time and
        // sleeps 10 ms of real time so background threads can progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (Scenes.Companion.getSelectedScene() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(10);
        }
        return Scenes.Companion.getSelectedScene().getGuid();
    }

    /** Runs the main looper (AR frames, callbacks) until the event arrives or 10 s passed; returns its data. */
    private Object waitFor(String event) throws Exception {
        // Accepts the first event of that name, whatever its data.
        return waitFor(event, data -> true);
    }

    private Object waitFor(String event, java.util.function.Predicate<Object> test) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Every round rescans the whole list, including events from earlier waits, so the
            // first matching entry ever seen in this test wins.
            seen.addAll(host.events());
            for (Map.Entry<String, Object> e : seen) {
                if (e.getKey().equals(event) && test.test(e.getValue())) {
                    return e.getValue();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(10);
        }
        // On timeout, the message lists every event collected so far.
        throw new AssertionError("no " + event + " event; got " + seen);
    }

    private Scene scene(String guid) {
        return Scenes.getInstance().findSceneByGuid(guid);
    }

    private static String unquote(String json) throws Exception {
        // Wrapping the answer in brackets lets a bare JSON string literal parse as an array
        // element: "\"abc\"" becomes abc. The cast fails if the answer is not a string.
        return (String) new JSONArray("[" + json + "]").get(0);
    }

    private void locate(double latitude, double longitude) {
        // A GPS fix stamped with the current time and 5 m accuracy; listeners receive it only when
        // the main looper runs.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** A picture of the given size as JavaScript hands the note's drawn content over: base64 PNG. */
    private static String picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid blue picture. PNG at quality 100 is lossless, and NO_WRAP keeps the base64 on
        // one line, in the form JavaScript sends.
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Runs the app's frames and timers until the note has left the upload queue (its first try is 9 s after start). */
    private void waitForUpload(String guid) throws Exception {
        // Waits up to 30 s. The do-while runs at least one frame before asking. The loop ends as
        // soon as the queue check answers anything other than "true", or at the deadline without
        // failing; later download assertions catch a note that never uploaded.
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(10);
        } while (host.resolve("checkSceneUploadQueue", guid).equals("true") && System.currentTimeMillis() < deadline);
    }

    /** The file the server keeps under the endpoint and guid, as the app downloads it; null when it has none. */
    private static byte[] served(String endpoint, String guid) throws Exception {
        // A temporary file receives the download. The form carries only the guid, and runBlocking
        // drives the suspending downloadFile with its continuation c.
        File copy = File.createTempFile("served", ".bin");
        Map<String, Object> form = new java.util.HashMap<>();
        form.put("guid", guid);
        HttpManager.DownloadResult result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> HttpManager.Companion.getInstance().downloadFile(endpoint, copy.getPath(), form, c));
        // Only a Downloaded result is read back; every other result yields null.
        return result == HttpManager.DownloadResult.Downloaded ? Files.readAllBytes(copy.toPath()) : null;
    }

    @Test
    public void j11PreviewAndPlaceNewNote() throws Exception {
        openArView();
        // Text that is not base64 image data is rejected, while the 12 by 8 picture is accepted
        // and becomes the next note's content.
        assertTrue(host.call("setContentImage", "no picture").startsWith("reject: "));
        assertEquals("true", host.resolve("setContentImage", picture(12, 8)));
        // A matched note placed before the simulated camera's view of the floor and its rug.
        host.resolve("previewNewNote", note("Hello"));
        String guid = previewed();
        // The placement's progress counts the frames in which the detector found the rug: three keep it on placing.
        waitFor("percentageEvent", data -> ((ReadableMap) data).getDouble("percentage") >= 37.5);
        assertEquals("true", host.resolve("fixDuringPreview"));
        assertEquals("\"" + guid + "\"", host.resolve("placeNewNote", new JSONObject()));
        waitFor("sceneCreated");
        Scene scene = scene(guid);
        Note content = scene.getContentDisplay().getContent();
        // The saved content decodes to 12 by 8, which shows that the picture set before the
        // preview became the note's image.
        Bitmap saved = BitmapFactory.decodeFile(content.getContentPath());
        assertEquals(12, saved.getWidth());
        assertEquals(8, saved.getHeight());
        waitForUpload(guid);
        ImageAnchorCluster cluster = scene.getImageAnchorCluster();
        // After the upload, the server holds the scene JSON with its guid, a content image of the
        // same byte length as the local file, a non-empty target image, and the cluster JSON with
        // its uuid.
        assertTrue(new String(served("note/getScene", guid), "UTF-8").contains(guid));
        assertEquals(new File(content.getContentPath()).length(), served("note/getContentImage", content.getGuid()).length);
        assertTrue(served("note/getTargetImage", cluster.getUuid()).length > 0);
        assertTrue(new String(served("note/getImageAnchorCluster", cluster.getUuid()), "UTF-8").contains(cluster.getUuid()));
        // The rug, found in the frames before placement, is listed with its image beside the target's centre crops.
        JSONArray detections = new JSONObject(unquote(host.resolve("getDetectionsOfScene", guid))).getJSONArray("detections");
        boolean rug = false;
        for (int i = 0; i < detections.length(); i++) {
            JSONObject image = detections.getJSONObject(i).getJSONObject("persistentImage");
            // A detection counts when its persistent image has a non-negative id and a JPEG data
            // URL.
            rug |= image.getInt("id") >= 0 && image.getString("image").startsWith("data:image/jpeg;base64,");
        }
        assertTrue(detections.toString(), rug);
        // A second preview is opened only to check that aborting it resolves true.
        host.resolve("previewNewNote", note("second"));
        assertEquals("true", host.resolve("abortNotePreview"));
    }

    @Test
    public void j11APreviewWithoutItsTextAnswersWithoutAScene() throws Exception {
        JSONObject noText = note("Hello");
        noText.remove("text");
        // Without a text the preview resolves to JSON null, so no scene is selected.
        assertEquals("null", host.resolve("previewNewNote", noText));
    }

    @Test
    public void j11DetectionStartsAgainAfterALostRequest() throws Exception {
        // A request whose answer never comes, as a listener that is lost leaves it.
        ReflectionHelpers.setStaticField(RealnoteObjectDetector.class, "detectionInFlight", true);
        openArView();
        host.resolve("previewNewNote", note("Hello"));
        previewed();
        // After the 2000 ms stall reset, the detector's batches reach the placement's progress again.
        waitFor("percentageEvent");
        host.resolve("abortNotePreview");
    }

    @Test
    public void j12AdjustThePreview() throws Exception {
        openArView();
        // Before any preview exists, fixDuringPreview answers false.
        assertEquals("false", host.resolve("fixDuringPreview"));
        host.resolve("previewNewNote", note("Hello"));
        String guid = previewed();
        // A null scale leaves the user scale at the 1.0 from the note JSON, and 2.5 sets it to
        // exactly 2.5.
        assertEquals("true", host.resolve("updatePreviewSceneScale", JSONObject.NULL));
        assertEquals(1.0f, Scenes.Companion.getSelectedScene().getContentDisplay().getUserScale(), 0f);
        assertEquals("true", host.resolve("updatePreviewSceneScale", 2.5));
        assertEquals(2.5f, Scenes.Companion.getSelectedScene().getContentDisplay().getUserScale(), 0f);
        assertEquals("true", host.resolve("fixDuringPreview"));
        // Fixing the preview marks the scene as local only.
        assertTrue(Scenes.Companion.getSelectedScene().isLocalOnly());
        host.resolve("abortNotePreview");
        host.resolve("previewNewNote", note("gps").put("isGpsNote", true));
        // Drains pending events without adding them to `seen`, so the surface-quality event waited
        // for below is one raised after this point.
        host.events();
        assertEquals("false", host.resolve("fixDuringPreview"));
        // For a GPS note, fixing answers false and the event reports no surface.
        assertEquals("{hasSurface=false}", String.valueOf(waitFor("placeNoteSurfaceQuality")));
    }

    @Test
    public void j13PlaygroundMode() throws Exception {
        String guid = placeNote("playground");
        // An unknown scene guid previews nothing and resolves to an empty JSON string.
        assertEquals("\"\"", host.resolve("previewPlayground", new JSONObject().put("sceneGuid", "unknown")));
        assertEquals("\"" + guid + "\"", host.resolve("previewPlayground", new JSONObject().put("sceneGuid", guid)));
        assertEquals("\"" + guid + "\"", host.resolve("placePlayground"));
        assertTrue(String.valueOf(waitFor("sharedNoteUpdated")).contains(guid));
        // Leaving uses the share_scene_guid key and is answered by a playgroundDeleted event that
        // names the guid.
        host.call("leavePlayground", new JSONObject().put("share_scene_guid", guid));
        assertTrue(String.valueOf(waitFor("playgroundDeleted")).contains(guid));
        assertEquals("true", host.resolve("abortPlaygroundPreview", new JSONObject()));
        // After leaving and aborting, the scene no longer counts as cached.
        assertEquals("false", host.resolve("sceneIsCached", guid));
        // nothing previewed: nothing placed
        assertEquals("\"\"", host.resolve("placePlayground"));
    }

    @Test
    public void j14EditAndDeleteNoteContent() throws Exception {
        String guid = placeNote("before");
        String content = scene(guid).getContentDisplay().getContent().getGuid();
        JSONObject edit = new JSONObject().put("svg", SVG).put("text", "after").put("template", "default");
        // An unknown scene guid makes the edit answer false, and nothing changes.
        assertEquals("false", host.resolve("editContent", edit, content, "d", "unknown"));
        // The new 20 by 10 picture replaces the content image on the next successful edit, which
        // the width check below confirms.
        assertEquals("true", host.resolve("setContentImage", picture(20, 10)));
        assertEquals("true", host.resolve("editContent", edit, content, "d", guid));
        assertEquals(20, BitmapFactory.decodeFile(scene(guid).getContentDisplay().getContent().getContentPath()).getWidth());
        // The edited text appears as the note data's description.
        assertEquals("after", new JSONObject(unquote(host.resolve("getNoteDataForGuid", content))).get("description"));
        assertEquals("true", host.resolve("deleteContent", content, guid));
    }

    @Test
    public void j15DownloadSceneAndCheckCache() throws Exception {
        String guid = placeNote("download me");
        JSONObject json = new JSONObject(unquote(host.resolve("downloadScene", guid)));
        assertEquals(guid, json.get("sceneGuid"));
        assertEquals("file://" + scene(guid).getScreenshotPath(), json.get("previewUrl"));
        assertTrue(String.valueOf(waitFor("sceneDownloaded")).contains("error=false"));
        assertEquals("false", host.resolve("sceneIsCached", "unknown"));
        // An unknown guid resolves to an empty JSON string.
        assertEquals("\"\"", host.resolve("downloadScene", "unknown"));
    }

    @Test
    public void j16LoadUnloadSceneAndClearCacheOnlyResolve() throws Exception {
        // These calls need no setup and resolve true even for a guid the app never saw.
        assertEquals("true", host.resolve("loadScene", "any"));
        assertEquals("true", host.resolve("unloadScene", "any"));
        assertEquals("true", host.resolve("clearCache"));
    }

    @Test
    public void j17PullMissingUpdates() throws Exception {
        String guid = placeNote("updates");
        // A timestamp later than the scene's answers true and an earlier one false; an unknown
        // scene also answers true, and text that is not a timestamp makes the call fail with
        // "error: ".
        assertEquals("true", host.resolve("loadMissingUpdates", guid, "2100-01-01T00:00:00.000Z"));
        assertEquals("false", host.resolve("loadMissingUpdates", guid, "2000-01-01T00:00:00.000Z"));
        assertEquals("true", host.resolve("loadMissingUpdates", "unknown", "2000-01-01T00:00:00.000Z"));
        assertTrue(host.call("loadMissingUpdates", guid, "yesterday").startsWith("error: "));
    }

    @Test
    public void j18NearNotesAndCarousel() throws Exception {
        // The fix is set before placing, so the note sits at the user's position: it comes first
        // with distance "0.0", and its carousel card reads Match and uses the list image.
        locate(52.52, 13.405);
        String guid = placeNote("near");
        assertTrue(Integer.parseInt(host.resolve("getNumOfNearScenes")) >= 1);
        JSONArray near = new JSONArray(unquote(host.resolve("getNearContents")));
        assertEquals(guid, near.getJSONObject(0).get("sceneGuid"));
        assertEquals("0.0", near.getJSONObject(0).get("distance"));
        JSONObject card = new JSONArray(unquote(host.resolve("getNotesForCarousel"))).getJSONObject(0);
        assertEquals(guid, card.get("guid"));
        assertEquals("Match", card.get("matchedInfo"));
        assertEquals("file://" + scene(guid).getListImagePath(), card.get("image"));
    }

    @Test
    public void j19SceneStatusAndNoteData() throws Exception {
        String guid = placeNote("status");
        String content = scene(guid).getContentDisplay().getContent().getGuid();
        assertEquals("true", host.resolve("isSceneConnected", guid));
        assertEquals("false", host.resolve("isSceneConnected", "unknown"));
        assertEquals("true", host.resolve("checkIfAnyNotesAreConnected"));
        assertEquals("false", host.resolve("checkSceneUploadQueue", "unknown"));
        assertEquals("false", host.resolve("checkIfSharedSceneIsPlacedLocally", guid));
        JSONObject data = new JSONObject(unquote(host.resolve("getNoteDataForGuid", content)));
        assertEquals("status", data.get("description"));
        assertEquals(content, data.get("guid"));
        assertTrue(host.call("getNoteDataForGuid", "unknown").startsWith("reject: "));
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void j20LocationBearingAndAddress() throws Exception {
        locate(52.52, 13.405);
        // Latitude and longitude come back as strings.
        JSONObject here = new JSONObject(unquote(host.resolve("getUserLocation")));
        assertEquals("52.52", here.get("latitude"));
        assertEquals("13.405", here.get("longitude"));
        String guid = placeNote("bearing");
        JSONObject bearing = new JSONObject(host.resolve("getSceneBearingAndDistance", guid));
        // The note was placed at the current fix, so its distance is 0.
        assertEquals(0, bearing.getInt("distance"));
        assertTrue(bearing.has("realativeBearing"));
        // An unknown guid yields -999 for both distance and bearing.
        assertEquals("{\"distance\":-999,\"bearing\":-999}", host.resolve("getSceneBearingAndDistance", "unknown"));
        // The call takes longitude first.
        assertEquals("\"Unter den Linden 1\\nBerlin\"", host.resolve("getAddress", 13.405, 52.52));
        // With the arguments swapped, the lookup position misses the shadow's single entry and the
        // address is empty.
        assertEquals("\"\"", host.resolve("getAddress", 52.52, 13.405));
    }

    /** A geocoder that knows one address, at 52.52 N 13.405 E. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            // Exact double comparison: only these literal coordinates match; maxResults is
            // ignored, and any other position gets an empty list.
            if (latitude == 52.52 && longitude == 13.405) {
                Address address = new Address(Locale.GERMANY);
                address.setThoroughfare("Unter den Linden");
                address.setSubThoroughfare("1");
                address.setLocality("Berlin");
                found.add(address);
            }
            return found;
        }
    }

    @Test
    public void j21SceneAndNoteImages() throws Exception {
        String guid = placeNote("images");
        String content = scene(guid).getContentDisplay().getContent().getGuid();
        String contentImage = unquote(host.resolve("getContentImage", content));
        assertTrue(contentImage, contentImage.startsWith("file:///") && contentImage.endsWith(".content.png"));
        assertEquals(contentImage.substring(7), unquote(host.resolve("getContextImageForScene", guid)));
        assertEquals("\"\"", host.resolve("getContentImage", "unknown"));
        assertEquals("file://" + scene(guid).getScreenshotPath(), unquote(host.resolve("getListImageUrl", guid)));
        String list = scene(guid).getListImagePath();
        String small = unquote(host.resolve("getSmallerImagePath", "file://" + list, 50));
        assertEquals("file://" + list + ".small50.png", small);
        assertTrue(new File(small.substring(7)).exists());
        // A bare path gives the same result, with its slashes escaped in the JSON answer.
        assertEquals("\"" + small.replace("/", "\\/") + "\"", host.resolve("getSmallerImagePath", list, 50));
        // With false, takeNewNoteImage returns the existing list image URL.
        assertEquals("file://" + list, unquote(host.resolve("takeNewNoteImage", guid, false)));
    }

    @Test
    public void j22InspectDetections() throws Exception {
        String guid = placeNote("detections");
        // One detection as the detector leaves it, with its image, and one loaded without.
        Detection seen = new Detection();
        seen.setDetectionBitmap(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        seen.setBounds(new android.graphics.Rect(0, 0, 40, 30));
        scene(guid).getImageAnchorCluster().getPersistentDetections().add(seen);
        // A Detection without a bitmap stands for one loaded without its image.
        scene(guid).getImageAnchorCluster().getPersistentDetections().add(new Detection());
        JSONObject detections = new JSONObject(unquote(host.resolve("getDetectionsOfScene", guid)));
        assertTrue(detections.has("matchingInfo"));
        List<String> images = new ArrayList<>();
        JSONArray list = detections.getJSONArray("detections");
        for (int i = 0; i < list.length(); i++) {
            JSONObject image = list.getJSONObject(i).getJSONObject("persistentImage");
            // substring(0, 23) keeps exactly "data:image/jpeg;base64,", followed by the reported
            // width; an entry without an image contributes its error text.
            images.add(image.has("image") ? image.getString("image").substring(0, 23) + " " + image.getInt("width") : image.getString("error"));
            assertEquals("NOT matched", list.getJSONObject(i).getString("matchInfo"));
        }
        // The reported width is 40, taken from the bounds rather than from the 4-pixel bitmap.
        assertTrue(images.toString(), images.contains("data:image/jpeg;base64, 40"));
        assertTrue(images.toString(), images.contains("missing detection image"));
        // An unknown scene, or a match query that finds nothing, resolves to an empty object as a
        // quoted string, while a match query for an unknown scene is rejected.
        assertEquals("\"{}\"", host.resolve("getDetectionsOfScene", "unknown"));
        assertEquals("\"{}\"", host.resolve("getMatchDetectionOfScene", guid, "2026-01-01"));
        assertTrue(host.call("getMatchDetectionOfScene", "unknown", "2026-01-01").startsWith("reject: "));
    }
}
