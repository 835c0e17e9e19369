/*
 * Throttles the client's background network polling from a single per-frame update call. Each
 * request type keeps its own last-fired timestamp and fires once its interval has passed. The
 * timestamp is advanced before the request goes out, so a slow or failed reply never causes a
 * burst of repeats. Replies arrive on the future's completion thread and are handed to the libGDX
 * render thread with postRunnable before they touch callbacks, the world or chat state. The two
 * checksum maps are filled by rememberChecksum, emptied by forgetChunk and clear, read when
 * building chunk-update queries, and trimmed on every update.
 */
package cloud.cyritro.mycraft.net;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Background chunk + world-time sync, kept off the movement/render hot path.
 *
 * Sends heartbeats, position updates, player-list and global-chat polls,
 * periodically refreshes the server time offset, checks nearby known chunks
 * for updates and re-requests changed ones, and keeps a bounded checksum cache.
 *
 * {@link #update(double, double, double, OnlinePlayersCallback)} is called once
 * per frame; it decides internally (via wall-clock intervals) when to fire each
 * request.
 */
public final class ChunkSync {

    /**
     * Every 2 s the known chunks around the player are sent with their cached checksums; see
     * checkNearbyChunkUpdates.
     */
    public static final long CHUNK_SYNC_MS   = 2_000L;

    /** Bounded cache: cap + trim-by-age. */
    public static final int  CHUNK_CACHE_MAX = 100;
    /**
     * When the checksum cache grows past CHUNK_CACHE_MAX, each update removes at most this many
     * least-recently-touched entries, so 130 entries become 110, then 90 on the next frame.
     */
    public static final int  CHUNK_CACHE_TRIM = 20;
    /**
     * Entries untouched for longer than 300000 ms are dropped, but only on frames where the cache
     * is at or under the cap.
     */
    public static final long CHUNK_CACHE_TTL = 5 * 60_000L;

    public static final int MAX_PLACE_RETRIES = 2;

    /** Receives the live player list (already parsed) for the caller to hand to a renderer. */
    public interface OnlinePlayersCallback { void update(JsonArray players); }

    /** Receives global-chat messages (already parsed). */
    public interface GlobalChatCallback { void onMessage(String sender, String body); }

    private final ApiClient api;
    private final GameSettings settings;
    private final World world;

    /**
     * Wall-clock ms of the last chunk check; starting at 0 makes the first update run it at once.
     */
    private long lastChunkSync = 0;
    /** key "x,z" → cached chunk checksum. */
    public final ConcurrentHashMap<String, String> chunkChecksums = new ConcurrentHashMap<>();
    /** key "x,z" → epoch ms of last touch, for timestamp eviction. */
    public final ConcurrentHashMap<String, Long> chunkSeen = new ConcurrentHashMap<>();

    public static final long HEARTBEAT_MS = 15_000L;

    public static final long GLOBAL_CHAT_MS = 2_000L;

    public static final long TIME_SYNC_MS   = 3 * 60 * 1000L;
    public static final long PLAYERS_UPDATE_MS = 1_000L;
    public static final long POSITION_UPDATE_MS = 1_000L;

    /**
     * Each starts at 0, so the first update fires every request whose other conditions hold; they
     * are written only by update, just before their request is sent.
     */
    private long lastHeartbeat = 0, lastPosition = 0, lastPlayers = 0, lastTimeSync = 0, lastGlobalChat = 0;
    /** Highest global-chat message id already shown; new messages are {@code id > lastGlobalChatId}. */
    private long lastGlobalChatId = 0;

    /** Polled here every {@link #GLOBAL_CHAT_MS} while set. */
    public GlobalChatCallback globalChatCb;

    /** Receives the heartbeat's {@code cb.music} object. */
    public Consumer<JsonObject> onMusic;

    public ChunkSync(ApiClient api, GameSettings settings, World world) {
        this.api = api;
        this.settings = settings;
        this.world = world;
    }

    /**
     * Drive the periodic requests for one frame.
     * {@code onPlayers} receives the parsed player list on the GL thread.
     */
    public void update(double playerX, double playerY, double playerZ,
                       OnlinePlayersCallback onPlayers) {
        // One clock reading is shared by every interval test and by the eviction pass, so all
        // decisions in a frame agree.
        long now = System.currentTimeMillis();

        // Heartbeat: forwards any {"cb":{"music":..}} payload to onMusic.
        if (now - lastHeartbeat >= HEARTBEAT_MS) {
            // Advanced before the request, so a heartbeat that fails or takes longer than 15 s is
            // not re-sent on every frame in between.
            lastHeartbeat = now;
            api.heartbeat().whenComplete((r, ex) -> {
                if (ex == null && r != null && r.has("cb") && r.get("cb").isJsonObject()
                        && r.getAsJsonObject("cb").has("music")
                        && r.getAsJsonObject("cb").get("music").isJsonObject() && onMusic != null) {
                    JsonObject mu = r.getAsJsonObject("cb").getAsJsonObject("music");
                    // onMusic is null-checked on the completion thread but invoked on the render
                    // thread; mu is captured so the runnable does no further parsing.
                    Gdx.app.postRunnable(() -> onMusic.accept(mu));
                }
                // A failed heartbeat marks the session disconnected and re-authenticates;
                // polling continues either way.
                if (ex == null && r != null && r.has("success") && !r.get("success").getAsBoolean()) {
                    // connected is volatile in Session, so clearing it here on the completion
                    // thread is seen by the render thread; only the re-authentication is posted.
                    api.session().connected = false;
                    Gdx.app.postRunnable(api::authExisting);
                }
            });
        }

        if (now - lastPosition >= POSITION_UPDATE_MS) {
            lastPosition = now;
            // Position is sent fire-and-forget once a second; any returned value is ignored.
            api.updatePosition(playerX, playerY, playerZ);
        }

        // Online player list, handed to the caller on the GL thread.
        if (now - lastPlayers >= PLAYERS_UPDATE_MS && onPlayers != null) {
            // The timestamp only advances while a callback is supplied, so passing null skips the
            // poll without delaying it once a callback appears.
            lastPlayers = now;
            api.getPlayers().whenComplete((r, ex) -> {
                if (ex != null || r == null || !r.has("success")
                        || !r.get("success").getAsBoolean()) return;
                if (!r.has("players") || !r.get("players").isJsonArray()) return;
                JsonArray players = r.get("players").getAsJsonArray();
                Gdx.app.postRunnable(() -> onPlayers.update(players));
            });
        }

        // Periodic server-time offset refresh.
        if (now - lastTimeSync >= TIME_SYNC_MS) {
            lastTimeSync = now;
            // The returned value is discarded; only the call and this frame's send time matter
            // here.
            api.getServerTime(now);
        }

        if (now - lastChunkSync >= CHUNK_SYNC_MS) {
            lastChunkSync = now;
            checkNearbyChunkUpdates(playerX, playerZ);
        }

        // The callback test comes first, so with no chat listener lastGlobalChat stays put and
        // polling begins on the first frame after one is set.
        if (globalChatCb != null && now - lastGlobalChat >= GLOBAL_CHAT_MS) {
            lastGlobalChat = now;
            pollGlobalChat();
        }

        // Runs every frame rather than on an interval, so an oversized cache is cut back by
        // CHUNK_CACHE_TRIM per frame until it is under the cap.
        evictStaleCache(now);
    }

    /**
     * Asks for messages newer than lastGlobalChatId and delivers them in order on the render
     * thread.
     */
    private void pollGlobalChat() {
        // lastGlobalChatId is advanced only inside the posted runnable, so a poll can be sent
        // before the previous batch is applied and fetch some messages again.
        api.getGlobalChat(lastGlobalChatId).whenComplete((r, ex) -> {
            if (ex != null || r == null || !r.has("success") || !r.get("success").getAsBoolean()) return;
            if (!r.has("messages") || !r.get("messages").isJsonArray()) return;
            JsonArray msgs = r.get("messages").getAsJsonArray();
            Gdx.app.postRunnable(() -> {
                for (JsonElement el : msgs) {
                    if (!el.isJsonObject()) continue;
                    JsonObject m = el.getAsJsonObject();
                    long mid = (m.has("id") && !m.get("id").isJsonNull()) ? m.get("id").getAsLong() : 0;
                    // Drops those repeats; a message without an id reads as 0 and is always
                    // skipped, since the id starts at 0 and only grows.
                    if (mid <= lastGlobalChatId) continue;
                    // The id advances even when the body is empty and nothing is shown, so such
                    // messages are not fetched again.
                    lastGlobalChatId = Math.max(lastGlobalChatId, mid);
                    String user = (m.has("username") && !m.get("username").isJsonNull())
                            ? m.get("username").getAsString() : "Player";
                    String msg = (m.has("message") && !m.get("message").isJsonNull())
                            ? m.get("message").getAsString() : "";
                    // globalChatCb is checked again because it may have been cleared between the
                    // poll and this runnable.
                    if (!msg.isEmpty() && globalChatCb != null) globalChatCb.onMessage(user, msg);
                }
            });
        });
    }

    /** Kick the time-offset sync right away, ahead of the throttled {@link #update} interval. */
    public void primeServerTime() {
        long t = System.currentTimeMillis();
        // Setting the timestamp here pushes update's next time sync a full TIME_SYNC_MS (180000
        // ms) from now.
        lastTimeSync = t;
        api.getServerTime(t);
    }

    /**
     * Builds one batched query for the known chunks in a square around the player, then schedules
     * a forced reload of each chunk the server reports as changed.
     */
    private void checkNearbyChunkUpdates(double px, double pz) {
        // Floor rather than a plain cast keeps negative positions in the right chunk: px = -0.5
        // gives floor(-0.03125) = -1 where a cast gives 0, and px = 17 gives 1.
        int cx = (int) Math.floor(px / CHUNK_SIZE);
        int cz = (int) Math.floor(pz / CHUNK_SIZE);

        // A sync distance below 1 is raised to 1, so at least the 3 x 3 chunks around the player
        // are considered; a distance of 2 gives 5 x 5 = 25.
        int sd = Math.max(1, settings.syncDistance);
        Set<String> requested = new HashSet<>();
        JsonArray chunkArr = new JsonArray();
        JsonObject versions = new JsonObject();
        for (int dx = -sd; dx <= sd; dx++) {
            for (int dz = -sd; dz <= sd; dz++) {
                int x = cx + dx, z = cz + dz;
                String key = x + "," + z;
                // Only ask about chunks the world already knows.
                if (!world.isChunkKnown(x, z)) continue;
                JsonObject one = new JsonObject();
                one.addProperty("x", x);
                one.addProperty("z", z);
                chunkArr.add(one);
                String csum = chunkChecksums.get(key);
                // Chunks with no cached checksum are still listed in chunkArr but carry no version
                // entry.
                if (csum != null) versions.addProperty(key, csum);
                requested.add(key);
            }
        }
        // requested grows with chunkArr; when no nearby chunk is known, no request is sent at all.
        if (requested.isEmpty()) return;

        api.checkChunkUpdates(chunkArr.toString(), versions.toString()).whenComplete((r, ex) -> {
            if (ex != null || r == null || !r.has("success") || !r.get("success").getAsBoolean()) return;
            if (!r.has("updated_chunks") || !r.get("updated_chunks").isJsonArray()) return;
            JsonArray updated = r.get("updated_chunks").getAsJsonArray();

            // Scheduling is posted to the render thread; the Timer tasks later call
            // world.requestChunk with the force flag set to true.
            Gdx.app.postRunnable(() -> {
                int i = 0;
                for (JsonElement el : updated) {
                    if (!el.isJsonObject()) continue;
                    JsonObject u = el.getAsJsonObject();
                    int x = u.get("x").getAsInt();
                    int z = u.get("z").getAsInt();
                    // Stagger re-requests 50 ms apart so we don't hammer the server with N calls at once.
                    // Delay is i * 50 ms converted to seconds for the libGDX Timer, so the fourth
                    // updated chunk (i = 3) runs after 0.15 s; i counts only object entries, so
                    // skipped elements leave no gaps.
                    Timer.schedule(new Timer.Task() {
                        @Override public void run() { world.requestChunk(x, z, true); }
                    }, (i++ * 50) / 1000f);
                }
            });
        });
    }

    /** Record a chunk checksum. */
    public void rememberChecksum(int cx, int cz, String checksum) {
        // A null checksum leaves any earlier entry and its timestamp untouched.
        if (checksum == null) return;
        String key = cx + "," + cz;
        // Both maps are written together because eviction finds keys only through chunkSeen; a
        // checksum without a timestamp would never be dropped.
        chunkChecksums.put(key, checksum);
        chunkSeen.put(key, System.currentTimeMillis());
    }

    /** Forget a chunk's checksum. */
    public void forgetChunk(int cx, int cz) {
        String key = cx + "," + cz;
        chunkChecksums.remove(key);
        chunkSeen.remove(key);
    }

    /** Bounded cache: hard cap + trim-oldest, plus age-based eviction. */
    private void evictStaleCache(long now) {
        // The cap test reads chunkChecksums while both passes walk chunkSeen. Under the cap, only
        // age eviction runs. Over the cap, only the oldest-first trim runs, so the age pass waits
        // until the count is back under the cap.
        if (chunkChecksums.size() <= CHUNK_CACHE_MAX) {
            // Age-based eviction pass.
            for (Map.Entry<String, Long> e : new HashMap<>(chunkSeen).entrySet()) {
                // Runs over a HashMap copy, so removals do not touch the map being walked; an
                // entry last touched at t goes on the first frame after t + 300000.
                if (now - e.getValue() > CHUNK_CACHE_TTL) {
                    chunkChecksums.remove(e.getKey());
                    chunkSeen.remove(e.getKey());
                }
            }
            return;
        }
        // Over the cap: trim the oldest N.
        chunkSeen.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .limit(CHUNK_CACHE_TRIM)
                .forEach(e -> { chunkChecksums.remove(e.getKey()); chunkSeen.remove(e.getKey()); });
    }

    /**
     * Empties both checksum maps; the interval timestamps and lastGlobalChatId keep their values.
     */
    public void clear() {
        chunkChecksums.clear();
        chunkSeen.clear();
    }
}
