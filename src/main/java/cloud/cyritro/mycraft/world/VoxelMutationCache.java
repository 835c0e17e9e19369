/*
 * Records, per voxel, the last time it was changed locally, plus a separate short-lived record of
 * voxels cleared locally. TerrainGen calls shouldPreserveFromServer before overwriting a voxel
 * with server data. Both maps use the same "x,y,z" string key, so key(-3,64,17) is "-3,64,17".
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Tracks block edits so server chunk deltas do not undo local moves/removals. */
public final class VoxelMutationCache {
    /**
     * Cleared markers expire after 3000 ms. An entry exactly 3000 ms old still counts, because
     * both checks use >.
     */
    public static final long RECENTLY_CLEARED_TTL_MS = 3000L;

    /**
     * Entries here never expire; only clearMutation and clear remove them.
     */
    private final Map<String, Long> mutations = new HashMap<>();
    private final Map<String, Long> recentlyCleared = new HashMap<>();

    public static String key(int wx, int wy, int wz) {
        return wx + "," + wy + "," + wz;
    }

    public void markMutated(int wx, int wy, int wz) {
        mutations.put(key(wx, wy, wz), System.currentTimeMillis());
    }

    public void markCleared(int wx, int wy, int wz) {
        // A clear is also recorded as a mutation, so cleared voxels are preserved from server data
        // too.
        markMutated(wx, wy, wz);
        recentlyCleared.put(key(wx, wy, wz), System.currentTimeMillis());
    }

    public boolean isRecentlyCleared(int wx, int wy, int wz) {
        purgeRecentlyCleared();
        Long ts = recentlyCleared.get(key(wx, wy, wz));
        if (ts == null) return false;
        if (System.currentTimeMillis() - ts > RECENTLY_CLEARED_TTL_MS) {
            recentlyCleared.remove(key(wx, wy, wz));
            return false;
        }
        return true;
    }

    /**
     * Preserve any locally mutated voxel from server data; requestStartedAt is not consulted.
     */
    public boolean shouldPreserveFromServer(int wx, int wy, int wz, long requestStartedAt) {
        String k = key(wx, wy, wz);
        Long ts = mutations.get(k);
        // If we touched this voxel at all, never let a chunk response downgrade it.
        return ts != null;
    }

    /** True if any mutated voxel lies within chunk (cx, cz). */
    public boolean hasMutationsInChunk(int cx, int cz) {
        // Chunk cx covers world x from cx*16 to cx*16+15, so cx = -1 gives -16..-1. Every stored
        // key is scanned, and its first and last fields are parsed as x and z.
        int minX = cx * CHUNK_SIZE;
        int maxX = minX + CHUNK_SIZE - 1;
        int minZ = cz * CHUNK_SIZE;
        int maxZ = minZ + CHUNK_SIZE - 1;
        for (String k : mutations.keySet()) {
            int c0 = k.indexOf(',');
            int c1 = k.indexOf(',', c0 + 1);
            if (c0 < 0 || c1 < 0) continue;
            try {
                int wx = Integer.parseInt(k.substring(0, c0));
                int wz = Integer.parseInt(k.substring(c1 + 1));
                if (wx >= minX && wx <= maxX && wz >= minZ && wz <= maxZ) return true;
            } catch (NumberFormatException ignored) {}
        }
        return false;
    }

    public void clearMutation(int wx, int wy, int wz) {
        mutations.remove(key(wx, wy, wz));
        recentlyCleared.remove(key(wx, wy, wz));
    }

    /** Drop cleared markers older than the TTL. */
    public void purgeRecentlyCleared() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = recentlyCleared.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > RECENTLY_CLEARED_TTL_MS) it.remove();
        }
    }

    public void clear() {
        mutations.clear();
        recentlyCleared.clear();
    }
}
