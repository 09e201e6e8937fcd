/*
 * Exercises the app's social, sharing, media, template, analytics and onboarding bridge methods
 * under Robolectric, checking both what each promise resolves to and which events the bridge
 * emits. Before each test a fresh AppHarness starts against a BackendServer whose downloadable
 * assets sit in a temporary directory, and initStorage runs before any test body. Helpers log
 * users in, read the server's recorded requests and asset map and the ModelManager's model map by
 * reflection, and write JPEGs and zip archives to disk. Work that finishes after a call returns is
 * awaited with bounded polling loops of sleeps and, where the main thread is involved, main-looper
 * idling.
 */
package one.realnote.app.ReactNativeInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.facebook.react.bridge.Promise;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import one.realnote.app.AppHarness;
import one.realnote.app.AppPreferences;
import one.realnote.app.ContentTemplates;
import one.realnote.app.ModelManager;
import one.realnote.app.RealnoteSceneViewFragment;
import one.realnote.app.SocketIoClient;
import one.realnote.app.TestSceneGenerator;
import one.realnote.app.Util;
import one.realnote.app.activities.StartupActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** J23-J38: the social, sharing, media, template, analytics and onboarding jobs through the bridge as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Built fresh in start() and stopped in stop(). As the tests use it, resolve gives a promise's
     * value as JSON text (a string comes back quoted, hence unquote), and call gives "returned" or
     * text starting with "no answer" when the promise was left unsettled.
     */
    private AppHarness host;

    @Before
    public void start() throws Exception {
        // the server's assets (public/downloadAssets), each named by its guid
        File assets = Files.createTempDirectory("social-assets").toFile();
        // The file name gives the guid "star";
        // j32StickersAreDownloadedIntoTheStickersDirectoryOnly later fetches this exact content as
        // a sticker.
        Files.write(new File(assets, "star.svg").toPath(), "<svg id='star'/>".getBytes(StandardCharsets.UTF_8));
        // Set before AppHarness.start() so the server started there can read the asset directory.
        System.setProperty("realnote.server.assets", assets.getPath());
        // External storage is reported as mounted before the app starts, so storage-state checks
        // made at start-up and in initStorage find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = AppHarness.start();
        host.call("initStorage");
    }

    @After
    public void stop() {
        host.stop();
        // Cleared after the harness stops so the next test's start sees only the directory it
        // creates itself.
        System.clearProperty("realnote.server.assets");
    }

    /** Registers a user on the replacement server and logs in through the bridge; returns the user id. */
    private String login(String name) throws Exception {
        server.BackendServer.addUser(name, "secret");
        // The login answer is a JSON string that itself holds a JSON object, so it is wrapped as
        // {"r":...}, read back with getString to undo the outer quoting, and only then parsed;
        // e.g. "{\"message\":\"success\",...}" becomes an object whose message is success.
        JSONObject reply = new JSONObject(new JSONObject("{\"r\":" + host.resolve("login", "", name, "secret") + "}").getString("r"));
        assertEquals("success", reply.getString("message"));
        return reply.getString("userId");
    }

    private Object event(String name) {
        // Returns the first matching event, or null when none matched. Tests call host.events() on
        // its own before an action to clear earlier events, so a lookup then sees only what that
        // action emitted.
        for (Map.Entry<String, Object> e : host.events()) if (e.getKey().equals(name)) return e.getValue();
        return null;
    }

    /** What the replacement server recorded for one endpoint (invites, rewards, last-viewed times). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records(String path) throws Exception {
        // running holds the server instance currently started; its private records list is read
        // live and filtered by path, keeping the order of the list, so index 0 is the first
        // matching entry.
        Field running = server.BackendServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Field records = server.BackendServer.class.getDeclaredField("records");
        records.setAccessible(true);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) records.get(running.get(null))) {
            if (path.equals(r.get("path"))) found.add(r);
        }
        return found;
    }

    /** Shows the AR view as JavaScript does and lets the main looper run until its fragment is up. */
    private void showArView() throws Exception {
        host.call("startSceneviewFragment");
        // At most 100 rounds of 10 ms looper time plus 10 ms real sleep, about a second in all; if
        // the fragment never appears the method just returns and the caller's own assertions fail.
        for (int i = 0; i < 100 && RealnoteSceneViewFragment.Companion.getSceneView() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static String unquote(String json) throws Exception {
        // Wrapping the text in brackets lets JSONArray parse any single JSON value, so a quoted
        // answer such as "\"[]\"" comes back as the plain text [].
        return new JSONArray("[" + json + "]").optString(0, null);
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A black 40 by 30 RGB image written through the desktop ImageIO, which works because
        // Robolectric runs on the JVM; j30 checks these exact dimensions in its event.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void j23ServerListsOfANewUserFallBackToLocalScenesOnTheFirstPageOnly() throws Exception {
        String userId = login("lists");
        // A user with no scenes on the server gets an empty list for page 0, while page 1 resolves
        // to JSON null rather than to a list.
        assertEquals("[]", new JSONArray(unquote(host.resolve("getUserScenes", userId, 0, 10))).toString());
        assertEquals("null", host.resolve("getUserScenes", userId, 1, 10));
        assertEquals("[]", unquote(host.resolve("getUsersFromMatches", "no-such-scene", 0)));
    }

    @Test
    public void j24UpvotingAnUnknownNoteOnlySendsTheEvent() throws Exception {
        // Clears earlier events so the sceneUpvoted lookup below sees only what this call emitted.
        host.events();
        // The promise stays unsettled for an unknown scene, yet the event below is still emitted.
        assertTrue(host.call("setUserUpvotedForNote", "no-such-scene", true).startsWith("no answer"));
        Object upvoted = event("sceneUpvoted");
        assertNotNull(upvoted);
        assertTrue(upvoted.toString().contains("no-such-scene"));
    }

    @Test
    public void j25SharingAnUnknownNoteAnswersAnEmptyListAndStillSendsNoteShared() throws Exception {
        login("sharer");
        host.events();
        // isGpsNote is sent as the string "true", not as a boolean.
        JSONObject data = new JSONObject().put("sourceUserId", "sharer").put("isGpsNote", "true")
                .put("targetUserArray", new JSONArray().put("friend")).put("shareNoteGuid", "no-such-scene");
        assertEquals("[]", unquote(host.resolve("shareNote", data)));
        assertTrue(String.valueOf(event("noteShared")).contains("no-such-scene"));
    }

    @Test
    public void j26ShareAndInviteLinksAreShortLinksToTheLongLinks() throws Exception {
        String userId = login("inviter");
        String invite = unquote(host.resolve("inviteUser"));
        assertTrue(invite, invite.startsWith("https://share-links.example/"));
        String ref = unquote(host.resolve("shareRefInvite", "some-scene", userId, true, ""));
        assertTrue(ref.startsWith("https://share-links.example/"));
        // Both links start with the same short-link prefix but must differ, so the invite and the
        // scene reference do not share one link.
        assertFalse(ref.equals(invite));
        File image = jpeg(new File(host.activity.getCacheDir(), "picked.jpeg"));
        assertTrue(host.resolve("createShareDeepLink", "some-scene", "file://" + image).contains("CHOOSER"));
        assertTrue(new File(host.activity.getCacheDir(), "images/share.jpeg").length() > 0);
        // a picture the server does not have: no link
        assertEquals("false", host.resolve("createShareDeepLink", "some-scene",
                System.getProperty("realnote.baseUrl") + "public/previewImage/list_missing.webp"));
    }

    @Test
    public void j27LastViewedIsSentOncePerNoteWithinFifteenSeconds() throws Exception {
        String userId = login("viewer");
        host.call("updateSharedNoteLastViewed", "shared-1", userId);
        host.call("updateSharedNoteLastViewed", "shared-1", userId);
        host.call("updateSharedNoteLastViewed", "shared-2", userId);
        // Waits up to five seconds for the two distinct notes to be recorded, then 300 ms more so
        // that a third request, from the repeated shared-1 call, would have had time to arrive
        // before the count is checked.
        for (int i = 0; i < 100 && records("note/updateSharedNoteLastViewed").size() < 2; i++) Thread.sleep(50);
        Thread.sleep(300);
        List<Map<String, Object>> sent = records("note/updateSharedNoteLastViewed");
        assertEquals(2, sent.size());
        assertEquals(userId, sent.get(0).get("userId"));
        // The attach request is expected to carry the logged-in user's id even though only the
        // scene guids and owner are passed.
        host.manager().updateSharedNoteAttach("shared-1", "attached-1", "owner-1");
        for (int i = 0; i < 100 && records("note/attachSharedNote").isEmpty(); i++) Thread.sleep(50);
        Map<String, Object> attach = records("note/attachSharedNote").get(0);
        assertEquals("attached-1", attach.get("guidOfAttachedScene"));
        assertEquals(userId, attach.get("userId"));
    }

    @Test
    public void j28ScreenshotIsSavedSharedPutIntoTheGalleryAndDeleted() throws Exception {
        showArView();
        String uri = unquote(host.resolve("takeScreenshotAndShare"));
        assertTrue(uri, uri.startsWith("file://") && uri.endsWith("_screenshot.jpeg"));
        File shot = new File(uri.substring("file://".length()));
        assertTrue(shot.exists());
        host.call("openShareMenu");
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, whose stream extra must be the screenshot's
        // own file URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
        host.call("saveImageToGallery", uri);
        // Saving to the gallery is checked by the first insert recorded on the shadow content
        // resolver, which must target external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0).getUri());
        host.call("deleteScreenshotFile", uri);
        assertFalse(shot.exists());
    }

    @Test
    public void j29VideoRecordingStopsWithTheVideoFile() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);   // the device's camera offers only its "high" profile
        // Only QUALITY_HIGH is registered for camera 0, so recording has to work when that is the
        // one profile on offer.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        showArView();
        host.call("startVideoRecording");
        String path = unquote(host.resolve("stopVideoRecording"));
        assertTrue(path, path.endsWith("_video.mp4"));
        // The video is written next to the screenshots, in the screenshots directory.
        assertTrue(path.contains("/screenshots/"));
        host.call("openVideoShareMenu", "file://" + path);
        // Nothing was recorded to disk, and sharing a file that does not exist starts no activity.
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());   // nothing was written: no share
        // An empty file is enough for the share below, so the check is on the file existing, not
        // on its size.
        new File(path).createNewFile();
        host.call("openVideoShareMenu", "file://" + path);
        Intent share = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
    }

    @Test
    public void j30PickedPictureIsCopiedAndACancelSendsAnEmptyChoice() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "gallery.app.Pick";
        // Gives the pick intent a resolving activity in the shadow package manager so openGallery
        // has something to start.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        host.call("openGallery");
        Intent started = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        File picked = jpeg(new File(host.activity.getCacheDir(), "gallery/holiday.jpg"));
        host.events();
        // Delivers the picked file as the activity result; the chosePicture event then comes from
        // work that finishes after this call, so it is polled for up to five seconds.
        shadowOf(host.activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Object chosen = null;
        for (int i = 0; i < 100 && chosen == null; i++) {
            Thread.sleep(50);
            chosen = event("chosePicture");
        }
        // The copy keeps the full picked name and appends .webp, so holiday.jpg becomes
        // holiday.jpg.webp in the cache's images directory.
        assertTrue(String.valueOf(chosen), String.valueOf(chosen).contains("holiday.jpg.webp"));
        assertTrue(String.valueOf(chosen), String.valueOf(chosen).contains("width=40") && String.valueOf(chosen).contains("height=30"));
        assertTrue(new File(host.activity.getCacheDir(), "images/holiday.jpg.webp").exists());
        host.call("openGallery");
        started = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data still emits chosePicture, with an empty object as payload.
        shadowOf(host.activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        chosen = null;
        for (int i = 0; i < 100 && chosen == null; i++) {
            Thread.sleep(50);
            chosen = event("chosePicture");
        }
        assertEquals("{}", String.valueOf(chosen));
    }

    @Test
    public void j33ProfilePictureIsUploadedAndTheFallbackAvatarLiesInTheAvatarDirectory() throws Exception {
        String userId = login("portrait");
        File picture = jpeg(new File(host.activity.getCacheDir(), "me.jpg"));
        host.events();
        assertEquals("true", host.resolve("uploadProfilePicture", "file://" + picture));
        // Here the extension is replaced rather than appended: me.jpg becomes me.webp next to it
        // in the cache, unlike the gallery copy in j30.
        assertTrue(new File(host.activity.getCacheDir(), "me.webp").exists());
        assertTrue(String.valueOf(event("profilePictureUpdated")).contains(userId));
        String avatar = unquote(host.resolve("getFallbackAvatar"));
        assertEquals("file://" + AppPreferences.instance.getAvatarDirectory() + "fallback.jpg", avatar);
        assertTrue(avatar.contains("/profilePictures/"));
    }

    @Test
    public void j34And35ChatMessageIsSentAndPointsAreRedeemedForTheUser() throws Exception {
        String userId = login("chatter");
        assertEquals("true", host.resolve("sendChatLocalMessage", "hello"));
        host.events();
        // The listener is invoked directly with a complete message; the second call carries only
        // text and no sender or position, and must not stop the first from arriving.
        SocketIoClient.ChatLocalListener.INSTANCE.call(new JSONObject().put("userId", "u2").put("userName", "Kim")
                .put("text", "hi there").put("latitude", 52.5).put("longitude", 13.4).put("timestamp", "1700000000000"));
        SocketIoClient.ChatLocalListener.INSTANCE.call(new JSONObject().put("text", "no sender"));
        Object received = null;
        for (int i = 0; i < 100 && received == null; i++) {
            Thread.sleep(50);
            // Each round drains the batch of events and keeps the last receivedChatLocalMessage in
            // it.
            for (Map.Entry<String, Object> e : host.events()) if (e.getKey().equals("receivedChatLocalMessage")) received = e.getValue();
        }
        assertTrue(String.valueOf(received), String.valueOf(received).contains("hi there"));
        assertTrue(host.resolve("redeemPoints", "chatter@example.org").contains("success"));
        Map<String, Object> rewards = records("note/notifyAboutRewards").get(0);
        assertEquals("chatter@example.org", rewards.get("recipientEmail"));
        // The rewards record carries the user id under the lowercase key userid.
        assertEquals(userId, rewards.get("userid"));
    }

    @Test
    public void j36AnalyticsTimersConsentAndPerfItems() throws Exception {
        assertEquals("true", host.resolve("sendFirebaseEvent", "openedMap"));
        assertEquals("true", host.resolve("startFirebaseTimingEvent", "map?x=1"));
        assertEquals("true", host.resolve("stopFirebaseTimingEvent", "map?x=1"));
        // Stopping a timer that was never started still answers true.
        assertEquals("true", host.resolve("stopFirebaseTimingEvent", "never-started"));
        host.call("setKochavaAgreement", false);
        JSONArray items = new JSONArray(unquote(host.resolve("getPpmItems")));
        assertTrue(items.length() > 0);
        // Every listed key, including the name avarageMS as spelled, must be present on the first
        // item.
        for (String key : new String[] {"className", "name", "fullname", "trackingId", "fps", "avarageMS", "counter"}) {
            assertTrue(key, items.getJSONObject(0).has(key));
        }

        // A fatal React error schedules the restart and ends the process; the exit is trapped here.
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so only exits are intercepted.
            @Override public void checkPermission(java.security.Permission perm) {}
            // System.exit raises a SecurityException instead of ending the JVM, so the test
            // survives the fatal-error path.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            host.call("logFatalException", "render failed");
        } finally {
            // Restored in finally so the exit trap never outlives this call, whether or not the
            // exception propagates.
            System.setSecurityManager(null);
        }
        android.app.AlarmManager alarms = (android.app.AlarmManager) host.activity.getSystemService(android.content.Context.ALARM_SERVICE);
        // The restart is checked through the PendingIntent of the next scheduled alarm, whose
        // saved intent must target StartupActivity.
        Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void j37OnboardingAcceptedSetsTheTooltipFlagAndNeverSettles() throws Exception {
        host.events();
        assertEquals("true", host.resolve("showOnboarding"));
        Object shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            for (Map.Entry<String, Object> e : host.events()) if (e.getKey().equals("showOnboarding")) shown = e.getValue();
        }
        assertTrue(String.valueOf(shown), String.valueOf(shown).contains("onboardingShown"));
        // Accepting onboarding and opening the ratings view both leave their promises unsettled,
        // while the accept still writes the tooltip flag checked below.
        assertTrue(host.call("onboardingAccepted", true).startsWith("no answer"));
        assertTrue(host.call("openInAppRatingsView").startsWith("no answer"));
        assertTrue(AppPreferences.instance.getBoolean("one.realnote.app.tooltipsAlreadyShown"));
        assertTrue(host.call("setLookAroundNotShown").equals("returned"));
        // setLookAroundNotShown settles nothing but returns, and afterwards the look-around flag
        // reads false.
        assertFalse(AppPreferences.instance.isLookAroundShown());
    }

    @Test
    public void j31FavouredTemplatesGetPositionsInTheGivenOrderAndAreWrittenToFavorites() throws Exception {
        // Waits up to five seconds for the start-up template load so the reload below does not
        // overlap it.
        for (int i = 0; i < 100 && ContentTemplates.getInstance().getSdCardLoading(); i++) Thread.sleep(50);   // start-up load
        String models = Util.instance.getTypeDirectory("models", host.activity);
        File folder = new File(models, "tpl-chalk");
        folder.mkdirs();
        // A template is a folder holding modelPreview.json, whose name field is the template's
        // name, and a modelPreview.png preview.
        Files.write(new File(folder, "modelPreview.json").toPath(), "{\"name\":\"Chalk\"}".getBytes(StandardCharsets.UTF_8));
        jpeg(new File(folder, "modelPreview.png"));
        // An empty favorites file starts the test with no favoured templates.
        Files.write(new File(models, "favorites.txt").toPath(), new byte[0]);
        assertEquals("true", host.resolve("reloadContentTemplates"));
        // With no favourites the answer is an empty JSON string, not an empty array.
        assertEquals("\"\"", host.resolve("getFavouredContentTemplates"));
        host.call("setFavouredContentTemplates", new JSONArray().put("Nope").put("Chalk").put("Chalk"));
        // Unknown names are kept and the repeated name is written once, in the given order: Nope,
        // Chalk, Chalk becomes "Nope\nChalk\n".
        assertEquals("Nope\nChalk\n", new String(Files.readAllBytes(new File(models, "favorites.txt").toPath()), StandardCharsets.UTF_8));
        JSONArray favoured = new JSONArray(unquote(host.resolve("getFavouredContentTemplates")));
        assertEquals("Chalk", favoured.getJSONObject(0).getString("name"));
        // The position is the name's index in the given list; Nope took 0, so Chalk gets 1.
        assertEquals(1, favoured.getJSONObject(0).getInt("position"));
        host.call("setFavouredContentTemplates", new JSONArray());
        // Setting an empty list leaves the favorites file as it was.
        assertEquals("Nope\nChalk\n", new String(Files.readAllBytes(new File(models, "favorites.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(unquote(host.resolve("getPlaygroundModelImage", "tpl-chalk")).endsWith("tpl-chalk/modelPreview.png"));
        assertEquals("Chalk", new JSONObject(unquote(host.resolve("getModelFile", "model", "Chalk", "tpl-chalk"))).getString("name"));
        // A template folder that does not exist answers an empty object.
        assertEquals("{}", unquote(host.resolve("getModelFile", "model", "x", "no-such-template")));
        assertEquals("[]", unquote(host.resolve("getAttachableTemplates", "any-scene")));
    }

    /** The replacement server's assets (models and stickers) by guid. */
    @SuppressWarnings("unchecked")
    private static Map<String, File> assets() throws Exception {
        Field running = server.BackendServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Field assets = server.BackendServer.class.getDeclaredField("assets");
        assets.setAccessible(true);
        // The map is returned live, so putting or removing a guid changes what the running server
        // serves from then on.
        return (Map<String, File>) assets.get(running.get(null));
    }

    /** From now on the replacement server serves these bytes as the asset of the file's guid. */
    private static void serve(String fileName, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("served").toFile(), fileName);
        Files.write(file.toPath(), bytes);
        // The guid is the name up to its first dot, e.g. broken.zip serves as broken; a name
        // without a dot makes substring throw.
        assets().put(fileName.substring(0, fileName.indexOf('.')), file);
    }

    /** A zip of the given entries (name, text, name, text, ...). */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries come in name and text pairs; an odd count makes entries[i + 1] throw.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block closes the stream, which is when the zip's closing
        // directory is written.
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ModelManager.ModelInfo> models() throws Exception {
        Field models = ModelManager.class.getDeclaredField("models");
        models.setAccessible(true);
        // The static map is returned live, so entries put here are the ones ModelManager itself
        // sees.
        return (Map<String, ModelManager.ModelInfo>) models.get(null);
    }

    @Test
    public void j31And32AStarterModelWhoseArchiveBreaksOffIsNotPresentAndTheTemplatesStillAnswer() throws Exception {
        for (int i = 0; i < 100 && ContentTemplates.getInstance().getSdCardLoading(); i++) Thread.sleep(50);   // start-up load
        ContentTemplates.getInstance().resetLoaded();
        StringBuilder obj = new StringBuilder();
        // Two thousand vertex lines give the model real content, so the archive has data before
        // the zip's closing directory.
        for (int i = 0; i < 2000; i++) obj.append("v ").append(i).append(' ').append(i * i).append(" 0\n");
        byte[] whole = zip("model.obj", obj.toString(), "modelPreview.json", "{\"name\":\"Broken\"}");
        // Keeping only the first half drops the end of the archive, including the directory a zip
        // reader needs.
        serve("broken.zip", Arrays.copyOf(whole, whole.length / 2));   // the download broke off halfway
        login("starter");   // loads the templates with the server's starter models
        assertEquals("\"\"", host.resolve("getFavouredContentTemplates"));
        // The damaged download is reported as not present.
        assertEquals("false", host.resolve("checkIfModelPresentAndDownload", "broken"));
        assets().remove("broken");   // without it the templates load again
        assertEquals("true", host.resolve("reloadContentTemplates"));
        // Waits up to five seconds for the reload, which finishes after the call answers.
        for (int i = 0; i < 100 && !ContentTemplates.getInstance().getLoaded(); i++) Thread.sleep(50);
        assertTrue(ContentTemplates.getInstance().getLoaded());
    }

    @Test
    public void j31PlaygroundTemplatesAnswerWhenAModelPreviewIsNotJson() throws Exception {
        login("player");
        for (int i = 0; i < 100 && !ContentTemplates.getInstance().getLoaded(); i++) Thread.sleep(50);   // its template load
        serve("garbled.zip", zip("model.obj", "v 0 0 0\n", "modelPreview.json", "not json"));
        // A preview that is not JSON yields an empty list rather than a failure.
        assertEquals("[]", new JSONArray(unquote(host.resolve("getPlaygroundTemplates"))).toString());
    }

    /** A promise as the bridge hands one over, settling the given future. */
    private static Promise into(CompletableFuture<Object> answer) {
        return new Promise() {
            // Resolving completes the future with the value; both rejections complete it
            // exceptionally, a message becoming a plain Exception carrying it.
            @Override public void resolve(Object value) { answer.complete(value); }
            @Override public void reject(Throwable throwable) { answer.completeExceptionally(throwable); }
            @Override public void reject(String message) { answer.completeExceptionally(new Exception(message)); }
        };
    }

    @Test
    public void j31TwoCallersDuringOneTemplateLoadBothGetTheirAnswer() throws Exception {
        for (int i = 0; i < 100 && ContentTemplates.getInstance().getSdCardLoading(); i++) Thread.sleep(50);   // start-up load
        ContentTemplates.getInstance().resetLoaded();
        serve("slate.zip", zip("model.obj", "v 0 0 0\n", "modelPreview.json", "{\"name\":\"Slate\"}"));
        assertEquals("true", host.resolve("checkIfModelPresentAndDownload", "slate"));
        ModelManager.ModelInfo updating = new ModelManager.ModelInfo("slate");   // an update of it runs meanwhile
        // A locked entry for slate makes the template load started by login wait until it is
        // unlocked.
        updating.lockModel();
        models().put("slate", updating);
        login("twice");   // loads the templates with the server's starter models, waiting for the update
        // Waits until that load is running, so both callers below arrive during it.
        for (int i = 0; i < 100 && !ContentTemplates.getInstance().getSdCardLoading(); i++) Thread.sleep(20);
        CompletableFuture<Object> first = new CompletableFuture<>();
        CompletableFuture<Object> second = new CompletableFuture<>();
        for (CompletableFuture<Object> caller : Arrays.asList(first, second)) {
            Object before = ContentTemplates.getInstance().getLoadPromise();
            host.manager().getFavouredContentTemplates(into(caller));
            // Each caller waits until the load promise has changed, proving its request was
            // attached to the pending load before the next caller starts.
            for (int i = 0; i < 100 && ContentTemplates.getInstance().getLoadPromise() == before; i++) Thread.sleep(20);
        }
        // Releasing the lock lets the held load finish and answer both waiting callers.
        updating.unlockModel();
        for (int i = 0; i < 500 && !(first.isDone() && second.isDone()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // getNow returns "no answer" for an unsettled future, so a caller that was dropped shows
        // as that text instead of blocking.
        assertEquals("", second.getNow("no answer"));
        assertEquals("", first.getNow("no answer"));
    }

    @Test
    public void j32AModelMarkedAsNeededWhileItDownloadsKeepsThatDownload() throws Exception {
        ModelManager.ModelInfo downloading = new ModelManager.ModelInfo("pebble");
        downloading.lockModel();
        try {
            models().put("pebble", downloading);
            ModelManager.INSTANCE.markAsNeededInNearFuture("pebble");
            // Marking a model as needed while it is locked must keep the existing entry, not
            // replace it with a new one.
            assertSame(downloading, models().get("pebble"));
        } finally {
            // Unlocked in finally so the lock is released even when the assertion fails.
            downloading.unlockModel();
        }
    }

    @Test
    public void j31TemplatesTakenOffTheFavouritesAreNoLongerFavoured() throws Exception {
        for (int i = 0; i < 100 && ContentTemplates.getInstance().getSdCardLoading(); i++) Thread.sleep(50);   // start-up load
        String models = Util.instance.getTypeDirectory("models", host.activity);
        for (String name : new String[] {"Chalk", "Ink"}) {
            File folder = new File(models, "tpl-" + name);
            folder.mkdirs();
            Files.write(new File(folder, "modelPreview.json").toPath(), ("{\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            jpeg(new File(folder, "modelPreview.png"));
        }
        Files.write(new File(models, "favorites.txt").toPath(), new byte[0]);
        assertEquals("true", host.resolve("reloadContentTemplates"));
        host.call("setFavouredContentTemplates", new JSONArray().put("Chalk").put("Ink"));
        // A second call replaces the favoured set: Chalk, present before, is no longer favoured
        // once a list without it is given.
        host.call("setFavouredContentTemplates", new JSONArray().put("Ink"));
        JSONArray favoured = new JSONArray(unquote(host.resolve("getFavouredContentTemplates")));
        assertEquals(1, favoured.length());
        assertEquals("Ink", favoured.getJSONObject(0).getString("name"));
    }

    @Test
    public void j32StickersAreDownloadedIntoTheStickersDirectoryOnly() throws Exception {
        login("sticker");
        assertEquals("<svg id='star'/>", unquote(host.resolve("getSvgSticker", "sticker", "star.svg", "star")));
        assertTrue(new File(Util.instance.getTypeDirectory("stickers", host.activity), "star.svg").exists());
        // A name with a path step upward, or an empty name, answers null and writes nothing
        // outside the stickers directory.
        assertEquals("null", host.resolve("getSvgSticker", "sticker", "../star.svg", "star"));
        assertEquals("null", host.resolve("getSvgSticker", "sticker", "", "star"));
        assertFalse(new File(Util.instance.getTypeDirectory("stickers", host.activity), "../star.svg").exists());
    }

    @Test
    public void j38TestScenesAreShownOnTheFirstAddAndHiddenAgain() throws Exception {
        // Deleting with no test scene added yet still returns normally.
        assertEquals("returned", host.call("deleteLastTestScene"));
        host.call("addTestScene");
        // The first add also shows the test scenes; the second add below does not hide them.
        assertTrue(TestSceneGenerator.INSTANCE.isScenesShown());
        host.call("addTestScene");
        host.call("hideTestScenes");
        assertFalse(TestSceneGenerator.INSTANCE.isScenesShown());
        // Reinstating after hiding returns normally.
        assertEquals("returned", host.call("reinstateScenes"));
    }
}
