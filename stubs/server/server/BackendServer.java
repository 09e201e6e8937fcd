// Stands in for the app's backend (its REST API under /api/ and its socket.io server), which cannot be had.
// Serves on 127.0.0.1 the account/*, note/* and public/* endpoints the app posts to (multipart forms) and the
// preview images it GETs, keeping in memory what it is sent and answering from it; socket.io (Engine.IO 3,
// as io.socket 1.0.x speaks it) relays note updates and local chat between the connected clients.
// Start by hand: BackendServer [restPort [socketPort [assetsDir]]] [user:password ...]; it prints the settings
// realnote.baseUrl and realnote.socketUrl to give the app. Models and stickers (public/downloadAssets) are the files
// of assetsDir (or of the setting realnote.server.assets), each named by its guid before the first dot.
package server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    static final ObjectMapper JSON = new ObjectMapper();

    static class User { String id, name, password, deviceToken; byte[] picture; Set<String> models = new HashSet<>(); }
    static class Scene { String guid, owner, json, lastModified, master; boolean deleted; Set<String> sharedWith = new LinkedHashSet<>(); }
    static class Match { String sceneGuid, userId, foundDate; byte[] json; }

    final Map<String, User> users = new LinkedHashMap<>();          // by name
    final Map<String, String> sessions = new HashMap<>();           // connect.sid -> user id
    final Map<String, Scene> scenes = new LinkedHashMap<>();        // by scene guid
    final Map<String, String[]> contents = new HashMap<>();         // content guid -> {scene guid, user id, "deleted"?}
    final Map<String, byte[]> files = new HashMap<>();              // "<kind>/<guid>" -> bytes
    final Map<String, File> assets = new TreeMap<>();               // asset guid -> file
    final List<Match> matches = new ArrayList<>();
    final List<Map<String, Object>> records = new ArrayList<>();   // invites, rewards, last-viewed times
    HttpServer http;
    SocketIOServer io;
    String baseUrl, socketUrl;

    private static BackendServer running;

    /**
     * Starts the server on free ports (once per process) and returns its base URL, e.g. http://127.0.0.1:PORT/api/.
     * The setting realnote.server.users ("name:password,...") registers users at the start.
     */
    public static synchronized String start() throws IOException {
        if (running == null) {
            running = new BackendServer(0, 0, System.getProperty("realnote.server.assets"));
            for (String u : System.getProperty("realnote.server.users", "").split(","))
                if (u.contains(":")) addUser(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
        }
        return running.baseUrl;
    }

    public static synchronized String socketUrl() { return running == null ? null : running.socketUrl; }

    /** Adds a registered user; returns its user id. */
    public static synchronized String addUser(String name, String password) { return running.register(name, password, UUID.randomUUID().toString()); }

    public static synchronized void stop() {
        if (running != null) { running.http.stop(0); running.io.stop(); running = null; }
    }

    public static void main(String[] args) throws IOException {
        List<String> a = new ArrayList<>(Arrays.asList(args)), users = new ArrayList<>();
        a.removeIf(s -> s.contains(":") && users.add(s));
        running = new BackendServer(a.size() > 0 ? Integer.parseInt(a.get(0)) : 0, a.size() > 1 ? Integer.parseInt(a.get(1)) : 0, a.size() > 2 ? a.get(2) : null);
        for (String u : users) System.out.println("user " + u + " id " + addUser(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1)));
        System.out.println("-Drealnote.baseUrl=" + running.baseUrl + " -Drealnote.socketUrl=" + running.socketUrl);
    }

    BackendServer(int port, int socketPort, String assetsDir) throws IOException {
        if (assetsDir != null && new File(assetsDir).isDirectory())
            for (File f : Objects.requireNonNull(new File(assetsDir).listFiles()))
                assets.put(f.getName().contains(".") ? f.getName().substring(0, f.getName().indexOf('.')) : f.getName(), f);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", ex -> {
            try { handle(ex); } catch (Exception e) { e.printStackTrace(); send(ex, 500, "text/plain", String.valueOf(e)); }
            finally { ex.close(); }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-http"); t.setDaemon(true); return t; }));
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";

        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(socketPort != 0 ? socketPort : freePort());
        io = new SocketIOServer(c);
        startSocketIo();
        socketUrl = "http://127.0.0.1:" + c.getPort();
    }

    static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    synchronized String register(String name, String password, String id) {
        User u = users.get(name);
        if (u == null) { u = new User(); u.id = id; u.name = name; u.password = password; users.put(name, u); }
        return u.id;
    }

    User userById(String id) { for (User u : users.values()) if (u.id.equals(id)) return u; return null; }

    // ---------------------------------------------------------------- REST

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        if (ex.getRequestMethod().equals("GET") && path.startsWith("public/previewImage/")) {
            String name = path.substring("public/previewImage/".length()), guid = name.replaceFirst("\\.[^.]*$", "");
            byte[] f = guid.startsWith("list_") ? files.get("list/" + guid.substring(5)) : files.get("screenshot/" + guid);
            if (f == null) send(ex, 404, "text/plain", "not found"); else send(ex, 200, name.endsWith(".jpeg") ? "image/jpeg" : "image/webp", f);
            return;
        }
        Map<String, Object> form = parseForm(ex);
        String sessionUser = sessions.get(cookie(ex, "connect.sid"));
        if (path.startsWith("account/loginLocal")) { login(ex, str(form, "username"), str(form, "password")); return; }
        if (path.startsWith("account/autoRegisterLocal")) {
            String adId = str(form, "adId");
            register(adId, "password", adId);
            login(ex, adId, "password");
            return;
        }
        if (path.startsWith("public/downloadAssets")) { downloadAsset(ex, str(form, "guid"), str(form, "timestamp")); return; }
        if (sessionUser == null) { send(ex, 403, "text/plain", "Forbidden"); return; }

        String guid = str(form, "guid");
        String userId = form.containsKey("userId") ? str(form, "userId") : sessionUser;
        switch (path) {
            case "account/saveDeviceToken": userById(sessionUser).deviceToken = str(form, "deviceToken"); ok(ex); break;
            case "note/uploadScene": uploadScene(ex, form, sessionUser); break;
            case "note/getScene": {
                Scene s = scenes.get(guid);
                if (s == null || s.deleted) send(ex, 404, "text/plain", "not found"); else send(ex, 200, "application/json", s.json);
                break;
            }
            case "note/getContentImage": file(ex, "content/" + guid); break;
            case "note/getImageAnchorCluster": file(ex, "cluster/" + guid); break;
            case "note/getTargetImage": file(ex, "target/" + guid); break;
            case "note/getScreenshotImage": file(ex, "screenshot/" + guid); break;
            case "note/isSceneDeleted": send(ex, 200, "text/plain", String.valueOf(scenes.containsKey(guid) && scenes.get(guid).deleted)); break;
            case "note/deleteScene": {
                Scene s = scenes.get(guid);
                if (s == null || s.deleted) { send(ex, 404, "text/plain", "not found"); break; }
                s.deleted = true;
                ok(ex);
                break;
            }
            case "note/deleteContent": {
                String[] c = contents.get(guid);
                if (c == null) { send(ex, 404, "text/plain", "not found"); break; }
                c[2] = "deleted";
                ok(ex);
                break;
            }
            case "note/getNearScenes": nearScenes(ex, form); break;
            case "note/getAttachedScenes": {
                List<Scene> list = new ArrayList<>();
                for (Scene s : scenes.values()) if (!s.deleted && guid != null && guid.equals(s.master)) list.add(s);
                sendList(ex, list, 0, Integer.MAX_VALUE);
                break;
            }
            case "note/getOwnScenes": {
                List<Scene> list = new ArrayList<>();
                for (Scene s : scenes.values()) if (!s.deleted && (userId.equals(s.owner) || s.sharedWith.contains(userId))) list.add(s);
                list.sort((x, y) -> y.lastModified.compareTo(x.lastModified));
                sendList(ex, list, intOf(form, "skip", 0), intOf(form, "limit", Integer.MAX_VALUE));
                break;
            }
            case "note/shareNote": shareNote(ex, form, sessionUser); break;
            case "note/attachSharedNote":
            case "note/updateSharedNoteAttach": {
                Scene s = scenes.get(str(form, "guidOfAttachedScene"));
                if (s != null) s.master = str(form, "shareNoteGuid");
                record(path, form, sessionUser);
                ok(ex);
                break;
            }
            case "note/addMatch": {
                Match m = new Match();
                m.sceneGuid = str(form, "sceneGuid"); m.userId = userId; m.foundDate = str(form, "foundDate");
                m.json = form.get("json") instanceof byte[] ? (byte[]) form.get("json") : null;
                matches.add(m);
                ok(ex);
                break;
            }
            case "note/getMatch": {
                byte[] found = null;
                for (Match m : matches) if (m.json != null && m.sceneGuid.equals(str(form, "sceneGuid")) && m.foundDate.equals(str(form, "foundDate"))) found = m.json;
                if (found == null) send(ex, 404, "text/plain", "not found"); else send(ex, 200, "application/json", found);
                break;
            }
            case "note/getUsersFromMatches": {
                ArrayNode arr = JSON.createArrayNode();
                int skip = intOf(form, "skip", 0);
                for (Match m : matches) {
                    if (!m.sceneGuid.equals(str(form, "sceneGuid")) || skip-- > 0) continue;
                    User u = userById(m.userId);
                    arr.addObject().put("userId", m.userId).put("username", u == null ? null : u.name).put("foundDate", m.foundDate);
                }
                send(ex, 200, "application/json", arr.toString());
                break;
            }
            case "note/uploadProfilePicture": {
                Object pic = form.get("profilePicture");
                if (!(pic instanceof byte[]) || userById(userId) == null) { send(ex, 400, "text/plain", "failed"); break; }
                userById(userId).picture = (byte[]) pic;
                send(ex, 200, "text/plain", "success");
                break;
            }
            case "note/getStarterModels":
            case "note/getPlaygroundTemplates":
            case "note/getPreviewAssets": {
                ArrayNode arr = JSON.createArrayNode();
                for (Map.Entry<String, File> a : assets.entrySet())   // models are the zipped assets, stickers are not
                    if (a.getValue().getName().endsWith(".zip")) arr.addObject().put("guid", a.getKey());
                send(ex, 200, "application/json", arr.toString());
                break;
            }
            case "note/checkUserModelCollection": {
                User u = userById(userId);
                boolean isNew = u != null && assets.containsKey(str(form, "modelName")) && u.models.add(str(form, "modelName"));
                send(ex, 200, "application/json", JSON.createObjectNode().put("isNew", isNew).toString());
                break;
            }
            case "note/invitedUserActive":
            case "note/inviteUser":
            case "note/notifyAboutRewards":
            case "note/updateSharedNoteLastViewed": record(path, form, sessionUser); ok(ex); break;
            default: send(ex, 404, "text/plain", "unknown endpoint " + path);
        }
    }

    void login(HttpExchange ex, String name, String password) throws IOException {
        User u = name == null ? null : users.get(name.trim());
        if (u == null || !u.password.equals(password)) {
            send(ex, 401, "application/json", JSON.createObjectNode().put("message", u == null ? "unknownUser" : "wrongPassword").toString());
            return;
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, u.id);
        ex.getResponseHeaders().add("Set-Cookie", "connect.sid=" + sid + "; Path=/; HttpOnly");
        ObjectNode o = JSON.createObjectNode().put("message", "success").put("userId", u.id).put("username", u.name)
                .put("sessionId", sid).put("userstate", "User").put("showWelcomeScenes", true);
        send(ex, 200, "application/json", o.toString());
    }

    void uploadScene(HttpExchange ex, Map<String, Object> form, String sessionUser) throws IOException {
        JsonNode scene = JSON.readTree(str(form, "scene"));
        String guid = scene.path("guid").asText(scene.path("sceneGuid").asText(""));
        if (guid.isEmpty()) { send(ex, 400, "text/plain", "scene without guid"); return; }
        Scene s = scenes.computeIfAbsent(guid, g -> new Scene());
        s.guid = guid;
        s.json = str(form, "scene");
        s.deleted = false;
        s.owner = sessionUser;
        s.lastModified = scene.path("lastModified").asText(Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        if (scene.hasNonNull("masterSceneGuid")) s.master = scene.get("masterSceneGuid").asText();
        String contentGuid = null;
        for (JsonNode c : JSON.readTree(str(form, "guid") == null ? "[]" : str(form, "guid"))) {
            contentGuid = c.path("guid").asText();
            if (c.hasNonNull("userId")) s.owner = c.get("userId").asText();
            contents.put(contentGuid, new String[] {guid, s.owner, null});
        }
        store(form, "targetImage", "target/" + guid);
        store(form, "screenshotImage", "screenshot/" + guid);
        store(form, "listImage", "list/" + guid);
        if (contentGuid != null) store(form, "contentImage0", "content/" + contentGuid);
        if (form.get("imageAnchorCluster") instanceof byte[]) {
            String cluster = JSON.readTree((byte[]) form.get("imageAnchorCluster")).path("guid").asText("");
            store(form, "imageAnchorCluster", "cluster/" + cluster);
            store(form, "targetImage", "target/" + cluster);   // the target image of a matched scene is asked for by its first cluster
        }
        ok(ex);
    }

    void nearScenes(HttpExchange ex, Map<String, Object> form) throws IOException {
        double lat = Double.parseDouble(str(form, "latitude")), lng = Double.parseDouble(str(form, "longitude"));
        double radius = Double.parseDouble(str(form, "radius"));
        String scope = str(form, "scope");
        List<Scene> list = new ArrayList<>();
        for (Scene s : scenes.values()) {
            if (s.deleted || s.master != null) continue;
            JsonNode o = listEntry(s), coords = o.path("geoLocation").path("coordinates"), scopes = o.path("contentDisplays").path(0).path("scopes");
            if (!coords.isArray() || coords.size() < 2 || distance(lat, lng, coords.get(1).asDouble(), coords.get(0).asDouble()) > radius) continue;
            if (scope != null && scopes.isArray() && scopes.size() > 0 && !scopes.toString().contains("\"" + scope + "\"")) continue;
            list.add(s);
        }
        sendList(ex, list, 0, intOf(form, "limit", Integer.MAX_VALUE));
    }

    void shareNote(HttpExchange ex, Map<String, Object> form, String sessionUser) throws IOException {
        JsonNode data = form.containsKey("data") ? JSON.readTree(str(form, "data")) : JSON.valueToTree(form);
        String guid = data.path("shareNoteGuid").asText();
        Scene s = scenes.get(guid);
        if (s == null || s.deleted) { send(ex, 404, "application/json", "[]"); return; }
        JsonNode targets = data.path("targetUserArray");
        for (JsonNode t : targets.isArray() ? targets : JSON.createArrayNode().add(targets.asText())) s.sharedWith.add(t.asText());
        record("note/shareNote", form, sessionUser);
        ArrayNode arr = JSON.createArrayNode();
        for (String t : s.sharedWith) arr.addObject().put("userId", t).put("shareNoteGuid", guid);
        send(ex, 200, "application/json", arr.toString());
    }

    void downloadAsset(HttpExchange ex, String guid, String timestamp) throws IOException {
        File f = guid == null ? null : assets.get(guid);
        if (f == null) { send(ex, 404, "text/plain", "not found"); return; }
        if (timestamp != null && !timestamp.isEmpty() && f.lastModified() <= java.time.OffsetDateTime.parse(timestamp).toInstant().toEpochMilli()) {
            send(ex, 204, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** A list element: the stored scene with guid, lastModified and a top-level geoLocation added where absent. */
    ObjectNode listEntry(Scene s) throws IOException {
        ObjectNode o = (ObjectNode) JSON.readTree(s.json);
        if (!o.has("guid")) o.put("guid", s.guid);
        if (!o.has("lastModified")) o.put("lastModified", s.lastModified);
        JsonNode loc = o.path("contentDisplays").path(0).path("geoLocation");
        if (!o.has("geoLocation") && !loc.isMissingNode()) o.set("geoLocation", loc);
        return o;
    }

    void sendList(HttpExchange ex, List<Scene> list, int skip, int limit) throws IOException {
        ArrayNode arr = JSON.createArrayNode();
        for (int i = skip; i < list.size() && arr.size() < limit; i++) arr.add(listEntry(list.get(i)));
        send(ex, 200, "application/json", arr.toString());
    }

    void record(String path, Map<String, Object> form, String user) {
        Map<String, Object> r = new LinkedHashMap<>(form);
        r.put("path", path); r.put("sessionUser", user); r.put("time", Instant.now().toString());
        records.add(r);
    }

    void store(Map<String, Object> form, String part, String key) { if (form.get(part) instanceof byte[]) files.put(key, (byte[]) form.get(part)); }

    void file(HttpExchange ex, String key) throws IOException {
        if (files.containsKey(key)) send(ex, 200, "application/octet-stream", files.get(key)); else send(ex, 404, "text/plain", "not found");
    }

    void ok(HttpExchange ex) throws IOException { send(ex, 200, "application/json", "{\"message\":\"success\"}"); }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String str(Map<String, Object> form, String name) {
        Object v = form.get(name);
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
    }

    static int intOf(Map<String, Object> form, String name, int dflt) { return form.get(name) == null ? dflt : Integer.parseInt(str(form, name)); }

    static String cookie(HttpExchange ex, String name) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) if (c.trim().startsWith(name + "=")) return c.trim().substring(name.length() + 1);
        return null;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException { send(ex, status, type, body.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        if (status != 204) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts become Strings, file parts (those with a filename) byte arrays. */
    static Map<String, Object> parseForm(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> form = new LinkedHashMap<>();
        if (type == null || !type.contains("boundary=")) return form;
        byte[] delim = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
            if (n.find()) form.put(n.group(1), f.find() ? data : new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        return form;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- socket.io

    /** A room is a cell of about 1 km: latitude and longitude to two decimals. */
    static String cell(Map<?, ?> d) {
        if (!(d.get("latitude") instanceof Number && d.get("longitude") instanceof Number)) return null;
        return String.format(Locale.ROOT, "%.2f:%.2f", ((Number) d.get("latitude")).doubleValue(), ((Number) d.get("longitude")).doubleValue());
    }

    static String roomOf(Map<?, ?> d, SocketIOClient client) {
        if (d.get("room") != null) return String.valueOf(d.get("room"));
        return cell(d) != null ? cell(d) : client.get("room");
    }

    void relay(String event, Map<?, ?> d, SocketIOClient from) {
        String room = roomOf(d, from);
        if (room != null) io.getRoomOperations(room).sendEvent(event, from, d);
    }

    static void received(AckRequest ack) { if (ack.isAckRequested()) ack.sendAckData("received"); }

    void startSocketIo() {
        io.addEventListener("moveToPosition", Map.class, (client, d, ack) -> {
            String room = cell(d), old = client.get("room");
            if (room != null && !room.equals(old)) {
                if (old != null) client.leaveRoom(old);
                client.joinRoom(room);
                client.set("room", room);
                Map<String, Object> enter = new LinkedHashMap<>();
                enter.put("room", room);
                enter.put("numberOfUsers", io.getRoomOperations(room).getClients().size());
                client.sendEvent("onEnterRoom", enter);
            }
            received(ack);
        });
        io.addEventListener("chatLocal", Map.class, (client, d, ack) -> relay("onChatLocal", d, client));
        io.addEventListener("deleteNote", Map.class, (client, d, ack) -> { relay("onNoteDeleted", d, client); received(ack); });
        io.addEventListener("updateNote", Map.class, (client, d, ack) -> {
            relay(d.get("masterSceneGuid") != null ? "onAttachedUpdated" : "onNoteUpdated", d, client);
            received(ack);
        });
        io.addEventListener("observeSharedNote", Map.class, (client, d, ack) -> {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("masterSceneGuid", d.get("sharedGuid"));
            o.put("userId", d.get("userId"));
            io.getBroadcastOperations().sendEvent("onObserveSharedNote", client, o);
            received(ack);
        });
        io.start();
    }
}
