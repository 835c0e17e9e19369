/*
 * Computes sky light and block light into a chunk's own arrays, then turns light levels into
 * brightness multipliers between 0.55 and 1.0. recompute must run first: until the arrays exist,
 * combined returns 0. Neighbour chunks are only read for block types, in the order 0 = -x, 1 = +x,
 * 2 = -z, 3 = +z. Light is never written into them or spread across chunk edges. sampleWorld
 * converts world coordinates to a chunk and local cell for callers outside a chunk.
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Derives sky light + block light for a chunk, reading block types from any
 * loaded neighbours at the edges:
 *
 *   1. Vertical sky light — for each (lx, lz) column, walk y from the top
 *      down, dimming by 1 at each non-opaque block and dropping to 0 below
 *      opaque cubes. Sky light is not propagated horizontally.
 *   2. BFS spread of block light from emissive blocks.
 */
public final class LightEngine {

    private LightEngine() {}

    /** Six face-neighbour offsets. */
    private static final int[][] NEIGH = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Brightness floor for the fully-unlit end. */
    private static final float BRIGHTNESS_FLOOR = 0.55f;
    /** {@code 1 - BRIGHTNESS_FLOOR}. Kept as its own constant for symmetry. */
    private static final float BRIGHTNESS_RANGE = 0.45f;

    /** Recompute sky + block light for {@code chunk}. */
    public static void recompute(Chunk chunk, Chunk[] neighbours, int maxSkylight) {
        // Cleared before the passes read any block, so an edit made while they run leaves the chunk
        // dirty for the next build.
        chunk.lightDirty = false;
        // Both arrays are zeroed on every run, so no light survives from an earlier pass.
        byte[] sky = chunk.ensureSkyLight();
        byte[] block = chunk.ensureBlockLight();
        Arrays.fill(sky, (byte) 0);
        Arrays.fill(block, (byte) 0);

        // Clamp to 0..15.
        int cap = Math.max(0, Math.min(15, maxSkylight));

        for (int lx = 0; lx < CHUNK_SIZE; lx++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                // Each cell stores the light before its own block dims it, so an opaque cube gets
                // the level above it and the cells below get 0. Example with cap 15: a non-opaque,
                // non-air block under open sky gets 15 and the cell beneath it gets 14.
                int light = cap;
                for (int y = WORLD_HEIGHT - 1; y >= 0; y--) {
                    int i = Chunk.idx(lx, y, lz);
                    // Coordinates here are always in range, so this reads from the chunk itself.
                    BlockType t = typeAt(chunk, neighbours, lx, y, lz);
                    sky[i] = (byte) light;
                    if (blocksSkylight(t)) light = 0;
                    else if (attenuatesSkylight(t)) light = Math.max(0, light - 1);
                }
            }
        }

        ArrayDeque<int[]> queue = new ArrayDeque<>();
        BlockType[] all = BlockType.VALUES;
        // Seeding reads the raw bytes with emissionLevel, not chunk.emissives, so only the four
        // types listed there and glowing custom types emit light.
        for (int y = 0; y < WORLD_HEIGHT; y++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                for (int lx = 0; lx < CHUNK_SIZE; lx++) {
                    // Same out-of-range guard as Chunk.getType.
                    int v = chunk.blocks[Chunk.idx(lx, y, lz)] & 0xFF;
                    if (v == 0 || v >= all.length) continue;
                    BlockType t = all[v];
                    int emit = emissionLevel(t);
                    if (emit > 0) {
                        block[Chunk.idx(lx, y, lz)] = (byte) emit;
                        queue.add(new int[]{lx, y, lz, emit});
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            int[] cur = queue.poll();
            int lx = cur[0], y = cur[1], lz = cur[2], level = cur[3];
            // A level-1 cell would pass on 0, so it is not expanded.
            if (level <= 1) continue;
            for (int[] d : NEIGH) {
                int nx = lx + d[0], ny = y + d[1], nz = lz + d[2];
                if (ny < 0 || ny >= WORLD_HEIGHT) continue;
                // Opaque cubes stop the spread. Cells in a neighbour chunk are then skipped by the
                // -1 from chunkIdx.
                BlockType nb = typeAt(chunk, neighbours, nx, ny, nz);
                if (blocksBlockLight(nb)) continue;
                int ni = chunkIdx(chunk, nx, ny, nz);
                if (ni < 0) continue;
                int next = level - 1;
                // A cell is raised and re-queued only when the new level is higher, which ends the
                // spread. Example: a LAMP at 13 in open air gives 12 one step away and 1 twelve
                // steps away.
                if ((block[ni] & 0xFF) < next) {
                    block[ni] = (byte) next;
                    queue.add(new int[]{nx, ny, nz, next});
                }
            }
        }
    }

    /** {@code 0..15} combined sky + block light at {@code (lx, y, lz)}. */
    public static int combined(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz) {
        // Any cell outside this chunk, even one step across an edge, yields 0; neighbours are not
        // consulted here.
        int i = chunkIdx(chunk, lx, y, lz);
        if (i < 0) return 0;
        byte[] sky = chunk.skyLight, bl = chunk.blockLight;
        if (sky == null || bl == null) return 0;
        // The sum is capped: sky 12 plus block 10 gives 15.
        return Math.min(15, (sky[i] & 0xFF) + (bl[i] & 0xFF));
    }

    /** Map a combined {@code 0..15} light level to a brightness multiplier. */
    public static float levelToBrightness(int combinedLevel) {
        // Linear from 0.55 to 1.0. Example: level 9 gives 9/15 * 0.45 + 0.55 = 0.82.
        float n = Math.min(15, Math.max(0, combinedLevel)) / 15f;
        return n * BRIGHTNESS_RANGE + BRIGHTNESS_FLOOR;
    }

    /** Smooth-shaded brightness at a local voxel, averaged across up to 7 samples. */
    public static float brightness(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz) {
        return brightness(chunk, neighbours, lx, y, lz, /* smooth */ true);
    }

    /**
     * Brightness at a local voxel. With {@code smooth=false} this returns the
     * cell's own combined light; with {@code smooth=true} it averages the
     * neighbours inside this chunk + own cell. Uses the same per-level mapping as
     * {@link #levelToBrightness} either way.
     */
    public static float brightness(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz, boolean smooth) {
        if (!smooth) {
            return levelToBrightness(combined(chunk, neighbours, lx, y, lz));
        }
        // Up to seven samples are averaged. Samples outside the chunk hold no light here, so they
        // are left out rather than counted as 0, which would darken every edge cell.
        int sum = 0, n = 0;
        for (int[] d : NEIGH) {
            if (chunkIdx(chunk, lx + d[0], y + d[1], lz + d[2]) < 0) continue;
            sum += combined(chunk, neighbours, lx + d[0], y + d[1], lz + d[2]);
            n++;
        }
        sum += combined(chunk, neighbours, lx, y, lz);
        n++;
        float avg = (sum / (float) n) / 15f;
        return avg * BRIGHTNESS_RANGE + BRIGHTNESS_FLOOR;
    }

    /**
     * Smooth brightness at a world-space cell, looking up the owning chunk by
     * world coords. Returns 1f for unloaded chunks and cells outside the
     * height range.
     */
    public static float sampleWorld(World world, int wx, int wy, int wz) {
        // Unloaded chunks and cells outside the height range return full brightness, not the
        // floor.
        if (wy < 0 || wy >= WORLD_HEIGHT) return 1f;
        int cx = Math.floorDiv(wx, CHUNK_SIZE);
        int cz = Math.floorDiv(wz, CHUNK_SIZE);
        Chunk c = world.getChunk(cx, cz);
        if (c == null) return 1f;
        int lx = Math.floorMod(wx, CHUNK_SIZE);
        int lz = Math.floorMod(wz, CHUNK_SIZE);
        return brightness(c, world.neighboursOf(cx, cz), lx, wy, lz);
    }

    /* --------------------------------------------------------------------- */

    /** {@code -1} when outside this chunk's y range or this chunk's xz. */
    private static int chunkIdx(Chunk chunk, int lx, int y, int lz) {
        if (y < 0 || y >= WORLD_HEIGHT) return -1;
        if (lx < 0 || lx >= CHUNK_SIZE || lz < 0 || lz >= CHUNK_SIZE) return -1;
        return Chunk.idx(lx, y, lz);
    }

    /**
     * Block type at an arbitrary cell, reading through to neighbour chunks
     * when needed. Returns {@code AIR} for unloaded columns so the light
     * walk passes through them.
     */
    static BlockType typeAt(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz) {
        if (y < 0 || y >= WORLD_HEIGHT) return BlockType.AIR;
        if (lx >= 0 && lx < CHUNK_SIZE && lz >= 0 && lz < CHUNK_SIZE) {
            return chunk.getType(lx, y, lz);
        }
        // Only the first matching side is tried. For a diagonal cell such as lx < 0 and lz < 0,
        // neighbours[0] is read with a negative lz, which getType returns as AIR. A null neighbour
        // falls through to AIR.
        if (lx < 0 && neighbours[0] != null) return neighbours[0].getType(lx + CHUNK_SIZE, y, lz);
        if (lx >= CHUNK_SIZE && neighbours[1] != null) return neighbours[1].getType(lx - CHUNK_SIZE, y, lz);
        if (lz < 0 && neighbours[2] != null) return neighbours[2].getType(lx, y, lz + CHUNK_SIZE);
        if (lz >= CHUNK_SIZE && neighbours[3] != null) return neighbours[3].getType(lx, y, lz - CHUNK_SIZE);
        return BlockType.AIR;
    }

    static boolean blocksSkylight(BlockType t) {
        // Only full opaque cubes block light. Other shapes and transparent cubes let it through.
        return t.shape == BlockType.Shape.CUBE && t.visual == BlockType.Visual.OPAQUE;
    }

    /** Any non-air block that doesn't block skylight dims it. */
    private static boolean attenuatesSkylight(BlockType t) {
        if (t == BlockType.AIR) return false;
        if (blocksSkylight(t)) return false;
        return true;
    }

    private static boolean blocksBlockLight(BlockType t) {
        return blocksSkylight(t);
    }

    /**
     * Custom types whose props mark them as glowing emit 10, like a torch of the same intensity;
     * every other type not listed emits 0.
     */
    private static int emissionLevel(BlockType t) {
        switch (t) {
            case LAMP:        return 13;
            case BRIGHT_LIGHT: return 15;
            case TORCH:       return 10;
            case GLOWROCK:    return 11;
            default:          return t.isCustom() && t.emissive ? 10 : 0;
        }
    }
}
