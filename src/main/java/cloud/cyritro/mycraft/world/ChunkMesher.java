/*
 * Turns a chunk and its four neighbours into triangle lists on a worker thread (computeSnapshot),
 * then into two ModelInstances on the GL thread (uploadSnapshot): one for the opaque pass and one
 * for the transparent pass. Each block type gets its own Parts, drawn with that type's material.
 * Faces are culled against opaque cubes, and non-opaque cubes also against their own type.
 * Vertices are Position, Normal, ColorUnpacked and TexCoord0, in chunk-local coordinates.
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds chunk meshes: CPU snapshot on any thread, GL upload on the render thread. */
public final class ChunkMesher implements Disposable {
    /** The layout of {@link MeshData#FLOATS_PER_VERTEX}: 3 + 3 + 4 + 2 floats. */
    public static final VertexAttributes ATTRIBUTES = new VertexAttributes(
            VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.ColorUnpacked(),
            VertexAttribute.TexCoords(0));

    /** Door panel thickness, thin enough for the 0.7-wide player to pass an open door. */
    private static final float DOOR_THICKNESS = 3f / 16f;
    /** Most vertices one Part may hold, so its short indices stay within 16 bits. */
    private static final int MAX_PART_VERTICES = 65536;

    /**
     * Face order +X, -X, +Y, -Y, +Z, -Z. Each face lists its four corners counter-clockwise seen
     * from outside, as 0 = min / 1 = max selectors on x, y, z.
     */
    private static final int[][][] CORNERS = {
            {{1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 1, 1}},
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}},
            {{0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
            {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
            {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
            {{1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {1, 1, 0}},
    };
    private static final int[][] DIRS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** Per face: the axis that u follows and whether it runs backwards; likewise v (v = 0 on top). */
    private static final int[] U_AXIS = {2, 2, 0, 0, 0, 0};
    private static final boolean[] U_FLIP = {true, false, false, false, false, true};
    private static final int[] V_AXIS = {1, 1, 2, 2, 1, 1};
    private static final boolean[] V_FLIP = {true, true, false, true, true, true};
    /** The two triangles of a quad, counter-clockwise. */
    private static final int[] QUAD_ORDER = {0, 1, 2, 2, 3, 0};
    /** Third of the custom strip (side | top | bottom) per face. */
    private static final int[] STRIP_THIRD = {0, 0, 1, 2, 0, 0};

    private final BlockMaterials materials;
    private final GameSettings settings;

    public ChunkMesher(BlockMaterials materials, GameSettings settings) {
        this.materials = materials;
        this.settings = settings;
    }

    /** Builds a chunk's geometry on the CPU; touches no GL state and no chunk flags. */
    public MeshData computeSnapshot(Chunk c, Chunk[] nbrs) {
        MeshData md = new MeshData(c.cx, c.cz);
        boolean lit = !MobilePerformanceProfile.useUnlitTerrain(settings);
        boolean smooth = "smooth".equals(settings.lightingEffects);
        Builder[] builders = new Builder[BlockType.VALUES.length];
        float[] box = new float[6];
        for (int y = 0; y < WORLD_HEIGHT; y++) {
            for (int lz = 0; lz < CHUNK_SIZE; lz++) {
                for (int lx = 0; lx < CHUNK_SIZE; lx++) {
                    BlockType t = c.getType(lx, y, lz);
                    if (t.shape == BlockType.Shape.NONE) continue;
                    Builder b = builders[t.ordinal()];
                    if (b == null) b = builders[t.ordinal()] = new Builder(t, md);
                    b.brightness = lit ? LightEngine.brightness(c, nbrs, lx, y, lz, smooth) : 1f;
                    b.strip = t.isCustom();
                    emitBlock(b, c, nbrs, t, lx, y, lz, box);
                }
            }
        }
        for (Builder b : builders) {
            if (b != null) b.flush();
        }
        return md;
    }

    private static void emitBlock(Builder b, Chunk c, Chunk[] nbrs, BlockType t, int lx, int y, int lz, float[] box) {
        if (t.isDoor()) {
            Block meta = c.getMeta(lx, y, lz);
            if (t == BlockType.DOOR_TOP && meta == null && y > 0) meta = c.getMeta(lx, y - 1, lz);
            doorBox(meta, box);
            box(b, c, nbrs, t, lx, y, lz, box[0], 0, box[1], box[2], 1, box[3], false);
            return;
        }
        Block meta = c.getMeta(lx, y, lz);
        int q = meta == null ? 0 : meta.quarterTurns();
        switch (t.shape) {
            case CUBE -> box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 1, 1, true);
            case SLAB -> box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 0.5f, 1, false);
            case HALF_SLAB -> box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 0.25f, 1, false);
            case TARDIS -> box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 1.9f, 1, false);
            case STAIRS -> {
                box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 0.5f, 1, false);
                turned(b, c, nbrs, t, lx, y, lz, box, q, 0, 0.5f, 0.5f, 1, 1, 1);
            }
            case FLOWER -> {
                cross(b, lx, y, lz, 0.15f, 0.15f, 0.85f, 0.85f);
                cross(b, lx, y, lz, 0.85f, 0.85f, 0.15f, 0.15f);
                cross(b, lx, y, lz, 0.85f, 0.15f, 0.15f, 0.85f);
                cross(b, lx, y, lz, 0.15f, 0.85f, 0.85f, 0.15f);
            }
            case TORCH -> prop(b, c, nbrs, t, lx, y, lz, box, meta, 7f / 16, 0, 7f / 16, 9f / 16, 10f / 16, 9f / 16);
            case SIGN -> prop(b, c, nbrs, t, lx, y, lz, box, meta, 1f / 16, 0, 7f / 16, 15f / 16, 0.75f, 9f / 16);
            case DUST -> box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 1f / 32, 1, false);
            case LEVER -> prop(b, c, nbrs, t, lx, y, lz, box, meta, 5f / 16, 0, 4f / 16, 11f / 16, 2f / 16, 12f / 16);
            case BUTTON -> prop(b, c, nbrs, t, lx, y, lz, box, meta, 5f / 16, 0, 6f / 16, 11f / 16, 2f / 16, 10f / 16);
            case REPEATER -> box(b, c, nbrs, t, lx, y, lz, 0, 0, 0, 1, 2f / 16, 1, false);
            default -> { }
        }
    }

    /**
     * A small prop, given standing on the floor: under the ceiling it is mirrored in y, on a wall
     * it stands against that wall, and on the floor it turns with its facing.
     */
    private static void prop(Builder b, Chunk c, Chunk[] nbrs, BlockType t, int lx, int y, int lz, float[] box,
                             Block meta, float x0, float y0, float z0, float x1, float y1, float z1) {
        String mount = meta == null ? null : meta.mount;
        if ("wall".equals(mount)) {
            // Upright against the wall: the prop's larger extent becomes its height, the smaller
            // its depth.
            float h = Math.max(y1 - y0, z1 - z0), depth = Math.min(y1 - y0, z1 - z0);
            turned(b, c, nbrs, t, lx, y, lz, box, wallTurns(meta.wallFace), x0, 0.25f, 1 - depth, x1, 0.25f + h, 1);
        } else if ("ceiling".equals(mount)) {
            box(b, c, nbrs, t, lx, y, lz, x0, 1 - y1, z0, x1, 1 - y0, z1, false);
        } else {
            turned(b, c, nbrs, t, lx, y, lz, box, meta == null ? 0 : meta.quarterTurns(), x0, y0, z0, x1, y1, z1);
        }
    }

    /** The turn that carries +z onto the wall's side: north = -z, south = +z, west = -x, east = +x. */
    private static int wallTurns(String face) {
        if ("north".equals(face)) return 2;
        if ("east".equals(face)) return 1;
        if ("west".equals(face)) return 3;
        return 0;
    }

    /** A box given for facing 0 (+z), turned by q quarter turns about the cell's vertical axis. */
    private static void turned(Builder b, Chunk c, Chunk[] nbrs, BlockType t, int lx, int y, int lz, float[] box,
                               int q, float x0, float y0, float z0, float x1, float y1, float z1) {
        box[0] = x0; box[1] = z0; box[2] = x1; box[3] = z1;
        turn(box, q);
        box(b, c, nbrs, t, lx, y, lz, box[0], y0, box[1], box[2], y1, box[3], false);
    }

    /** Turns {minX, minZ, maxX, maxZ} q quarter turns, each carrying +z onto +x. */
    private static void turn(float[] r, int q) {
        for (int i = 0; i < (q & 3); i++) {
            float minX = r[0], minZ = r[1], maxX = r[2], maxZ = r[3];
            r[0] = minZ; r[2] = maxZ;
            r[1] = 1 - maxX; r[3] = 1 - minX;
        }
    }

    /**
     * The door panel within its cell as {minX, minZ, maxX, maxZ}. Closed, it lies across the
     * facing direction (sin, cos of facing * 90 degrees); open, it is the closed panel of the next
     * facing. A null meta is facing 0, closed.
     */
    public static void doorBox(Block meta, float[] out) {
        int q = meta == null ? 0 : meta.quarterTurns();
        if (meta != null && meta.isOpenDoor()) q = (q + 1) & 3;
        out[0] = 0; out[1] = 0; out[2] = 1; out[3] = DOOR_THICKNESS;
        turn(out, q);
    }

    /** Emits the faces of a box within cell (lx, y, lz) that no neighbour hides. */
    private static void box(Builder b, Chunk c, Chunk[] nbrs, BlockType t, int lx, int y, int lz,
                            float x0, float y0, float z0, float x1, float y1, float z1, boolean fullCube) {
        float[] lo = b.lo, hi = b.hi;
        lo[0] = x0; lo[1] = y0; lo[2] = z0;
        hi[0] = x1; hi[1] = y1; hi[2] = z1;
        for (int f = 0; f < 6; f++) {
            int[] d = DIRS[f];
            int axis = d[0] != 0 ? 0 : d[1] != 0 ? 1 : 2;
            boolean onEdge = d[axis] > 0 ? hi[axis] >= 1 : lo[axis] <= 0;
            if (onEdge && hides(t, LightEngine.typeAt(c, nbrs, lx + d[0], y + d[1], lz + d[2]), fullCube)) continue;
            b.face(f, lx, y, lz, lo, hi);
        }
    }

    private static boolean hides(BlockType self, BlockType n, boolean fullCube) {
        if (LightEngine.blocksSkylight(n)) return true;
        return fullCube && n == self && self.visual != BlockType.Visual.OPAQUE;
    }

    /** One vertical diagonal quad from (xa, za) to (xb, zb), seen from one side. */
    private static void cross(Builder b, int lx, int y, int lz, float xa, float za, float xb, float zb) {
        b.quad(lx + xa, y, lz + za, lx + xb, y, lz + zb, lx + xb, y + 1, lz + zb, lx + xa, y + 1, lz + za,
                0, 1, 1, 1, 1, 0, 0, 0);
    }

    /** Uploads a snapshot as {opaque, transparent}; an entry is null when it has nothing to draw. */
    public ModelInstance[] uploadSnapshot(MeshData md) {
        return new ModelInstance[]{upload(md, md.opaqueParts), upload(md, md.transparentParts)};
    }

    private ModelInstance upload(MeshData md, List<MeshData.Part> parts) {
        ModelBuilder mb = null;
        int n = 0;
        for (MeshData.Part p : parts) {
            Material m = materials.material(p.type);
            if (m == null || p.indices.length == 0) continue;
            if (mb == null) {
                mb = new ModelBuilder();
                mb.begin();
            }
            Mesh mesh = new Mesh(true, p.vertices.length / MeshData.FLOATS_PER_VERTEX, p.indices.length, ATTRIBUTES);
            mesh.setVertices(p.vertices);
            mesh.setIndices(p.indices);
            mb.part("part" + n++, mesh, GL20.GL_TRIANGLES, m);
        }
        if (mb == null) return null;
        ModelInstance mi = new ModelInstance(mb.end());
        mi.transform.setToTranslation(md.cx * CHUNK_SIZE, 0, md.cz * CHUNK_SIZE);
        return mi;
    }

    /** Rebuilds a chunk's models at once on the GL thread. */
    public void rebuild(Chunk c, Chunk[] nbrs) {
        c.dispose();
        ModelInstance[] insts = uploadSnapshot(computeSnapshot(c, nbrs));
        c.opaqueInstance = insts[0];
        c.transparentInstance = insts[1];
    }

    /** The mesher keeps no GL resources; chunk models are owned by their chunks. */
    @Override
    public void dispose() {
    }

    /** Collects one block type's quads into Parts of at most {@link #MAX_PART_VERTICES} vertices. */
    private static final class Builder {
        final BlockType type;
        final MeshData md;
        float brightness = 1f;
        boolean strip;
        /** Scratch space for one box and one face; a Builder lives on one thread. */
        final float[] lo = new float[3], hi = new float[3], local = new float[3], p = new float[12], uv = new float[8];
        float[] v = new float[MeshData.FLOATS_PER_VERTEX * 64];
        short[] idx = new short[96];
        int vn, in;

        Builder(BlockType type, MeshData md) {
            this.type = type;
            this.md = md;
        }

        void face(int f, int lx, int y, int lz, float[] lo, float[] hi) {
            for (int k = 0; k < 4; k++) {
                int[] s = CORNERS[f][k];
                for (int a = 0; a < 3; a++) local[a] = s[a] == 1 ? hi[a] : lo[a];
                p[k * 3] = lx + local[0];
                p[k * 3 + 1] = y + local[1];
                p[k * 3 + 2] = lz + local[2];
                float u = Math.min(1f, local[U_AXIS[f]]), vv = Math.min(1f, local[V_AXIS[f]]);
                u = U_FLIP[f] ? 1 - u : u;
                vv = V_FLIP[f] ? 1 - vv : vv;
                if (strip) {
                    float eps = 0.5f / 48f;
                    u = (STRIP_THIRD[f] + eps * 3 + u * (1 - eps * 6)) / 3f;
                }
                uv[k * 2] = u;
                uv[k * 2 + 1] = Math.max(0f, vv);
            }
            quad(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11],
                    uv[0], uv[1], uv[2], uv[3], uv[4], uv[5], uv[6], uv[7]);
        }

        /** Four corners counter-clockwise from the front; the normal follows from the winding. */
        void quad(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz,
                  float dx, float dy, float dz, float ua, float va, float ub, float vb, float uc, float vc,
                  float ud, float vd) {
            if (vn / MeshData.FLOATS_PER_VERTEX + 4 > MAX_PART_VERTICES) flush();
            float e1x = bx - ax, e1y = by - ay, e1z = bz - az, e2x = cx - ax, e2y = cy - ay, e2z = cz - az;
            float nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 0) { nx /= len; ny /= len; nz /= len; }
            int base = vn / MeshData.FLOATS_PER_VERTEX;
            vertex(ax, ay, az, nx, ny, nz, ua, va);
            vertex(bx, by, bz, nx, ny, nz, ub, vb);
            vertex(cx, cy, cz, nx, ny, nz, uc, vc);
            vertex(dx, dy, dz, nx, ny, nz, ud, vd);
            if (in + 6 > idx.length) idx = Arrays.copyOf(idx, idx.length * 2);
            for (int o : QUAD_ORDER) idx[in++] = (short) (base + o);
        }

        private void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v2) {
            if (vn + MeshData.FLOATS_PER_VERTEX > v.length) v = Arrays.copyOf(v, v.length * 2);
            float[] a = v;
            a[vn++] = x; a[vn++] = y; a[vn++] = z;
            a[vn++] = nx; a[vn++] = ny; a[vn++] = nz;
            a[vn++] = brightness; a[vn++] = brightness; a[vn++] = brightness; a[vn++] = 1f;
            a[vn++] = u; a[vn++] = v2;
        }

        void flush() {
            if (in == 0) return;
            MeshData.Part part = new MeshData.Part(type, Arrays.copyOf(v, vn), Arrays.copyOf(idx, in));
            (type.visual != BlockType.Visual.OPAQUE ? md.transparentParts : md.opaqueParts).add(part);
            vn = 0;
            in = 0;
        }
    }
}
