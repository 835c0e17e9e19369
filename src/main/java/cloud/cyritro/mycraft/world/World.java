package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.ChunkSync;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class World implements Disposable {

    /**
     * Registry state machine: ABSENT -> LOADING -> LOADED.
     */
    public enum RegistryState {
        ABSENT, LOADING, LOADED
    }

    /**
     * Concurrent, because apply and mesh workers look chunks up while the GL thread adds and
     * evicts them.
     */
    public final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    public final Set<Long> pendingChunks = new HashSet<>();

    /**
     * Chunk registry: tracks every known chunk with a clear lifecycle state.
     * Key is the string chunk key from {@link ChunkDataCache#key(int,int)}.
     */
    public final ConcurrentHashMap<String, RegistryState> chunkRegistry = new ConcurrentHashMap<>();

    /** Chunk data cache. */
    public final ChunkDataCache chunkCache = new ChunkDataCache();

    /** Authoritative local modifications retained across server refreshes. */
    public final VoxelMutationCache mutationCache = new VoxelMutationCache();

    /** Tracks when each chunk's fetch started (for preserve-local decisions). */
    private final Map<String, Long> chunkFetchStartedAt = new HashMap<>();

    /** Per-chunk apply generation. Lets stale async results self-nullify after reload/reset. */
    private final ConcurrentHashMap<String, Long> chunkApplyEpoch = new ConcurrentHashMap<>();

    public volatile int maxSkylightLevel = 15;

    /** Coarse chunk-streaming cadence. */
    private static final long CHUNK_UPDATE_INTERVAL_MS = 500;

    /**
     * Last maxSkylightLevel we applied. Lets {@link #setMaxSkylightLevel(int)} short-circuit
     * when the level hasn't actually changed -- the dirty-marking sweep is expensive for
     * large view radii.
     */
    private int appliedSkylightCap = -1;

    // Rate-limit chunk registry management so we don't burn CPU iterating the
    // chunk map every frame.  Recheck once per CHUNK_UPDATE_INTERVAL_MS of wall
    // time, OR when the player crosses a chunk boundary, whichever comes first.
    // Re-checking when the player crosses a boundary guarantees that the far
    // edge of the render distance catches up with where they just walked, so
    // the view doesn't appear to "lag" a tick behind their movement.
    private long lastChunkUpdateTime = 0;
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;

    public volatile int worldId = 1;

    private final ApiClient api;
    private final GameSettings settings;
    private final ChunkMesher mesher;

    private ChunkSync chunkSync;

    /** Internal maintenance pool for chunk apply + mesh building. */
    public final ExecutorService workers = Executors.newFixedThreadPool(
            MobilePerformanceProfile.workerThreadCount(),
            r -> { Thread t = new Thread(r, "cloudlife-world"); t.setDaemon(true); return t; });

    private static final int MAX_INFLIGHT_MESH_BUILDS = 8;
    private static final int MAX_LOADS_PER_UPDATE = 3;
    private static final int MAX_UNLOADS_PER_UPDATE = 2;
    private static final int MAX_UPLOADS_PER_FRAME = 4;
    /** Max in-flight chunk fetches at once (not apply/mesh). */
    private final Semaphore chunkRequestPermits = new Semaphore(4);

    public final ConcurrentLinkedQueue<PendingMesh> meshUploads = new ConcurrentLinkedQueue<>();

    private final AtomicInteger meshBuilds = new AtomicInteger();

    /** Avoid re-enforcing every frame; only trim when render distance changes. */
    private int lastEnforcedRenderDistance = -1;

    public World(ApiClient api, GameSettings settings, ChunkMesher mesher) {
        this.api = api;
        this.settings = settings;
        this.mesher = mesher;
    }

    /**
     * Apply a new "maximum effective skylight level" to every loaded chunk.
     *
     * <p>Accepts any value; it is clamped to {@code [0..15]}. Marks every loaded
     * chunk's light as dirty so {@link LightEngine#recompute} gets the new ceiling
     * on the next stream tick. Does nothing when terrain is rendered unlit.
     *
     * <p>Short-circuits when the value hasn't actually changed, so repeated calls
     * with the same level don't force every loaded chunk to be rebuilt.
     */
    public void setMaxSkylightLevel(int level) {
        if (MobilePerformanceProfile.useUnlitTerrain(settings)) return;
        int capped = Math.max(0, Math.min(15, level));
        // appliedSkylightCap starts at -1, so the first call with a value in range always applies.
        if (capped == appliedSkylightCap) return;
        appliedSkylightCap = capped;
        maxSkylightLevel = capped;
        markAllLightDirty();
    }

    /**
     * Mark every loaded chunk's lighting as needing recompute, and its mesh
     * as dirty so the next stream tick rebuilds it with the new light values.
     */
    public void markAllLightDirty() {
        for (Chunk c : chunks.values()) {
            c.lightDirty = true;
            c.dirty = true;
        }
    }

    /**
     * Dispose every chunk's GL meshes and reset its mesh state, marking light
     * and mesh dirty so every chunk is rebuilt on the next stream tick.
     */
    public void discardAllChunkMeshes() {
        for (Chunk c : chunks.values()) {
            c.lightDirty = true;
            c.dirty = true;
            // If a worker is mid-rebuild, mark dirty-during-build so a fresh
            // build is scheduled once its result is uploaded.
            if (c.meshState == Chunk.MeshState.BUILDING) {
                c.meshState = Chunk.MeshState.DIRTY_DURING_BUILD;
            } else {
                c.meshState = Chunk.MeshState.IDLE;
            }
            if (c.opaqueInstance != null) {
                if (c.opaqueInstance.model != null) c.opaqueInstance.model.dispose();
                c.opaqueInstance = null;
            }
            if (c.transparentInstance != null) {
                if (c.transparentInstance.model != null) c.transparentInstance.model.dispose();
                c.transparentInstance = null;
            }
        }
    }

    public void attachChunkSync(ChunkSync sync) {
        this.chunkSync = sync;
    }

    /**
     * Packs the chunk x into the high 32 bits and z into the low 32; masking cz keeps a negative z
     * from sign-extending over cx. Example: (1, -1) packs to 0x00000001FFFFFFFF, and key(0, 0) is
     * 0.
     */
    public static long key(int cx, int cz) { return (((long) cx) << 32) | (cz & 0xffffffffL); }

    public Chunk getChunk(int cx, int cz) { return chunks.get(key(cx, cz)); }

    public boolean hasChunk(int cx, int cz) { return chunks.containsKey(key(cx, cz)); }

    public BlockType getBlockWorld(int wx, int wy, int wz) {
        // Out-of-range heights, and chunks that are not loaded, read as AIR.
        if (wy < 0 || wy >= WORLD_HEIGHT) return BlockType.AIR;
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        Chunk c = getChunk(cx, cz);
        if (c == null) return BlockType.AIR;
        int lx = Math.floorMod(wx, CHUNK_SIZE);
        int lz = Math.floorMod(wz, CHUNK_SIZE);
        return c.getType(lx, wy, lz);
    }

    public void setBlockWorld(int wx, int wy, int wz, BlockType type) {
        setBlockWorld(wx, wy, wz, type, null);
    }

    public void setBlockWorld(int wx, int wy, int wz, BlockType type, Block metaTemplate) {
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        Chunk c = getChunk(cx, cz);
        // An edit to a chunk that is not loaded is not kept: an empty chunk put in the map would be
        // treated as present by streaming, so the server's terrain, which holds the edits it took,
        // would never be fetched.
        if (c == null) return;
        int lx = Math.floorMod(wx, CHUNK_SIZE);
        int lz = Math.floorMod(wz, CHUNK_SIZE);
        c.setType(lx, wy, lz, type);
        if (type != BlockType.AIR && metaTemplate != null) {
            Block m = c.getOrCreateMeta(lx, wy, lz);
            m.type = type;
            m.copyFrom(metaTemplate);
        }
        // Setting AIR is recorded as a clear rather than a mutation.
        if (type == BlockType.AIR) {
            mutationCache.markCleared(wx, wy, wz);
        } else {
            mutationCache.markMutated(wx, wy, wz);
        }
        c.lightDirty = true;
        remeshChunkSync(cx, cz);
        // If the block is on a chunk border, remesh neighbor synchronously too
        if (lx == 0) { markDirty(cx - 1, cz); remeshChunkSync(cx - 1, cz); }
        if (lx == CHUNK_SIZE - 1) { markDirty(cx + 1, cz); remeshChunkSync(cx + 1, cz); }
        if (lz == 0) { markDirty(cx, cz - 1); remeshChunkSync(cx, cz - 1); }
        if (lz == CHUNK_SIZE - 1) { markDirty(cx, cz + 1); remeshChunkSync(cx, cz + 1); }
        Runnable hook = emissivesChangedHook;
        if (hook != null) hook.run();
    }

    /**
     * Run after block edits and chunk applies that may have changed the set
     * of emissive blocks. May be null.
     */
    public Runnable emissivesChangedHook;

    /**
     * Block/light edits are processed immediately on the calling thread for
     * fast mining feedback, bypassing the background mesh path.
     */
    private void remeshChunkSync(int cx, int cz) {
        Chunk c = getChunk(cx, cz);
        if (c == null) return;

        // Bumping the build id makes any in-flight background mesh for this chunk stale, so its
        // upload is skipped.
        c.meshBuildId++;
        c.meshState = Chunk.MeshState.IDLE;
        c.dirty = false;

        if (c.opaqueInstance != null && c.opaqueInstance.model != null) {
            c.opaqueInstance.model.dispose();
            c.opaqueInstance = null;
        }
        if (c.transparentInstance != null && c.transparentInstance.model != null) {
            c.transparentInstance.model.dispose();
            c.transparentInstance = null;
        }

        if (!MobilePerformanceProfile.useUnlitTerrain(settings) && c.lightDirty) {
            // Light is recomputed before the mesher runs, because the mesh samples light values.
            synchronized (c) { LightEngine.recompute(c, neighboursOf(cx, cz), maxSkylightLevel); }
        }

        mesher.rebuild(c, neighboursOf(cx, cz));
    }

    public Block getMetaWorld(int wx, int wy, int wz) {
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        Chunk c = getChunk(cx, cz);
        if (c == null) return null;
        int lx = Math.floorMod(wx, CHUNK_SIZE);
        int lz = Math.floorMod(wz, CHUNK_SIZE);
        return c.getMeta(lx, wy, lz);
    }

    public Block getOrCreateMetaWorld(int wx, int wy, int wz) {
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        Chunk c = getChunk(cx, cz);
        if (c == null) return null;
        int lx = Math.floorMod(wx, CHUNK_SIZE);
        int lz = Math.floorMod(wz, CHUNK_SIZE);
        return c.getOrCreateMeta(lx, wy, lz);
    }

    public void markDirty(int cx, int cz) {
        Chunk c = getChunk(cx, cz);
        if (c != null) {
            c.dirty = true;
            c.lightDirty = true;
        }
    }

    public void requestChunk(int cx, int cz, boolean force) {
        long k = key(cx, cz);
        String rk = ChunkDataCache.key(cx, cz);

        // Already present and not forced: nothing to do.
        if (!force && chunks.containsKey(k)) return;

        // Already loading — never double-request.
        if (chunkRegistry.get(rk) == RegistryState.LOADING) return;

        // A forced refresh is skipped for a loaded chunk that has local mutations.
        if (force && chunks.containsKey(k) && mutationCache.hasMutationsInChunk(cx, cz)) {
            return;
        }

        long fetchStartedAt = System.currentTimeMillis();
        chunkFetchStartedAt.put(rk, fetchStartedAt);
        // Each request bumps the epoch for this chunk, starting at 1. A result built for an older
        // epoch is dropped when it is published, so only the newest request can land.
        long applyEpoch = chunkApplyEpoch.compute(rk, (key, v) -> v == null ? 1L : v + 1L);

        // Offline session: no server round-trip, but keep heavy chunk gen off GL.
        if (api.session().gameToken == null || !api.session().connected) {
            // A forced request while offline never reapplies cached data. It only builds a default
            // chunk when neither the cache nor the map has the chunk.
            if (!force && chunkCache.has(cx, cz)) {
                scheduleChunkApply(cx, cz, k, rk, chunkCache.get(cx, cz).data, fetchStartedAt, applyEpoch);
            } else if (!chunkCache.has(cx, cz) && !chunks.containsKey(k)) {
                // Offline default chunk built on a background thread.
                scheduleDefaultChunkApply(cx, cz, k, rk, applyEpoch);
            }
            return;
        }

        if (!force) {
            ChunkDataCache.Entry cached = chunkCache.get(cx, cz);
            if (cached != null) {
                scheduleChunkApply(cx, cz, k, rk, cached.data, fetchStartedAt, applyEpoch);
                return;
            }
        }

        // Network fetch path; cap concurrent HTTP requests. Transitions:
        // ABSENT -> LOADING (here)
        if (!chunkRequestPermits.tryAcquire()) return;
        chunkRegistry.put(rk, RegistryState.LOADING);
        pendingChunks.add(k);
        api.getChunk(cx, cz).whenComplete((o, t) -> {
            // The permit is released before any result checks, so failures and errors still free a
            // slot.
            chunkRequestPermits.release();
            if (t != null || o == null) {
                // Cleanup runs on the GL thread because pendingChunks and chunkFetchStartedAt are
                // plain collections that are only touched there.
                Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
                return;
            }
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            if (!ok) {
                Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
                return;
            }
            String checksum = o.has("checksum") && !o.get("checksum").isJsonNull()
                    ? o.get("checksum").getAsString() : null;
            // The response is cached before it is applied, so later non-forced requests can reuse
            // it without another fetch.
            chunkCache.put(cx, cz, o, checksum);
            // Heavy apply off the GL thread. LOADED is set on the GL thread only.
            workers.submit(() -> {
                try {
                    ChunkApplyResult result = applyChunkResponseAsync(cx, cz, o, fetchStartedAt, applyEpoch);
                    // The result may be null when the payload fails validation; finishChunkApply
                    // then abandons the load.
                    Gdx.app.postRunnable(() -> finishChunkApply(k, rk, result, fetchStartedAt));
                } catch (Throwable e) {
                    Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
                }
            });
        });
    }

    /** Schedule TerrainGen stamps off the GL thread for a chunk with cached payload. */
    private void scheduleChunkApply(int cx, int cz, long k, String rk, JsonObject data,
                                    long fetchStartedAt, long applyEpoch) {
        chunkRegistry.put(rk, RegistryState.LOADING);
        pendingChunks.add(k);
        workers.submit(() -> {
            try {
                ChunkApplyResult result = applyChunkResponseAsync(cx, cz, data, fetchStartedAt, applyEpoch);
                Gdx.app.postRunnable(() -> finishChunkApply(k, rk, result, fetchStartedAt));
            } catch (Throwable e) {
                Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
            }
        });
    }

    private void scheduleDefaultChunkApply(int cx, int cz, long k, String rk, long applyEpoch) {
        chunkRegistry.put(rk, RegistryState.LOADING);
        pendingChunks.add(k);
        workers.submit(() -> {
            try {
                ChunkApplyResult result = buildDefaultChunkResult(cx, cz, applyEpoch);
                // The default path has no fetch, so the time at completion is used as the fetch
                // start.
                Gdx.app.postRunnable(() -> finishChunkApply(k, rk, result, System.currentTimeMillis()));
            } catch (Throwable e) {
                Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
            }
        });
    }

    private void abandonChunkLoad(long k, String rk) {
        pendingChunks.remove(k);
        chunkRegistry.remove(rk);
        chunkFetchStartedAt.remove(rk);
    }

    private void finishChunkApply(long k, String rk, ChunkApplyResult result, long fetchStartedAt) {
        if (result == null) {
            abandonChunkLoad(k, rk);
            return;
        }
        applyChunkResponseOnGL(result, fetchStartedAt);
    }

    /**
     * Invalidate cached chunk data around the changed block and remove the chunk
     * from the registry. Also makes the chunk sync forget the chunk and any
     * bordering neighbours the block touches.
     */
    public void invalidateChunkCache(int wx, int wy, int wz) {
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        chunkCache.invalidateAdjacent(wx, wy, wz);
        // Removing the registry entry lets requestChunk fetch again even though the chunk is not
        // LOADING.
        chunkRegistry.remove(ChunkDataCache.key(cx, cz));

        ChunkSync chunkSync = this.chunkSync;
        if (chunkSync != null) {
            chunkSync.forgetChunk(cx, cz);
            // Also invalidate adjacent chunks (border blocks affect neighbours)
            int lx = Math.floorMod(wx, CHUNK_SIZE);
            int lz = Math.floorMod(wz, CHUNK_SIZE);
            if (lx == 0) chunkSync.forgetChunk(cx - 1, cz);
            if (lx == CHUNK_SIZE - 1) chunkSync.forgetChunk(cx + 1, cz);
            if (lz == 0) chunkSync.forgetChunk(cx, cz - 1);
            if (lz == CHUNK_SIZE - 1) chunkSync.forgetChunk(cx, cz + 1);
        }
    }

    /**
     * Returns {@code true} if the chunk has any knowledge about the server's
     * terrain -- either it's already loaded into {@link #chunks}, present in
     * {@link #chunkCache}, or has a registry entry (loading/loaded).
     */
    public boolean isChunkKnown(int cx, int cz) {
        return chunks.containsKey(key(cx, cz))
                || chunkCache.has(cx, cz)
                || chunkRegistry.containsKey(ChunkDataCache.key(cx, cz));
    }

    /**
     * Background-safe prep: allocate, parse JSON, run TerrainGen stamps off the
     * GL thread. Does <b>not</b> publish to {@link #chunks} or mark LOADED.
     */
    private ChunkApplyResult applyChunkResponseAsync(int cx, int cz, JsonObject o,
                                                     long fetchStartedAt, long applyEpoch) {
        // A null return means the load is abandoned on the GL thread.
        if (o == null || !o.has("success") || !o.get("success").getAsBoolean()) return null;

        Chunk temp = new Chunk(cx, cz);
        // The live chunk is looked up from a worker thread in the concurrent map and passed to
        // TerrainGen as context.
        Chunk existing = getChunk(cx, cz);

        JsonArray terrain = o.has("terrain") && o.get("terrain").isJsonArray()
                ? o.get("terrain").getAsJsonArray() : null;
        JsonArray trees = o.has("trees") && o.get("trees").isJsonArray()
                ? o.get("trees").getAsJsonArray() : null;
        JsonArray pillars = o.has("pillars") && o.get("pillars").isJsonArray()
                ? o.get("pillars").getAsJsonArray() : null;
        JsonArray wells = o.has("wells") && o.get("wells").isJsonArray()
                ? o.get("wells").getAsJsonArray() : null;
        JsonArray blocks = o.has("blocks") && o.get("blocks").isJsonArray()
                ? o.get("blocks").getAsJsonArray() : null;

        TerrainGen.applyServer(temp, terrain, trees, pillars, wells, blocks,
                mutationCache, fetchStartedAt, existing);

        String checksum = null;
        if (o.has("checksum") && !o.get("checksum").isJsonNull()) {
            checksum = o.get("checksum").getAsString();
        }

        // The block array goes straight into the result without a copy; temp is discarded
        // afterwards. Meta and emissives are copied into new collections.
        return new ChunkApplyResult(cx, cz, temp.blocks,
                new HashMap<>(temp.meta), new ArrayList<>(temp.emissives), checksum, applyEpoch);
    }

    private ChunkApplyResult buildDefaultChunkResult(int cx, int cz, long applyEpoch) {
        Chunk temp = new Chunk(cx, cz);
        temp.clearAll();
        temp.dirty = true;
        temp.lightDirty = true;
        temp.recomputeEmissives();
        return new ChunkApplyResult(cx, cz, temp.blocks,
                new HashMap<>(temp.meta), new ArrayList<>(temp.emissives), null, applyEpoch);
    }

    /**
     * Publish prepared chunk data on the GL thread (cheap copy into the live
     * chunk). Sole writer of {@link RegistryState#LOADED} for network/default paths.
     */
    private void applyChunkResponseOnGL(ChunkApplyResult r, long fetchStartedAt) {
        long k = key(r.cx, r.cz);
        String rk = ChunkDataCache.key(r.cx, r.cz);

        Long latestEpoch = chunkApplyEpoch.get(rk);
        // Stale result: a newer request bumped the epoch, or a reset cleared it. Only the pending
        // marker is removed; the registry entry and fetch time are left for whichever request is
        // current.
        if (latestEpoch == null || latestEpoch != r.applyEpoch) {
            pendingChunks.remove(k);
            return;
        }

        pendingChunks.remove(k);
        // LOADED is set only on the GL thread, and only after the epoch check passes.
        chunkRegistry.put(rk, RegistryState.LOADED);
        chunkFetchStartedAt.remove(rk);

        Chunk c = chunks.get(k);
        if (c == null) {
            c = new Chunk(r.cx, r.cz);
            chunks.put(k, c);
        }

        // Snapshot the live blocks and metadata before overwriting them, so locally mutated cells
        // can be copied back from this snapshot.
        byte[] preservedBlocks = c.blocks.clone();
        Map<Integer, Block> preservedMeta = new HashMap<>(c.meta);

        System.arraycopy(r.blocks, 0, c.blocks, 0, r.blocks.length);
        c.meta.clear();
        c.meta.putAll(r.meta);
        c.emissives.clear();
        c.emissives.addAll(r.emissives);

        // Restoring must come after the server data is copied in, otherwise the server copy would
        // overwrite the preserved local edits.
        restorePreservedBlocks(c, preservedBlocks, preservedMeta, fetchStartedAt);

        c.lightDirty = true;

        if (r.checksum != null) {
            c.checksum = r.checksum;
            if (chunkSync != null) {
                chunkSync.rememberChecksum(r.cx, r.cz, c.checksum);
            }
        }

        c.dirty = true;
        // Neighbours are remeshed because their border faces and light depend on this chunk's
        // blocks.
        markDirty(r.cx - 1, r.cz);
        markDirty(r.cx + 1, r.cz);
        markDirty(r.cx, r.cz - 1);
        markDirty(r.cx, r.cz + 1);

        Runnable hook = emissivesChangedHook;
        if (hook != null) hook.run();
    }

    /** Restore local mutations onto server-decoded data. */
    private void restorePreservedBlocks(Chunk chunk, byte[] preservedBlocks,
                                        Map<Integer, Block> preservedMeta, long fetchStartedAt) {
        int baseWx = chunk.cx * CHUNK_SIZE;
        int baseWz = chunk.cz * CHUNK_SIZE;
        BlockType[] all = BlockType.VALUES;
        for (int y = 0; y < WORLD_HEIGHT; y++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                for (int lx = 0; lx < CHUNK_SIZE; lx++) {
                    int wx = baseWx + lx;
                    int wz = baseWz + lz;
                    // The mutation cache decides per cell, using the fetch start time. Edits made
                    // after the fetch began are kept even though the server response does not
                    // contain them.
                    if (!mutationCache.shouldPreserveFromServer(wx, y, wz, fetchStartedAt)) continue;
                    int i = Chunk.idx(lx, y, lz);
                    chunk.blocks[i] = preservedBlocks[i];
                    int key = Chunk.packLocal(lx, y, lz);
                    if (preservedMeta.containsKey(key)) {
                        Block src = preservedMeta.get(key);
                        // The metadata is rebuilt from the preserved block byte, read as unsigned
                        // through 0xFF, so the restored Block's type matches the restored cell. It
                        // is a copy rather than the old object.
                        Block copy = new Block(all[preservedBlocks[i] & 0xFF]);
                        copy.copyFrom(src);
                        chunk.meta.put(key, copy);
                    } else {
                        // A preserved cell with no old metadata must not keep the metadata the
                        // server sent, which could describe a different block.
                        chunk.meta.remove(key);
                    }
                }
            }
        }
        // Restored cells can add or remove light sources, so the emissive list copied from the
        // server result is recomputed.
        chunk.recomputeEmissives();
    }

    /** Call when render distance changes so the next enforce pass runs immediately. */
    public void resetRenderDistanceEnforcement() {
        lastEnforcedRenderDistance = -1;
    }

    /**
     * Drop chunks whose meshes and memory should not persist past the logical view
     * distance.
     */
    public void enforceRenderDistance(int playerCx, int playerCz, int renderDistance) {
        int rd = Math.max(1, renderDistance);
        // This only trims when the radius changes, not as the player moves. The per-tick trim in
        // streamAround covers movement.
        if (rd == lastEnforcedRenderDistance) return;
        lastEnforcedRenderDistance = rd;
        Iterator<Map.Entry<Long, Chunk>> it = chunks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Chunk> e = it.next();
            // Unpacks the key: the arithmetic shift recovers a signed cx, and the int cast keeps
            // only the low 32 bits, recovering a signed cz.
            int ccx = (int) (e.getKey() >> 32);
            int ccz = (int) (long) (e.getKey());
            int dist = Math.max(Math.abs(ccx - playerCx), Math.abs(ccz - playerCz));
            // Chebyshev distance; the ring within 1 chunk is never evicted even if rd were
            // smaller.
            if (dist <= 1 || dist <= rd) continue;
            e.getValue().dispose();
            it.remove();
            chunkRegistry.remove(ChunkDataCache.key(ccx, ccz));
        }
    }

    public void streamAround(double px, double py, double pz, Vector3 forward) {
        int cx = (int) Math.floor(px / CHUNK_SIZE);
        int cz = (int) Math.floor(pz / CHUNK_SIZE);
        int rd = Math.max(1, settings.renderDistance);

        enforceRenderDistance(cx, cz, rd);

        long now = System.currentTimeMillis();
        boolean chunkChanged = (lastChunkX != cx) || (lastChunkZ != cz);
        boolean intervalElapsed = (now - lastChunkUpdateTime >= CHUNK_UPDATE_INTERVAL_MS);
        // Loads and unloads run on a chunk change or after 500 ms. Meshing and uploads below run
        // every call.
        if (chunkChanged || intervalElapsed) {
            lastChunkX = cx; lastChunkZ = cz;
            lastChunkUpdateTime = now;

            Set<Long> needed = new HashSet<>();
            List<int[]> missing = new ArrayList<>();
            for (int dx = -rd; dx <= rd; dx++)
            for (int dz = -rd; dz <= rd; dz++) {
                int x = cx + dx, z = cz + dz;
                if (isChunkInView(x, z, cx, cz, forward)) {
                    long k = key(x, z);
                    needed.add(k);
                    if (!chunks.containsKey(k)
                            && chunkRegistry.get(ChunkDataCache.key(x, z)) != RegistryState.LOADING) {
                        // The third element is the Chebyshev ring distance, so the nearest missing
                        // chunks are requested first.
                        missing.add(new int[]{x, z, Math.max(Math.abs(dx), Math.abs(dz))});
                    }
                }
            }
            missing.sort((a, b) -> Integer.compare(a[2], b[2]));
            int loadLimit = Math.min(MobilePerformanceProfile.maxChunkLoadsPerUpdate(), missing.size());
            for (int i = 0; i < loadLimit; i++) {
                requestChunk(missing.get(i)[0], missing.get(i)[1], false);
            }

            // Trim a couple of far chunks
            int unloaded = 0;
            Iterator<Map.Entry<Long, Chunk>> it = chunks.entrySet().iterator();
            // Eviction is capped at MAX_UNLOADS_PER_UPDATE per tick, and the map's iteration order
            // decides which chunks go first.
            while (it.hasNext() && unloaded < MAX_UNLOADS_PER_UPDATE) {
                Map.Entry<Long, Chunk> e = it.next();
                int ccx = (int) (e.getKey() >> 32);
                int ccz = (int) (long) (e.getKey());
                int dist = Math.max(Math.abs(ccx - cx), Math.abs(ccz - cz));
                // Never evict the immediate neighbourhood or anything inside the render distance.
                if (dist > 1 && dist > rd) { e.getValue().dispose(); it.remove();
                    chunkRegistry.remove(ChunkDataCache.key(ccx, ccz));
                    unloaded++; }
            }

            // Evict stale cache entries periodically
            chunkCache.evictStale(now);
        }

        // Schedule a remesh for every dirty chunk. The mesh snapshot is
        // captured AFTER lighting runs (light edits to border blocks
        // must reach the chunks they sample from), then handed to the
        // worker pool. The per-frame upload cap protects GL, not the
        // background builder.
        int dispatched = 0;
        for (Chunk c : chunks.values()) {
            if (!c.dirty) continue;
            if (c.meshState == Chunk.MeshState.BUILDING) {
                // A previous mesh is mid-build for this chunk. Mark it so
                // a fresh build is scheduled once the in-flight one is uploaded.
                c.meshState = Chunk.MeshState.DIRTY_DURING_BUILD;
                continue;
            }
            // A chunk already re-marked waits until its in-flight upload re-arms dirty.
            if (c.meshState == Chunk.MeshState.DIRTY_DURING_BUILD) continue;
            // This global cap counts builds still running from earlier frames. The dispatched cap
            // below limits new builds started in this frame.
            if (meshBuilds.get() >= MobilePerformanceProfile.maxInflightMeshBuilds()) break;
            final Chunk[] nbrs = neighboursOf(c.cx, c.cz);
            c.meshState = Chunk.MeshState.BUILDING;
            c.dirty = false;
            // The build id is captured now, so an upload can be matched against the chunk's id at
            // upload time.
            final int buildId = c.meshBuildId;

            meshBuilds.incrementAndGet();
            workers.submit(() -> {
                try {
                    // Lighting on the worker keeps the GL/input thread responsive.
                    if (!MobilePerformanceProfile.useUnlitTerrain(settings) && c.lightDirty) {
                        synchronized (c) { LightEngine.recompute(c, nbrs, maxSkylightLevel); }
                    }
                    // Just compute; upload happens on the main thread
                    // via uploadSnapshot(...).
                    MeshData md = mesher.computeSnapshot(c, nbrs);
                    meshUploads.add(new PendingMesh(c, md, buildId));
                } catch (Throwable ignored) {
                    // On failure, drop back to IDLE and re-mark dirty so the
                    // next stream tick retries (e.g. transient neighbours
                    // missing because they're still loading).
                    c.meshState = Chunk.MeshState.IDLE;
                    c.dirty = true;
                } finally {
                    meshBuilds.decrementAndGet();
                }
            });
            dispatched++;
            if (dispatched >= MobilePerformanceProfile.maxInflightMeshBuilds()) break;
        }

        // GL work stays on the main thread but upload few meshes per frame so
        // input never blocks behind many large block VBOs.
        int uploads = 0;
        PendingMesh pm;
        while (uploads < MobilePerformanceProfile.maxMeshUploadsPerFrame() && (pm = meshUploads.poll()) != null) {
            Chunk c = pm.chunk;
            // Snapshots from superseded builds are discarded without uploading and do not count
            // toward the per-frame cap.
            if (pm.buildId != c.meshBuildId) continue;

            if (c.opaqueInstance != null && c.opaqueInstance.model != null) {
                c.opaqueInstance.model.dispose();
                c.opaqueInstance = null;
            }
            if (c.transparentInstance != null && c.transparentInstance.model != null) {
                c.transparentInstance.model.dispose();
                c.transparentInstance = null;
            }

            ModelInstance[] insts = mesher.uploadSnapshot(pm.data);
            // uploadSnapshot returns the opaque instance at index 0 and the transparent one at
            // index 1.
            c.opaqueInstance = insts[0];
            c.transparentInstance = insts[1];
            // If a block change arrived while we were building, re-arm the
            // dirty flag so the next stream tick schedules another remesh.
            if (c.meshState == Chunk.MeshState.DIRTY_DURING_BUILD) {
                c.dirty = true;
            }
            c.meshState = Chunk.MeshState.IDLE;
            uploads++;
        }
    }

    public void resetForWorldChange() {
        for (Chunk c : chunks.values()) c.dispose();
        chunks.clear();
        pendingChunks.clear();
        meshUploads.clear();
        if (chunkCache != null) {
            chunkCache.clear();
        }
        chunkRegistry.clear();
        mutationCache.clear();
        chunkFetchStartedAt.clear();
        // Clearing the epochs makes every in-flight result fail the epoch check, since the stored
        // epoch becomes null.
        chunkApplyEpoch.clear();
    }

    public Chunk[] neighboursOf(int cx, int cz) {
        return new Chunk[] {
            getChunk(cx - 1, cz),
            getChunk(cx + 1, cz),
            getChunk(cx, cz - 1),
            getChunk(cx, cz + 1)
        };
    }

    private boolean isChunkInView(int x, int z, int cx, int cz, Vector3 forward) {
        if (x == cx && z == cz) return true;
        // Always keep the immediate 1-chunk neighbourhood loaded so the player
        // doesn't fall through when running in a direction they haven't filled.
        int dx = x - cx, dz = z - cz;
        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) return true;
        // With a null or zero-length forward vector, or one with no horizontal part, every chunk
        // in range is treated as in view.
        if (forward == null) return true;
        if (forward.len2() == 0f) return true; // still — no direction to cull against
        float vx = dx, vz = dz;
        float len = (float) Math.sqrt(vx * vx + vz * vz);
        if (len == 0f) return true;
        vx /= len; vz /= len;
        float fwx = forward.x, fwz = forward.z;
        float fl = (float) Math.sqrt(fwx * fwx + fwz * fwz);
        if (fl == 0f) return true;
        fwx /= fl; fwz /= fl;
        float dot = vx * fwx + vz * fwz;
        // Forward-biased view cone: keep anything in front or off to the
        // side, drop only chunks that are more than ~100 deg behind us.
        return dot > -0.2f;
    }

    @Override
    public void dispose() {
        // Workers are stopped before chunks are disposed, so no new builds start on chunks that
        // are about to be released. Queued uploads are cleared and never run.
        workers.shutdownNow();
        for (Chunk c : chunks.values()) c.dispose();
        chunks.clear();
        pendingChunks.clear();
        meshUploads.clear();
    }

    public static final class PendingMesh {
        public final Chunk chunk;
        public final MeshData data;
        public final int buildId;
        public PendingMesh(Chunk chunk, MeshData data, int buildId) {
            this.chunk = chunk;
            this.data = data;
            this.buildId = buildId;
        }
    }

    /** Terrain prepared off the GL thread, tagged with the apply epoch it was built for. */
    private static final class ChunkApplyResult {
        final int cx;
        final int cz;
        final byte[] blocks;
        final Map<Integer, Block> meta;
        final List<int[]> emissives;
        final String checksum;
        final long applyEpoch;

        ChunkApplyResult(int cx, int cz, byte[] blocks, Map<Integer, Block> meta,
                         List<int[]> emissives, String checksum, long applyEpoch) {
            this.cx = cx;
            this.cz = cz;
            this.blocks = blocks;
            this.meta = meta;
            this.emissives = emissives;
            this.checksum = checksum;
            this.applyEpoch = applyEpoch;
        }
    }
}
