/*
 * Sends the game and site requests to the server as HTTP calls on a shared daemon thread pool, and
 * turns every reply into a Gson JsonObject. Form calls go through postForm (multipart) or
 * postUrlEncoded, and cb_action calls go through cb or cbPost; all of them end in doPost or doGet
 * and then parseJson, which turns empty, non-JSON or non-object bodies into objects with success
 * and error fields. The CookieManager, installed as the JVM-wide default, carries the site cookie
 * from one call to the next. The game calls that send a token stop early with a "No token" result
 * until authExisting has stored session.gameToken. onGl hands a finished future back to the libGDX
 * GL thread when an app is running.
 */
package cloud.cyritro.mycraft.net;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client for the Cloudlife web API. Game requests are multipart form posts
 * to {@code ?page=cloudlife} with a {@code mycraft_action} field; site
 * requests go to {@code index.php} with {@code action} or {@code cb_action}.
 *
 * Requests run on a background pool; {@link #onGl} hands results back
 * through {@link Callback} on the GL thread.
 */
public final class ApiClient {

    /**
     * The 15 s connect limit applies to every request; the 30 s read limit covers the form and GET
     * calls, while getBytes sets its own 60 s read limit.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Shared with callers: authExisting and getServerTime write its fields from pool threads, and
     * every token-bearing call reads gameToken before it submits work.
     */
    private final Session session;
    /** Keeps the PHP session across requests, like a browser does. */
    private final CookieManager cookies = new CookieManager();
    /**
     * A cached pool starts threads on demand and reuses idle ones. Daemon threads mean a request
     * still in flight never keeps the JVM alive at exit.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloudlife-net");
        t.setDaemon(true);
        return t;
    });

    public ApiClient(Session session) {
        this.session = session;
        // ACCEPT_ALL stores every cookie a reply sets, instead of applying CookiePolicy's default
        // origin checks.
        cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Installing the manager as the JVM-wide default is what makes HttpURLConnection attach
        // and store cookies on its own. A later ApiClient replaces it, so only the newest
        // instance's store is used.
        CookieHandler.setDefault(cookies);
    }

    public Session session() {
        return session;
    }

    /** Stops the background pool. */
    public void close() {
        // shutdownNow interrupts running requests. After it, any call that submits to the pool is
        // rejected by the executor.
        pool.shutdownNow();
    }

    /**
     * Any failure while building or sending is wrapped in RuntimeException, so the future
     * completes exceptionally with a CompletionException around it. HTTP error statuses do not
     * fail the future, because doPost reads the error body instead.
     */
    private CompletableFuture<JsonObject> postForm(String url, Map<String, String> fields) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                MultipartBuilder mp = new MultipartBuilder();
                for (Map.Entry<String, String> e : fields.entrySet()) mp.field(e.getKey(), e.getValue());
                // The boundary from this same builder must label the Content-Type, since it marks
                // where each part of the body starts and ends.
                byte[] body = mp.buildBytes();
                String ct = "multipart/form-data; boundary=" + mp.boundary();
                return parseJson(doPost(url, ct, body));
            } catch (Exception e) { throw new RuntimeException(e); }
        }, pool);
    }

    /**
     * Pairs are joined as key=value with '&'; for example {username: "a b"} becomes
     * "username=a+b". Null values are sent as empty strings, which matters only for maps that
     * allow nulls, because Map.of callers throw NullPointerException before this runs.
     */
    private CompletableFuture<JsonObject> postUrlEncoded(String url, Map<String, String> fields) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                StringBuilder body = new StringBuilder();
                // The flag keeps the '&' separator out in front of the first pair.
                boolean first = true;
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    if (!first) body.append('&');
                    body.append(urlEncodeUtf8(e.getKey())).append('=').append(urlEncodeUtf8(e.getValue() == null ? "" : e.getValue()));
                    first = false;
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                return parseJson(doPost(url, "application/x-www-form-urlencoded", bytes));
            } catch (Exception e) { throw new RuntimeException(e); }
        }, pool);
    }

    /**
     * Writes the body, then reads either the normal stream or, for status 400 and above, the error
     * stream. Server error bodies are therefore parsed like any other reply instead of surfacing
     * as exceptions from getInputStream.
     */
    private String doPost(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("User-Agent", "Cloudlife-Java/1.0");
        // The length is set to the byte count of the encoded body, not to the character count of
        // its text.
        conn.setRequestProperty("Content-Length", Integer.toString(body.length));
        // The body must be written and flushed before getResponseCode, which completes the request
        // and reads the status line.
        conn.getOutputStream().write(body);
        conn.getOutputStream().flush();
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // A missing stream becomes "", which parseJson reports as "Empty response".
        if (in == null) return "";
        // Try-with-resources closes the stream, and the finally block then disconnects on success
        // and on read errors alike.
        try (InputStream stream = in) { return readUtf8(stream); }
        finally { conn.disconnect(); }
    }

    /** {@code URLEncoder.encode} as UTF-8, without the checked exception. */
    private static String urlEncodeUtf8(String value) {
        try {
            // The AssertionError cannot fire in practice, because every Java platform is required
            // to support UTF-8.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 unsupported", e);
        }
    }

    /** Reads the whole stream as UTF-8. */
    private static String readUtf8(InputStream in) throws IOException {
        // Collects all the bytes first and decodes once at the end, so a multibyte character split
        // across two 4 KB reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Never throws; every outcome is a JsonObject. Empty input, text without a bracket and
     * unparsable JSON each yield {success:false, error:...}, the same shape that empty() builds.
     */
    private static JsonObject parseJson(String body) {
        if (body == null || body.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("error", "Empty response");
            return o;
        }
        // Skip any leading text ahead of the JSON.
        int start = -1;
        // Finds the first '{' or '['. Given "Notice: x\n{\"success\":true}", start lands on the
        // '{' and the notice text is ignored.
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{' || c == '[') { start = i; break; }
        }
        if (start < 0) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            // Math.min caps the preview at 120 characters and still handles bodies shorter than
            // that.
            o.addProperty("error", "Non-JSON response: " + body.substring(0, Math.min(120, body.length())));
            return o;
        }
        try {
            JsonElement el = JsonParser.parseString(body.substring(start));
            // Objects come back as they are, even when they lack a success field; callers test
            // has("success") first.
            if (el.isJsonObject()) return el.getAsJsonObject();
            // Non-object JSON is wrapped, so "[1,2]" becomes {"data":[1,2],"success":true}.
            JsonObject wrap = new JsonObject();
            wrap.add("data", el);
            wrap.addProperty("success", true);
            return wrap;
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("error", "JSON parse error: " + e.getMessage());
            return o;
        }
    }

    /**
     * Every mycraft_action request is posted to this single resolved endpoint.
     */
    private String gameUrl() {
        return session.resolveUrl("?page=cloudlife");
    }

    // ---- auth --------------------------------------------------------------

    /** Login form post to index.php. */
    public CompletableFuture<JsonObject> login(String username, String password) {
        // Unlike the other site calls, the login is URL-encoded rather than multipart. Any cookie
        // the reply sets stays in the CookieManager for later calls. Map.of throws
        // NullPointerException here if any argument is null.
        return postUrlEncoded(session.resolveUrl("index.php"), Map.of(
                "login_submit", "1", "username", username, "password", password));
    }

    /** Register form post to index.php. */
    public CompletableFuture<JsonObject> register(String username, String email,
                                                  String password, String confirmPassword) {
        // Sent URL-encoded like login; a null argument makes Map.of throw before any request
        // starts.
        return postUrlEncoded(session.resolveUrl("index.php"), Map.of(
                "register_submit", "1", "username", username, "email", email,
                // The password field is named "passwordr".
                "passwordr", password, "confirm_password", confirmPassword));
    }

    /** Lists the providers linked to the current site account. */
    public CompletableFuture<JsonObject> linkedProviders() {
        // Carries no token; the request relies only on the cookie stored from the login or from
        // useSessionCookie.
        return postForm(siteUrl(), Map.of("action", "linked_providers"));
    }

    /** Claims an OAuth handoff token with the site. */
    public CompletableFuture<JsonObject> claimHandoff(String token) {
        // The token travels in the "handoff" field, and the cookie store keeps whatever cookies
        // the reply sets.
        return postForm(siteUrl(), Map.of("action", "oauth_handoff_claim", "handoff", token));
    }

    /** Uses the site session to obtain the game token, player id and signature, stored in the session. */
    public CompletableFuture<JsonObject> authExisting() {
        // The reply's fields are copied into the session only when success is true, and each field
        // is optional. A null or absent player_id leaves the old value in place. connected becomes
        // true even if no token came back. thenApply usually runs on a pool thread, so these
        // writes happen off the caller's thread.
        return postForm(gameUrl(), Map.of("mycraft_action", "auth_existing")).thenApply(o -> {
            if (o.has("success") && o.get("success").getAsBoolean()) {
                if (o.has("token")) session.gameToken = o.get("token").getAsString();
                if (o.has("player_id") && !o.get("player_id").isJsonNull())
                    session.playerId = o.get("player_id").getAsInt();
                if (o.has("signature")) session.signature = o.get("signature").getAsString();
                session.connected = true;
            }
            return o;
        });
    }

    // ---- game protocol -----------------------------------------------------

    public CompletableFuture<JsonObject> heartbeat() {
        // A missing token gives an already-completed failure object, not an exception, so callers
        // handle it exactly like a server-side {success:false}. The other token calls below repeat
        // this check.
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "heartbeat", "token", session.gameToken));
    }

    /**
     * get_server_time is sent without a token. It also derives
     * {@link Session#serverTimeOffset} from the round trip.
     */
    public CompletableFuture<JsonObject> getServerTime(long sentAtMs) {
        // The caller should take sentAtMs just before calling. The arithmetic treats server_time
        // as milliseconds and adds half the round trip, assuming latency is the same in both
        // directions. Example: sent at 1000, reply at 1200, server_time 5000: adjusted is 5000 +
        // 100 = 5100, and the offset is 5100 - 1200 = 3900.
        return postForm(gameUrl(), Map.of("mycraft_action", "get_server_time")).thenApply(o -> {
            if (o.has("success") && o.get("success").getAsBoolean() && o.has("server_time")) {
                long serverNow = o.get("server_time").getAsLong();
                long adjusted = serverNow + (System.currentTimeMillis() - sentAtMs) / 2;
                session.serverTimeOffset = adjusted - System.currentTimeMillis();
            } else {
                // No usable server time: assume no skew.
                session.serverTimeOffset = 0L;
            }
            return o;
        });
    }

    public CompletableFuture<JsonObject> getPosition() {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "get_position", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> updatePosition(double x, double y, double z) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // Each coordinate goes through WebCoords.out and is then formatted to two decimals with
        // Locale.US, so the separator is '.' in any default locale; for example, 3.14159 becomes
        // "3.14".
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "update_position", "token", session.gameToken,
                "x", String.format(Locale.US, "%.2f", WebCoords.out(x)),
                "y", String.format(Locale.US, "%.2f", WebCoords.out(y)),
                "z", String.format(Locale.US, "%.2f", WebCoords.out(z))));
    }

    public CompletableFuture<JsonObject> getPlayers() {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "get_players", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> getChunk(int chunkX, int chunkZ) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // Chunk indices are sent as plain decimal strings.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "get_chunk", "token", session.gameToken,
                "chunk_x", Integer.toString(chunkX), "chunk_z", Integer.toString(chunkZ)));
    }

    /** Asks the server which of the given chunks changed, given their known versions (both as JSON). */
    public CompletableFuture<JsonObject> checkChunkUpdates(String chunksJson, String versionsJson) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // Both JSON strings are forwarded exactly as given; nothing here parses or checks them.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "check_chunk_updates", "token", session.gameToken,
                "chunks", chunksJson, "versions", versionsJson));
    }

    public CompletableFuture<JsonObject> placeBlock(int x, int y, int z, String blockType, String metadataJson) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // A HashMap is used because metadata is optional, and Map.of cannot add an entry
        // conditionally.
        Map<String, String> fields = new HashMap<>();
        fields.put("mycraft_action", "place_block");
        fields.put("token", session.gameToken);
        fields.put("x", Integer.toString(x));
        fields.put("y", Integer.toString(y));
        fields.put("z", Integer.toString(z));
        fields.put("block_type", blockType);
        // Null or empty metadata leaves out the field entirely rather than sending an empty value.
        if (metadataJson != null && !metadataJson.isEmpty()) fields.put("metadata", metadataJson);
        return postForm(gameUrl(), fields);
    }

    public CompletableFuture<JsonObject> breakBlock(int x, int y, int z) {
        // Breaking a block is sent as placing "air" with no metadata, through the same place_block
        // action.
        return placeBlock(x, y, z, "air", null);
    }

    // ---- TARDIS --------------------------------------------------------------

    public CompletableFuture<JsonObject> usePortal(int x, int y, int z) {
        // Like the other TARDIS actions that take x, y and z, this one sends the coordinates as
        // integer strings next to the token.
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "use_portal", "token", session.gameToken,
                "x", Integer.toString(x), "y", Integer.toString(y), "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> toggleDoor(int x, int y, int z) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "toggle_door", "token", session.gameToken,
                "x", Integer.toString(x), "y", Integer.toString(y), "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> enterTardis(int x, int y, int z) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "enter_tardis", "token", session.gameToken,
                "x", Integer.toString(x), "y", Integer.toString(y), "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> createTardis(int x, int y, int z) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "tardis_create", "token", session.gameToken,
                "x", Integer.toString(x), "y", Integer.toString(y), "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> tardisWaypointsList() {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "tardis_waypoints_list", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> tardisWaypointSave(String name) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // The name is sent as given; a null name makes Map.of throw NullPointerException at call
        // time.
        return postForm(gameUrl(), Map.of("mycraft_action", "tardis_waypoint_save", "token", session.gameToken,
                "name", name));
    }

    public CompletableFuture<JsonObject> tardisTravel(String selector) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // The selector string is passed through unchanged; how it is read is up to the server.
        return postForm(gameUrl(), Map.of("mycraft_action", "tardis_travel", "token", session.gameToken,
                "selector", selector));
    }

    public CompletableFuture<JsonObject> getPlayerState() {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        return postForm(gameUrl(), Map.of("mycraft_action", "get_player_state", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> textCommand(String command) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // The command text is sent raw in one field, and a null command throws from Map.of.
        return postForm(gameUrl(), Map.of("mycraft_action", "text_command", "token", session.gameToken, "command", command));
    }

    public CompletableFuture<JsonObject> getGlobalChat(long lastId) {
        if (session.gameToken == null) return CompletableFuture.completedFuture(empty("No token"));
        // lastId is sent as a decimal string in last_id.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "get_global_chat", "token", session.gameToken,
                "last_id", Long.toString(lastId)));
    }

    // ---- community: direct user messages + cb_action -----------------------

    private String siteUrl() {
        // The same endpoint as login and register, resolved fresh on every call.
        return session.resolveUrl("index.php");
    }

    public CompletableFuture<JsonObject> getImConversations() {
        // The message calls send no game token. They depend on the site cookie alone, so they need
        // a prior login or a cookie restored with useSessionCookie.
        return postForm(siteUrl(), Map.of("action", "msg_get_conversations"));
    }

    public CompletableFuture<JsonObject> getImMessages(int userId, long lastId) {
        return postForm(siteUrl(), Map.of(
                "action", "msg_get_messages", "user_id", Integer.toString(userId),
                "last_id", Long.toString(lastId)));
    }

    public CompletableFuture<JsonObject> sendImMessage(int receiverId, String message) {
        // A null message is turned into "" because Map.of rejects null values.
        return postForm(siteUrl(), Map.of(
                "action", "msg_send_message", "receiver_id", Integer.toString(receiverId),
                "message", message == null ? "" : message));
    }

    public CompletableFuture<JsonObject> searchImUsers(String query) {
        // A null query is likewise sent as an empty string.
        return postForm(siteUrl(), Map.of("action", "msg_search_users", "query", query == null ? "" : query));
    }

    public CompletableFuture<JsonObject> getFriendsList() {
        return postForm(siteUrl(), Map.of("action", "get_friends_list"));
    }

    /** A GET to index.php with cb_action. {@code params} are appended as
     * query args; entries with null values are skipped. */
    public CompletableFuture<JsonObject> cb(String action, Map<String, String> params) {
        // Builds the GET URL with an encoded action and encoded params, skipping null values. For
        // example, cb("feed", {page:"2"}) requests index.php?cb_action=feed&page=2&_=<millis>. The
        // timestamp makes every URL distinct, so caches never answer the request. The reply goes
        // through checkCb, so {success:false} completes the future exceptionally with a
        // CbException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                StringBuilder url = new StringBuilder(siteUrl())
                        .append("?cb_action=").append(urlEncodeUtf8(action));
                if (params != null) for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() == null) continue;
                    url.append('&').append(urlEncodeUtf8(e.getKey())).append('=')
                            .append(urlEncodeUtf8(e.getValue()));
                }
                // Cache-buster.
                url.append("&_=").append(System.currentTimeMillis());
                return checkCb(parseJson(doGet(url.toString())));
            } catch (IOException e) { throw new RuntimeException(e); }
        }, pool);
    }
    /**
     * Same as cb(action, params) with no extra query arguments.
     */
    public CompletableFuture<JsonObject> cb(String action) { return cb(action, null); }

    /** cb_action POST with a JSON body. */
    public CompletableFuture<JsonObject> cbPost(String action, JsonObject body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A null body is sent as the empty JSON object "{}".
                byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                return checkCb(parseJson(doPost(siteUrl() + "?cb_action=" + urlEncodeUtf8(action),
                        "application/json", bytes)));
            } catch (IOException e) { throw new RuntimeException(e); }
        }, pool);
    }

    /** Converts a site-reported failure ({success:false}) into an exception,
     * carrying the body so callers can e.g. exempt login_required. */
    private static JsonObject checkCb(JsonObject o) {
        // Returns the object only when success is true. Anything else becomes a CbException,
        // including the synthesized "Empty response" and parse-error objects from parseJson. A
        // null or absent error falls back to "Request failed".
        if (o.has("success") && o.get("success").getAsBoolean()) return o;
        String err = o.has("error") && !o.get("error").isJsonNull()
                ? o.get("error").getAsString() : "Request failed";
        throw new CbException(err, o);
    }

    /** Failure thrown by {@link #checkCb}, carrying the response body. */
    public static final class CbException extends RuntimeException {
        /**
         * The full reply object, kept so callers can inspect fields other than the message.
         */
        public final JsonObject response;
        CbException(String msg, JsonObject r) { super(msg); response = r; }

        /**
         * True only when the reply carries a login_required field that reads as true.
         */
        public boolean loginRequired() {
            return response != null && response.has("login_required")
                    && response.get("login_required").getAsBoolean();
        }
    }

    /** Backend completions are wrapped in CompletionException; strip to the
     * real cause's message for screen status text. */
    public static String errorText(Throwable t) {
        // Unwraps CompletionException and plain RuntimeException wrappers, checking the exact
        // class so subclasses such as CbException stop the loop. For example,
        // CompletionException(RuntimeException(IOException("HTTP 404"))) yields "HTTP 404". A
        // cause without a message falls back to its simple class name.
        Throwable c = t;
        while (c != null && c.getCause() != null
                && (c instanceof CompletionException || c.getClass() == RuntimeException.class))
            c = c.getCause();
        return c == null ? "Unknown error" : c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
    }

    /** Downloads raw bytes. {@code pathOrUrl} may be a full URL or a
     * site-relative path. */
    public CompletableFuture<byte[]> getBytes(String pathOrUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Anything starting with "http" is used as is, which covers https too. Otherwise
                // one leading slash is dropped before resolving, so "/img/a.png" becomes
                // resolveUrl("img/a.png").
                String url = pathOrUrl.startsWith("http")
                        ? pathOrUrl
                        : session.resolveUrl(pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                // Downloads get a longer 60 s read limit than the 30 s used for API calls.
                conn.setReadTimeout(60_000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Cloudlife-Java/1.0");
                int code = conn.getResponseCode();
                // Status 400 and above disconnects and fails with "HTTP <code>", which errorText
                // later shows as the message.
                if (code >= 400) {
                    conn.disconnect();
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Reads in 64 KB chunks into memory until the stream reports end of data, then
                    // returns the whole array.
                    byte[] b = new byte[65536];
                    int r;
                    while ((r = in.read(b)) > 0) out.write(b, 0, r);
                    return out.toByteArray();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) { throw new RuntimeException(e); }
        }, pool);
    }

    /**
     * Works like doPost without a body: the error stream is read for status 400 and above, a
     * missing stream becomes "", and the connection is disconnected after reading.
     */
    private String doGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("User-Agent", "Cloudlife-Java/1.0");
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return "";
        try (InputStream stream = in) { return readUtf8(stream); }
        finally { conn.disconnect(); }
    }

    /** The PHPSESSID cookie value, or null when none is set. */
    public String sessionCookie() {
        // Looks up the cookies stored for the site's base URI and matches the name without regard
        // to case. Any exception, such as a malformed URI, yields null.
        try {
            URI u = URI.create(session.resolveUrl(""));
            for (HttpCookie c : cookies.getCookieStore().get(u))
                if ("PHPSESSID".equalsIgnoreCase(c.getName())) return c.getValue();
        } catch (Exception ignored) { }
        return null;
    }

    /** Restores a previously persisted session cookie (either the full
     * {@code Name=Value} string or the bare PHPSESSID value). */
    public void useSessionCookie(String cookieSpec) {
        // Null or blank input is ignored. A value without '=' gets the "PHPSESSID=" prefix, so
        // "abc123" becomes PHPSESSID=abc123. The spec is split on ';', so "PHPSESSID=x; lang=en"
        // adds two cookies. Parts with no '=' or an empty name are skipped, and any exception is
        // swallowed.
        if (cookieSpec == null || cookieSpec.trim().isEmpty()) return;
        try {
            URI u = URI.create(session.resolveUrl(""));
            String spec = cookieSpec.contains("=") ? cookieSpec : "PHPSESSID=" + cookieSpec;
            for (String part : spec.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    HttpCookie c = new HttpCookie(part.substring(0, eq).trim(),
                            part.substring(eq + 1).trim());
                    // Path "/" and version 0 make the stored cookie match every path on the host
                    // and be sent as a plain Name=Value header.
                    c.setPath("/");
                    c.setVersion(0);
                    cookies.getCookieStore().add(u, c);
                }
            }
        } catch (Exception ignored) { }
    }

    // ---- callback glue -----------------------------------------------------

    private static JsonObject empty(String error) {
        // Builds the same {success:false, error} shape that parseJson produces, so callers handle
        // local and server failures alike.
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }

    /**
     * Exactly one outcome is reported: on success error is null, and on failure result is null
     * while error is usually a CompletionException, which errorText can unwrap.
     */
    public interface Callback<T> {
        void done(T result, Throwable error);
    }

    /** Delivers a future's result on the GL thread (libGDX app present). */
    public static <T> void onGl(CompletableFuture<T> fut, Callback<T> cb) {
        // whenComplete runs on the thread that finished the future. With a libGDX app present,
        // postRunnable queues the callback for the render thread; without one, the callback runs
        // directly on that completing thread.
        fut.whenComplete((res, err) -> {
            if (Gdx.app != null) Gdx.app.postRunnable(() -> cb.done(res, err));
            else cb.done(res, err);
        });
    }
}
