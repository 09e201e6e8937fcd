/*
 * Runs one end-to-end pass against server.BackendServer using the app's own HttpManager,
 * LoginManager, SceneUploadQueue and SocketIoClient. It logs in, uploads a scene and downloads it
 * back, shares it with a second user, and sends a local chat message to a raw socket.io client.
 * Each step needs the state left by the one before: the base and socket URLs, the app context and
 * a GPS fix must be set first. After that come the logged-in user, the uploaded scene and the
 * share. Kotlin suspend calls are run to completion on the test thread through run.
 */
package one.realnote.app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import one.realnote.app.Global;
import one.realnote.app.LocationMode;
import one.realnote.app.Scene;
import one.realnote.app.SceneManager;
import one.realnote.app.SocketIoClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The backend jobs against the replacement server (stubs/server), through the app's own network classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerJobsTest {
    /**
     * The same coordinates serve as the GPS fix, the scene location and the chat position, so both
     * socket clients end up at the same place.
     */
    private static final double LAT = 52.521, LNG = 13.401;
    private final HttpManager http = HttpManager.Companion.getInstance();

    /**
     * runBlocking blocks until the block finishes. A Java lambda becomes a Kotlin suspend block by
     * taking the Continuation as its second argument.
     */
    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    private static Map<String, Object> form(String... pairs) {
        Map<String, Object> form = new HashMap<>();
        // Arguments are read as key/value pairs. An odd count throws on pairs[i + 1], and for a
        // repeated key the later value wins.
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        return form;
    }

    private String login(String name, String password) throws Exception {
        // Returns only the reply's "message" field. Login succeeds only when this field is
        // "success".
        String reply = run((scope, c) -> LoginManager.instance.login("", name, password, false, c));
        return new JSONObject(reply).getString("message");
    }

    private String ownScenes(String userId) throws Exception {
        return http.fetchStringAsync("note/getOwnScenes", form("userId", userId, "skip", "0")).get();
    }

    @Test
    public void loginUploadDownloadShareAndChat() throws Exception {
        // The server starts first so that its URL can become the base URL before any request.
        System.setProperty("realnote.baseUrl", server.BackendServer.start());
        System.setProperty("realnote.socketUrl", server.BackendServer.socketUrl());
        String alice = server.BackendServer.addUser("alice", "secret-a");
        String bob = server.BackendServer.addUser("bob", "secret-b");
        // With a plain Application configured, the app context has to be handed to Global here.
        Global.INSTANCE.setAppContext(RuntimeEnvironment.getApplication());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enabling GPS and setting a last known fix lets location reads return these coordinates.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Scene.Companion.setScenesDirectory(Files.createTempDirectory("scenes") + "/");

        assertNotEquals("success", login("alice", "wrong"));
        assertEquals("success", login("alice", "secret-a"));
        assertEquals(alice, Global.INSTANCE.getUserId());
        assertTrue(!http.getConnectSid().isEmpty());

        // alice's scene goes up through the upload queue and comes back by guid unchanged
        Scene scene = new Scene();
        scene.setPlacementType(LocationMode.GPS);
        scene.getLocation().setLatitude(LAT);
        scene.getLocation().setLongitude(LNG);
        scene.setUserId(alice);
        scene.getContentDisplay().getContent().setUserId(alice);
        // The screenshot and target image files get a few bytes so that the upload has files to
        // send.
        Files.write(new File(scene.getScreenshotPath()).toPath(), new byte[] {1, 2, 3});
        Files.write(new File(scene.getTargetImagePathOrEmpty()).toPath(), new byte[] {4, 5, 6});
        scene.saveToLocalCache(false, false);
        // The JSON saved locally is the reference that the downloaded copy must match exactly.
        String sceneJson = new String(Files.readAllBytes(new File(scene.getJsonPath()).toPath()), StandardCharsets.UTF_8);
        SceneUploadQueue.Companion.getInstance().enqueueScene(scene);
        SceneManager.getInstance().uploadScenesAsync();
        // Polls every 100 ms for up to 20 s until the queue is empty. There is no assertion here,
        // but a scene that was never uploaded fails the download check below.
        for (long until = System.currentTimeMillis() + 20000; !SceneUploadQueue.Companion.getInstance().isEmpty() && System.currentTimeMillis() < until; ) {
            Thread.sleep(100);
        }
        File copy = new File(Scene.Companion.getCacheDirectory() + "copy.json");
        HttpManager.DownloadResult result = run((scope, c) -> http.downloadFile("note/getScene", copy.getPath(), form("guid", scene.getGuid()), c));
        assertEquals(HttpManager.DownloadResult.Downloaded, result);
        assertEquals(sceneJson, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertTrue(ownScenes(alice).contains(scene.getGuid()));

        // shared with bob, it is in bob's list
        JSONObject share = new JSONObject().put("sourceUserId", alice).put("isGpsNote", "true")
                .put("targetUserArray", new JSONArray().put(bob)).put("shareNoteGuid", scene.getGuid());
        // get() waits until the share request has finished. Bob then has to log in before his
        // scene list is read.
        http.fetchStringAsync("note/shareNote", form("data", share.toString())).get();
        assertEquals("success", login("bob", "secret-b"));
        assertTrue(ownScenes(bob).contains(scene.getGuid()));

        // a local chat message sent through SocketIoClient reaches another client at the same place
        Socket other = IO.socket(server.BackendServer.socketUrl());
        CountDownLatch entered = new CountDownLatch(1), received = new CountDownLatch(1);
        other.on("onEnterRoom", args -> entered.countDown());
        other.on("onChatLocal", args -> {
            if ("hello".equals(((JSONObject) args[0]).optString("text"))) received.countDown();
        });
        other.connect();
        // The raw client moves to the same position as bob, and onEnterRoom confirms it has joined
        // before alice's message is sent.
        other.emit("moveToPosition", new JSONObject().put("latitude", LAT).put("longitude", LNG).put("userId", bob));
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        SocketIoClient.INSTANCE.emitChatLocal(LAT, LNG, alice, "alice", "hello", String.valueOf(System.currentTimeMillis()));
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // Both socket connections are closed at the end.
        other.close();
        SocketIoClient.INSTANCE.disconnect();
    }
}
