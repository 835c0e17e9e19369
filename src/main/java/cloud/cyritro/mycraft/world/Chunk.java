/*
 * Holds one chunk's blocks as a flat array of type ordinals. Alongside them it keeps per-block
 * metadata, a list of emissive positions, sky and block light arrays that are allocated on first
 * use, and the chunk's two render instances. Block edits should go through setType, which keeps
 * the dirty flags, the metadata and the emissive list in step with the array. Code that writes to
 * blocks directly must call recomputeEmissives afterwards. dispose frees the models behind the
 * instances, and clearAll resets the block data but leaves the instances alone.
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A 16x16 column of the world: 256 blocks tall, in local coordinates 0..15.
 * Index layout: {@code ((y * 16) + z) * 16 + x}.
 */
public final class Chunk implements Disposable {
    public enum MeshState { IDLE, BUILDING, DIRTY_DURING_BUILD }

    public final int cx, cz;
    /**
     * 65536 bytes, one per block. Each is read as an unsigned ordinal into BlockType.VALUES, and
     * ordinals past the end of that array read as AIR.
     */
    public final byte[] blocks = new byte[CHUNK_SIZE * WORLD_HEIGHT * CHUNK_SIZE];

    /**
     * Keyed by packLocal, not idx. Entries exist only after getOrCreateMeta, and setType removes
     * the entry when the block becomes AIR.
     */
    public final Map<Integer, Block> meta = new HashMap<>();
    public boolean dirty = true;

    /**
     * Each entry is {lx, y, lz}. setType updates the list incrementally and recomputeEmissives
     * rebuilds it; writes straight into blocks bypass both.
     */
    public final List<int[]> emissives = new ArrayList<>();

    /** Block light levels, same indexing as {@link #blocks}; allocated on first use. */
    public byte[] blockLight;
    public boolean lightDirty = true;

    public MeshState meshState = MeshState.IDLE;

    public int meshBuildId = 0;

    public ModelInstance opaqueInstance;
    public ModelInstance transparentInstance;

    public String checksum;

    public Chunk(int cx, int cz) {
        this.cx = cx; this.cz = cz;
    }

    /* --------------------------------------------------------------------- *
     *  Light buffers – allocated on first use
     * --------------------------------------------------------------------- */

    public byte[] skyLight;

    public byte[] ensureSkyLight() {
        // Sized and zero-filled like blocks. clearAll sets both light arrays back to null, so the
        // next ensure call allocates fresh ones.
        if (skyLight == null) skyLight = new byte[blocks.length];
        return skyLight;
    }

    public byte[] ensureBlockLight() {
        if (blockLight == null) blockLight = new byte[blocks.length];
        return blockLight;
    }

    /* --------------------------------------------------------------------- *
     *  Indexing
     * --------------------------------------------------------------------- */

    public static int idx(int lx, int y, int lz) {
        // No bounds check, so callers must stay in range. Example: idx(3, 2, 5) = (2*16 + 5)*16 +
        // 3 = 595, and the largest value, for (15, 255, 15), is 65535.
        return (y * CHUNK_SIZE + lz) * CHUNK_SIZE + lx;
    }

    public static int packLocal(int lx, int y, int lz) {
        // Packs y into bits 16 to 24, lz into bits 8 to 15 and lx into bits 0 to 7. Example: (3,
        // 2, 5) gives 2<<16 | 5<<8 | 3 = 132355, which differs from idx.
        return ((y & 0x1FF) << 16) | ((lz & 0xFF) << 8) | (lx & 0xFF);
    }

    /* --------------------------------------------------------------------- *
     *  Block accessors (local coords)
     * --------------------------------------------------------------------- */

    public BlockType getType(int lx, int y, int lz) {
        // Out-of-range reads return AIR, so callers probing across an edge need no bounds check of
        // their own.
        if (lx < 0 || lx >= CHUNK_SIZE || lz < 0 || lz >= CHUNK_SIZE || y < 0 || y >= WORLD_HEIGHT) {
            return BlockType.AIR;
        }
        // Type ids this client doesn't know read as AIR instead of throwing.
        int v = blocks[idx(lx, y, lz)] & 0xFF;
        BlockType[] all = BlockType.VALUES;
        return v < all.length ? all[v] : BlockType.AIR;
    }

    /** Sets a block and flags the chunk dirty. */
    public void setType(int lx, int y, int lz, BlockType type) {
        if (lx < 0 || lx >= CHUNK_SIZE || lz < 0 || lz >= CHUNK_SIZE || y < 0 || y >= WORLD_HEIGHT) return;
        int i = idx(lx, y, lz);
        byte t = (byte) type.ordinal();
        // Writing the same type returns early, so no flags are raised and no duplicate emissive
        // entry is added.
        if (blocks[i] == t) return;
        byte prev = blocks[i];
        blocks[i] = t;
        dirty = true;
        lightDirty = true;

        // A change between two non-air types keeps the existing metadata entry.
        if (type == BlockType.AIR) meta.remove(packLocal(lx, y, lz));

        // Update emissives incrementally: O(list_size) but cheap.
        BlockType[] all = BlockType.VALUES;
        // The previous byte is decoded with the same rule as getType: unknown ordinals count as
        // AIR.
        BlockType prevType = (prev & 0xFF) < all.length ? all[prev & 0xFF] : BlockType.AIR;
        boolean wasEmissive = prevType.emissive;
        boolean nowEmissive = type.emissive;
        // A linear scan that removes only the first entry matching the position.
        if (wasEmissive && !nowEmissive) {
            for (int k = 0; k < emissives.size(); k++) {
                int[] e = emissives.get(k);
                if (e[0] == lx && e[1] == y && e[2] == lz) { emissives.remove(k); break; }
            }
        } else if (!wasEmissive && nowEmissive) {
            emissives.add(new int[]{lx, y, lz});
        }
    }

    /**
     * Scans all 65536 cells in y, z, x order and skips byte 0 and unknown ordinals. It picks up
     * the current emissive flag of each type.
     */
    public void recomputeEmissives() {
        emissives.clear();
        BlockType[] all = BlockType.VALUES;
        for (int y = 0; y < WORLD_HEIGHT; y++)
            for (int lz = 0; lz < CHUNK_SIZE; lz++)
                for (int lx = 0; lx < CHUNK_SIZE; lx++) {
                    int v = blocks[idx(lx, y, lz)] & 0xFF;
                    if (v != 0 && v < all.length && all[v].emissive)
                        emissives.add(new int[]{lx, y, lz});
                }
    }

    /**
     * A new entry is created with the block's current type and stored, so repeat calls return the
     * same object.
     */
    public Block getOrCreateMeta(int lx, int y, int lz) {
        int key = packLocal(lx, y, lz);
        Block b = meta.get(key);
        if (b == null) {
            b = new Block(getType(lx, y, lz));
            meta.put(key, b);
        }
        return b;
    }

    public Block getMeta(int lx, int y, int lz) {
        return meta.get(packLocal(lx, y, lz));
    }

    /**
     * The light arrays are dropped rather than zeroed. The mesh instances survive, so dispose must
     * still be called to free their models.
     */
    public void clearAll() {
        Arrays.fill(blocks, (byte) 0);
        meta.clear();
        emissives.clear();
        skyLight = null;
        blockLight = null;
        lightDirty = true;
        dirty = true;
    }

    @Override
    public void dispose() {
        // Disposes the Model behind each instance, then nulls both instances so a second call
        // disposes nothing again.
        if (opaqueInstance != null && opaqueInstance.model != null) opaqueInstance.model.dispose();
        if (transparentInstance != null && transparentInstance.model != null) transparentInstance.model.dispose();
        opaqueInstance = null; transparentInstance = null;
        // A mesh still being built for this chunk is then stale and never uploaded.
        meshBuildId++;
    }
}
