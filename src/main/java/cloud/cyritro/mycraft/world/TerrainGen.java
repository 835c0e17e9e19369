/*
 * Rebuilds one chunk from server JSON. The chunk is cleared, then terrain columns, trees, pillars,
 * wells and explicit blocks are written in that order, so a later layer overwrites an earlier one
 * at the same voxel. Every write goes through skipServer, which asks the VoxelMutationCache
 * whether the player changed that voxel locally. mergePreservedBlocks then restores those voxels,
 * with their metadata, from the chunk's previous copy. Heights outside 0..255 are dropped, as are
 * leaf and well blocks outside the 16x16 footprint. The dirty and lightDirty flags are set and
 * emissives recomputed only after all writes.
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Applies server terrain, structures and block data to a chunk.
 */
public final class TerrainGen {
    private TerrainGen() {}

    /**
     * Short form with no pillars, wells, mutation cache or preserved chunk. Because mutations is
     * null and requestStartedAt is 0, skipServer never skips and mergePreservedBlocks returns at
     * once, so server data is applied without exception.
     */
    public static void applyServer(Chunk c, JsonArray terrain, JsonArray trees,
                                   JsonArray blocks) {
        applyServer(c, terrain, trees, null, null, blocks, null, 0L, null);
    }

    /**
     * Every array may be null and is then skipped. Non-object elements are ignored, and each entry
     * needs x and z.
     */
    public static void applyServer(Chunk c, JsonArray terrain, JsonArray trees, JsonArray pillars,
                                   JsonArray wells, JsonArray blocks, VoxelMutationCache mutations,
                                   long requestStartedAt, Chunk preservedBlocks) {
        c.clearAll();
        // baseWx/baseWz are the world coordinates of local (0,0); for example cx = -2 gives -32.
        // Leaf and well code adds local offsets back onto them to query the mutation cache.
        int baseWx = c.cx * CHUNK_SIZE;
        int baseWz = c.cz * CHUNK_SIZE;

        if (terrain != null) {
            for (JsonElement el : terrain) {
                if (!el.isJsonObject()) continue;
                JsonObject t = el.getAsJsonObject();
                int wx = t.get("x").getAsInt();
                int wz = t.get("z").getAsInt();
                // Defaults are height 64, surface GRASS and sub DIRT, and byIdOr applies the same
                // fallbacks to ids it cannot use.
                int h  = t.has("height") ? t.get("height").getAsInt() : 64;
                BlockType surface = t.has("surface") ? byIdOr(t.get("surface").getAsString(), BlockType.GRASS) : BlockType.GRASS;
                BlockType sub = t.has("sub") ? byIdOr(t.get("sub").getAsString(), BlockType.DIRT) : BlockType.DIRT;
                // floorMod keeps local coordinates in 0..15 for negative world coordinates: wx =
                // -1 gives lx = 15, where % would give -1.
                int lx = Math.floorMod(wx, CHUNK_SIZE);
                int lz = Math.floorMod(wz, CHUNK_SIZE);
                // Only three blocks per column are written. With h = 64, y 62 gets STONE, 63 gets
                // sub and 64 gets surface, and each y outside 0..255 is skipped on its own.
                for (int y = h - 2; y <= h; y++) {
                    if (!inColumn(y)) continue;
                    if (skipServer(mutations, requestStartedAt, wx, y, wz)) continue;
                    BlockType bt = y == h ? surface : (y == h - 1 ? sub : BlockType.STONE);
                    c.setType(lx, y, lz, bt);
                }
            }
        }
        if (trees != null) {
            for (JsonElement el : trees) {
                if (!el.isJsonObject()) continue;
                JsonObject t = el.getAsJsonObject();
                int wx = t.get("x").getAsInt();
                // Trees default to y 65 and height 5.
                int wy = t.has("y") ? t.get("y").getAsInt() : 65;
                int wz = t.get("z").getAsInt();
                int h  = t.has("height") ? t.get("height").getAsInt() : 5;
                int lx = Math.floorMod(wx, CHUNK_SIZE);
                int lz = Math.floorMod(wz, CHUNK_SIZE);
                // The trunk spans wy up to wy + h exclusive, clamped to 0..256, and the long cast
                // keeps wy + h from overflowing int before the clamp. With wy = 65 and h = 5 the
                // trunk fills y 65..69, so the loop needs no inColumn check.
                int trunkStart = Math.max(wy, 0);
                int trunkEnd = (int) Math.min((long) wy + h, WORLD_HEIGHT);
                for (int y = trunkStart; y < trunkEnd; y++) {
                    if (skipServer(mutations, requestStartedAt, wx, y, wz)) continue;
                    c.setType(lx, y, lz, BlockType.WOOD);
                }
                // Leaves start directly above the trunk; in that example the ring sits at y 70 and
                // the top row at 71.
                int leafY = wy + h;
                // First 8 offsets form the 3x3 ring at leafY, the last 3 a row at leafY + 1
                int[][] leafOffsets = new int[][]{
                    {-1,0},{1,0},{0,-1},{0,1},{-1,-1},{-1,1},{1,-1},{1,1},
                    {0,0},{-1,0},{1,0}
                };
                for (int i = 0; i < leafOffsets.length; i++) {
                    int dx = leafOffsets[i][0], dz = leafOffsets[i][1];
                    int lx2 = lx + dx, lz2 = lz + dz;
                    int ly = i < 8 ? leafY : leafY + 1;
                    if (!inColumn(ly)) continue;
                    // The mutation lookup rebuilds world coordinates from the chunk origin,
                    // because lx2/lz2 can be -1 or 16 when the tree stands on a chunk edge.
                    int wxx = baseWx + lx2, wzz = baseWz + lz2;
                    if (skipServer(mutations, requestStartedAt, wxx, ly, wzz)) continue;
                    // A leaf that would land in a neighbouring chunk is dropped rather than
                    // written.
                    if (lx2 >= 0 && lx2 < CHUNK_SIZE && lz2 >= 0 && lz2 < CHUNK_SIZE) {
                        c.setType(lx2, ly, lz2, BlockType.LEAVES);
                    }
                }
            }
        }
        // Standalone pillar structures: solid shaft + cap block (above shaft)
        if (pillars != null) {
            for (JsonElement el : pillars) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                int wx = p.get("x").getAsInt();
                int wy = p.has("y") ? p.get("y").getAsInt() : 65;
                int wz = p.get("z").getAsInt();
                // Defaults are y 65, height 4, a stone shaft and a glowrock cap. With wy = 65 and
                // h = 4 the shaft fills 65..68 and the cap goes at 69.
                int h  = p.has("height") ? p.get("height").getAsInt() : 4;
                BlockType shaft = byIdOr(p.has("shaft") ? p.get("shaft").getAsString() : "stone", BlockType.STONE);
                BlockType cap   = byIdOr(p.has("cap") ? p.get("cap").getAsString() : "glowrock", BlockType.GLOWROCK);
                int lx = Math.floorMod(wx, CHUNK_SIZE);
                int lz = Math.floorMod(wz, CHUNK_SIZE);
                int shaftStart = Math.max(wy, 0);
                int shaftEnd = (int) Math.min((long) wy + h, WORLD_HEIGHT);
                for (int y = shaftStart; y < shaftEnd; y++) {
                    if (skipServer(mutations, requestStartedAt, wx, y, wz)) continue;
                    c.setType(lx, y, lz, shaft);
                }
                int capY = wy + h;
                // The cap lies outside the shaft loop's clamped range, so it gets its own height
                // and mutation checks.
                if (inColumn(capY) && !skipServer(mutations, requestStartedAt, wx, capY, wz)) {
                    c.setType(lx, capY, lz, cap);
                }
            }
        }
        // Wells (rim + posts + roof + cap)
        if (wells != null) {
            for (JsonElement el : wells) {
                if (!el.isJsonObject()) continue;
                JsonObject w = el.getAsJsonObject();
                int wx = w.get("x").getAsInt();
                // Wells default to y 64, and every part is placed relative to it: rim at wy+1,
                // posts at wy+2..wy+3, roof ring and cap at wy+4. Nothing is written at wy itself.
                int wy = w.has("y") ? w.get("y").getAsInt() : 64;
                int wz = w.get("z").getAsInt();
                BlockType rim  = byIdOr(w.has("rim") ? w.get("rim").getAsString() : "stone", BlockType.STONE);
                BlockType post = byIdOr(w.has("post") ? w.get("post").getAsString() : "wood", BlockType.WOOD);
                BlockType roof = byIdOr(w.has("roof") ? w.get("roof").getAsString() : "wood", BlockType.WOOD);
                BlockType cap  = byIdOr(w.has("cap") ? w.get("cap").getAsString() : "glowrock", BlockType.GLOWROCK);
                int lx = Math.floorMod(wx, CHUNK_SIZE);
                int lz = Math.floorMod(wz, CHUNK_SIZE);
                // Rim 3x3 at wy+1 (center open = shaft)
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        setWellBlock(c, mutations, requestStartedAt, baseWx, baseWz, lx + dx, wy + 1, lz + dz, rim);
                    }
                }
                // Four posts at wy+2 and wy+3
                int[][] corners = new int[][]{{-1,-1},{1,-1},{-1,1},{1,1}};
                for (int[] off : corners) {
                    setWellBlock(c, mutations, requestStartedAt, baseWx, baseWz, lx + off[0], wy + 2, lz + off[1], post);
                    setWellBlock(c, mutations, requestStartedAt, baseWx, baseWz, lx + off[0], wy + 3, lz + off[1], post);
                }
                // Roof 3x3 at wy+4 (center open for cap)
                int roofY = wy + 4;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        setWellBlock(c, mutations, requestStartedAt, baseWx, baseWz, lx + dx, roofY, lz + dz, roof);
                    }
                }
                // The cap fills the roof's open centre, so the roof level becomes a full 3x3 with
                // the cap in the middle.
                setWellBlock(c, mutations, requestStartedAt, baseWx, baseWz, lx, roofY, lz, cap);
            }
        }
        if (blocks != null) {
            for (JsonElement el : blocks) {
                if (!el.isJsonObject()) continue;
                JsonObject b = el.getAsJsonObject();
                int wx = b.get("x").getAsInt();
                int wy = b.get("y").getAsInt();
                int wz = b.get("z").getAsInt();
                if (!inColumn(wy)) continue;
                if (skipServer(mutations, requestStartedAt, wx, wy, wz)) continue;
                // block_type is required. resolveType may replace a wool entry with a coloured
                // variant taken from its metadata.
                String typeStr = b.get("block_type").getAsString();
                BlockType type = resolveType(typeStr, b);
                int lx = Math.floorMod(wx, CHUNK_SIZE);
                int lz = Math.floorMod(wz, CHUNK_SIZE);
                // Explicit blocks are written after terrain and structures, so they override them
                // at the same voxel.
                c.setType(lx, wy, lz, type);
                // A metadata Block is created for doors, portals, wool, torches and TARDIS blocks
                // even without metadata. Any other type gets one only when non-null metadata is
                // present, and its type field is set to the resolved type.
                if (type.isDoor() || type == BlockType.PORTAL || type == BlockType.WOOL
                    || type == BlockType.TORCH || type == BlockType.TARDIS
                    || (b.has("metadata") && !b.get("metadata").isJsonNull())) {
                    Block m = c.getOrCreateMeta(lx, wy, lz);
                    m.type = type;
                    if (b.has("placed_by") && !b.get("placed_by").isJsonNull())
                        m.placedBy = b.get("placed_by").getAsInt();
                    if (b.has("metadata") && b.get("metadata").isJsonObject()) {
                        JsonObject md = b.get("metadata").getAsJsonObject();
                        // rotation is rounded to the nearest int, so 89.6 becomes 90. A value that
                        // cannot be read as a float is ignored and leaves rotationY unchanged.
                        try { if (md.has("rotation") && md.get("rotation").isJsonPrimitive())
                            m.rotationY = Math.round(md.get("rotation").getAsFloat()); } catch (Exception ignored) {}
                        if (md.has("open")) m.doorOpen = md.get("open").getAsBoolean();
                        if (md.has("tardis_exit")) m.tardisExit = md.get("tardis_exit").getAsBoolean();
                        if (md.has("mount")) m.mount = md.get("mount").getAsString();
                        if (md.has("wallFace")) m.wallFace = md.get("wallFace").getAsString();
                        // facing and powered are also read inside try blocks, so a malformed value
                        // is skipped instead of aborting the whole chunk.
                        try { if (md.has("facing") && md.get("facing").isJsonPrimitive())
                            m.facing = md.get("facing").getAsInt(); } catch (Exception ignored) {}
                        try { if (md.has("powered")) m.powered = md.get("powered").getAsBoolean(); } catch (Exception ignored) {}
                        if (md.has("text") && md.get("text").isJsonPrimitive()) m.text = md.get("text").getAsString();
                    }
                }
            }
        }
        // This runs after all server layers, so locally mutated voxels win over every one of them.
        mergePreservedBlocks(c, mutations, requestStartedAt, preservedBlocks);
        c.dirty = true;
        c.lightDirty = true;
        // Emissives are recomputed last so they reflect the merged contents.
        c.recomputeEmissives();
    }

    /**
     * Writes one well block. It is dropped if it falls outside the chunk footprint, outside
     * 0..255, or on a locally mutated voxel. lx/lz arrive already offset and may be -1 or 16.
     */
    private static void setWellBlock(Chunk c, VoxelMutationCache mutations, long requestStartedAt,
                                     int baseWx, int baseWz, int lx, int y, int lz, BlockType type) {
        if (lx < 0 || lx >= CHUNK_SIZE || lz < 0 || lz >= CHUNK_SIZE) return;
        if (!inColumn(y)) return;
        int wx = baseWx + lx, wz = baseWz + lz;
        if (skipServer(mutations, requestStartedAt, wx, y, wz)) return;
        c.setType(lx, y, lz, type);
    }

    private static boolean inColumn(int y) {
        return y >= 0 && y < WORLD_HEIGHT;
    }

    /**
     * Any id that byId maps to AIR, which this code treats as no match, yields the fallback, so
     * these structure parts can never be set to air.
     */
    private static BlockType byIdOr(String id, BlockType fallback) {
        BlockType t = BlockType.byId(id);
        return t == BlockType.AIR ? fallback : t;
    }

    /**
     * Both guards must hold: a null cache or a requestStartedAt of 0 or less turns preservation
     * off entirely.
     */
    private static boolean skipServer(VoxelMutationCache mutations, long requestStartedAt, int wx, int wy, int wz) {
        return mutations != null && requestStartedAt > 0L
            && mutations.shouldPreserveFromServer(wx, wy, wz, requestStartedAt);
    }

    /**
     * Scans all 16x16x256 = 65536 cells. For each voxel the cache says to preserve, it copies the
     * raw block value and its metadata from existing into c.
     */
    private static void mergePreservedBlocks(Chunk c, VoxelMutationCache mutations, long requestStartedAt, Chunk existing) {
        if (mutations == null || requestStartedAt <= 0L || existing == null) return;
        int baseWx = c.cx * CHUNK_SIZE;
        int baseWz = c.cz * CHUNK_SIZE;
        BlockType[] all = BlockType.VALUES;
        for (int y = 0; y < WORLD_HEIGHT; y++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                for (int lx = 0; lx < CHUNK_SIZE; lx++) {
                    int wx = baseWx + lx;
                    int wz = baseWz + lz;
                    if (!mutations.shouldPreserveFromServer(wx, y, wz, requestStartedAt)) continue;
                    int i = Chunk.idx(lx, y, lz);
                    c.blocks[i] = existing.blocks[i];
                    int key = Chunk.packLocal(lx, y, lz);
                    if (existing.meta.containsKey(key)) {
                        Block src = existing.meta.get(key);
                        // & 0xFF reads the stored byte as 0..255 when indexing BlockType.VALUES. A
                        // new Block is filled via copyFrom, so the two chunks hold separate
                        // metadata objects.
                        Block copy = new Block(all[existing.blocks[i] & 0xFF]);
                        copy.copyFrom(src);
                        c.meta.put(key, copy);
                    } else {
                        // If the old voxel had no metadata, any metadata the server layers created
                        // here is removed so it does not stay attached to the restored block.
                        c.meta.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Wool entries may carry a colour in metadata. "Light Blue" is lowercased, any wool_ prefix is
     * stripped and non-alphanumerics are removed, giving byId("wool_lightblue"). A plain "wool"
     * colour maps to WOOL, and if the coloured id resolves to AIR the block_type string is used
     * instead.
     */
    private static BlockType resolveType(String typeStr, JsonObject b) {
        if (typeStr != null && typeStr.startsWith("wool")
            && b.has("metadata") && b.get("metadata").isJsonObject()) {
            JsonObject md = b.get("metadata").getAsJsonObject();
            if (md.has("color")) {
                String col = md.get("color").getAsString().toLowerCase();
                if (col.startsWith("wool_")) col = col.substring(5);
                if ("wool".equals(col)) return BlockType.WOOL;
                String norm = col.replaceAll("[^a-z0-9]", "");
                BlockType t = BlockType.byId("wool_" + norm);
                if (t != BlockType.AIR) return t;
            }
        }
        return BlockType.byId(typeStr);
    }
}
