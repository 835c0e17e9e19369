/*
 * Holds one chunk's built geometry as Parts, each holding one block type's vertices and indices.
 * The Parts are split into opaque and transparent lists and tagged with the chunk's coordinates.
 */
package cloud.cyritro.mycraft.world;

import java.util.ArrayList;
import java.util.List;

/** A chunk's mesh, split into opaque and transparent parts. */
public final class MeshData {
    public static final class Part {
        public final BlockType type;
        public final float[] vertices;
        public final short[] indices;
        public Part(BlockType t, float[] v, short[] i) {
            this.type = t; this.vertices = v; this.indices = i;
        }
    }
    public final List<Part> opaqueParts = new ArrayList<>();
    public final List<Part> transparentParts = new ArrayList<>();
    public final int cx, cz;

    public MeshData(int cx, int cz) { this.cx = cx; this.cz = cz; }

    /**
     * Floats per vertex in each Part's vertex array, so vertices.length / 12 is the vertex count.
     */
    public static final int FLOATS_PER_VERTEX = 12;
}
