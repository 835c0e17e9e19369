/*
 * Keeps a process-wide static cache of market-item textures keyed by item id, filled directly
 * through put or by batched lookups. A get that misses registers a future in pending and, if no
 * flush is queued, schedules one on a single daemon thread after DEBOUNCE_MS. Every miss in that
 * window joins the same flush. flush drains pending under its lock, splits the ids into requests
 * of at most BATCH, and completes each future with the texture object or null, caching hits so
 * later gets complete at once. init must supply the ApiClient before a flush runs, or every
 * waiting future resolves null.
 */
package cloud.cyritro.mycraft.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tiny cross-panel cache for market-item textures.
 *
 * A ~40ms-debounced flusher folds concurrent {@link #get} calls into one
 * {@code textures} request per 40 ids. Concurrent gets for one id share one
 * future — only one request ever goes out for it.
 */
public final class MarketTextures {

    /** Ids per textures request. */
    static final int BATCH = 40;
    static final long DEBOUNCE_MS = 40;

    /**
     * Read without a lock; get checks it before taking the pending lock.
     */
    private static final Map<Integer, JsonObject> cache = new ConcurrentHashMap<>();
    /**
     * Plain HashMap guarded by synchronizing on itself; the same lock also guards scheduled.
     */
    private static final Map<Integer, CompletableFuture<JsonObject>> pending = new HashMap<>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "market-textures");
        t.setDaemon(true);
        return t;
    });

    /**
     * True while a flush is queued but has not yet drained pending, so get does not schedule a
     * second timer for the same window.
     */
    private static boolean scheduled;

    /** Set by {@link #init}. */
    private static volatile ApiClient api;

    private MarketTextures() {}

    public static void init(ApiClient client) {
        api = client;
    }

    public static JsonObject cached(int id) {
        return cache.get(id);
    }

    public static void put(JsonObject item) {
        if (item != null && item.has("id") && item.has("data") && item.get("data").isJsonObject()) {
            // Only items with an id and an object-valued data field are stored; anything else is
            // ignored without error.
            cache.put(item.get("id").getAsInt(), item);
        }
    }

    /**
     * Resolve one item's texture (concurrent gets share one batched request;
     * a miss resolves null).
     */
    public static CompletableFuture<JsonObject> get(int id) {
        JsonObject hit = cache.get(id);
        if (hit != null) return CompletableFuture.completedFuture(hit);
        synchronized (pending) {
            CompletableFuture<JsonObject> f = pending.get(id);
            // A second get for an id already waiting returns the same future, so each id appears
            // once in a batch.
            if (f != null) return f;
            f = new CompletableFuture<>();
            pending.put(id, f);
            if (!scheduled) {
                scheduled = true;
                timer.schedule(MarketTextures::flush, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
            }
            return f;
        }
    }

    private static void flush() {
        Map<Integer, CompletableFuture<JsonObject>> batch;
        synchronized (pending) {
            batch = new HashMap<>(pending);
            pending.clear();
            // Reset inside the lock together with the drain, so a get arriving just after starts a
            // new debounce window instead of being lost.
            scheduled = false;
        }
        if (batch.isEmpty()) return;

        ApiClient client = api;
        if (client == null) {
            // Not initialised: there is no texture.
            batch.values().forEach(f -> f.complete(null));
            return;
        }
        List<Integer> ids = new ArrayList<>(batch.keySet());
        // Cuts the ids into slices of BATCH: 95 ids go out as three requests of 40, 40 and 15, and
        // each completes only its own futures.
        for (int off = 0; off < ids.size(); off += BATCH) {
            List<Integer> part = ids.subList(off, Math.min(ids.size(), off + BATCH));
            StringBuilder sb = new StringBuilder();
            for (Integer id : part) {
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            }
            Map<String, String> q = new HashMap<>();
            q.put("ids", sb.toString());
            client.cb("textures", q).whenComplete((r, ex) -> {
                // On a failed call r is null, so map is empty and every id in this slice completes
                // with null.
                JsonObject map = (r != null && r.has("textures") && r.get("textures").isJsonObject())
                        ? r.getAsJsonObject("textures") : new JsonObject();
                for (Integer id : part) {
                    JsonElement e = map.get(Integer.toString(id));
                    JsonObject tex = (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
                    if (tex != null) cache.put(id, tex);
                    batch.get(id).complete(tex); // null (or transport failure) = no texture
                }
            });
        }
    }

    // ----- Data URL and JSON field helpers -----

    /** Decode a base64 {@code data:} URL; null when absent or invalid. */
    public static byte[] decodeDataUrl(String url) {
        if (url == null) return null;
        int comma = url.indexOf(',');
        // Requires the data: prefix and a comma; the payload is everything after the first comma,
        // trimmed, and the text before that comma is not otherwise checked.
        if (!url.startsWith("data:") || comma < 0) return null;
        try {
            return Base64.getDecoder().decode(url.substring(comma + 1).trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Read a primitive field as a string; null when absent or not a primitive. */
    public static String str(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString() : null;
    }

    /** Flag fields can arrive as JSON booleans or {@code "1"}. */
    public static boolean flag(JsonObject json, String key) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) return false;
        try {
            // For a string value, getAsBoolean is true only for "true" in any case, so "1" falls
            // through to the second test and other strings give false.
            return json.get(key).getAsBoolean() || "1".equals(json.get(key).getAsString());
        } catch (Exception ignored) {
            return false;
        }
    }
}
