/*
 * Caches chunk JSON and checksums received from the server, stamped with the time they were
 * inserted, in a concurrent map keyed by "cx,cz". get expires entries lazily on read, while
 * evictStale sweeps expired entries and trims by age using a time the caller supplies.
 * invalidateAdjacent drops the cached chunks that an edit at a world block position may affect,
 * including neighbours that share the edited edge.
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches chunk block data received from the server. Keyed by {@code "cx,cz"}.
 *
 * Eviction is TTL-based, plus trimming of the oldest entries once the cache
 * grows past {@link #CHUNK_CACHE_MAX} entries.
 */
public final class ChunkDataCache {

    /** 5 minutes. */
    public static final long CHUNK_CACHE_TTL = 300_000L;
    /** Max in-memory entries; beyond this {@link #evictStale} trims the oldest. */
    public static final int CHUNK_CACHE_MAX = 100;
    /**
     * Entries removed per over-size sweep. One sweep can leave the cache above the ceiling: 130
     * live entries become 110.
     */
    public static final int CHUNK_CACHE_TRIM = 20;

    public static final class Entry {
        public final JsonObject data;   // block data
        public final String checksum;
        public final long timestamp;

        Entry(JsonObject data, String checksum, long timestamp) {
            this.data = data; this.checksum = checksum; this.timestamp = timestamp;
        }
    }

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    /**
     * Example: key(-1, 4) is "-1,4". containsKey takes this form and skips the TTL check that get
     * applies.
     */
    public static String key(int cx, int cz) { return cx + "," + cz; }

    public void put(int cx, int cz, JsonObject data, String checksum) {
        // Replaces any earlier entry and restarts its TTL from now.
        cache.put(key(cx, cz), new Entry(data, checksum, System.currentTimeMillis()));
    }

    /** {@code null} when missing *or* expired. Expired entries are evicted inline. */
    public Entry get(int cx, int cz) {
        String k = key(cx, cz);
        Entry e = cache.get(k);
        if (e == null) return null;
        // The comparison is strict, so an entry exactly 300000 ms old is still returned.
        if (System.currentTimeMillis() - e.timestamp > CHUNK_CACHE_TTL) {
            cache.remove(k);
            return null;
        }
        return e;
    }

    /**
     * Both has and getChecksum go through get, so they also evict expired entries.
     */
    public boolean has(int cx, int cz) { return get(cx, cz) != null; }

    public String getChecksum(int cx, int cz) {
        Entry e = get(cx, cz);
        return e != null ? e.checksum : null;
    }

    public boolean containsKey(String key) { return cache.containsKey(key); }

    public void forget(int cx, int cz) { cache.remove(key(cx, cz)); }

    /**
     * Drop expired entries and, if the cache is over the size ceiling, trim
     * the oldest {@link #CHUNK_CACHE_TRIM}.
     */
    public void evictStale(long now) {
        // Expired entries go first, so the trim below counts and removes only live ones.
        cache.entrySet().removeIf(e -> now - e.getValue().timestamp > CHUNK_CACHE_TTL);
        if (cache.size() > CHUNK_CACHE_MAX) {
            List<Map.Entry<String, Entry>> entries = new ArrayList<>(cache.entrySet());
            // A snapshot sorted oldest first. Removing from the map does not disturb this list.
            entries.sort((a, b) -> Long.compare(a.getValue().timestamp, b.getValue().timestamp));
            int trim = Math.min(CHUNK_CACHE_TRIM, entries.size());
            for (int i = 0; i < trim; i++) cache.remove(entries.get(i).getKey());
        }
    }

    /**
     * Invalidate the chunk containing {@code (wx,wz)} and any neighbour
     * whose edge the block touches.
     */
    public void invalidateAdjacent(int wx, int wy, int wz) {
        // floorDiv and floorMod map negative coordinates correctly: wx = -1 gives cx = -1 and lx =
        // 15, so chunks (-1, cz) and (0, cz) are forgotten.
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        forget(cx, cz);
        int lx = Math.floorMod(wx, CHUNK_SIZE);
        int lz = Math.floorMod(wz, CHUNK_SIZE);
        // Only edge-sharing neighbours are forgotten. A corner block clears three chunks, never
        // the diagonal one.
        if (lx == 0)      forget(cx - 1, cz);
        if (lx == CHUNK_SIZE - 1) forget(cx + 1, cz);
        if (lz == 0)      forget(cx, cz - 1);
        if (lz == CHUNK_SIZE - 1) forget(cx, cz + 1);
    }

    public int size() { return cache.size(); }

    public void clear() { cache.clear(); }
}
