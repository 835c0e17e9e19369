/*
 * Tests the chunk mesher and the light engine with no GPU involved. Meshes are measured as quads,
 * six indices each, or read vertex by vertex. The cases cover face culling inside a chunk and
 * against a neighbour, the split between opaque and transparent passes, slab height and face
 * direction, even light at chunk edges, emissive custom blocks, and the door's box for each facing
 * and open state. One case changes the shared static BlockType.CUSTOM_0.emissive and puts it back
 * in a finally block.
 */
package cloud.cyritro.mycraft.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.settings.GameSettings;

import org.junit.Test;

import java.util.List;

public class ChunkMesherTest {
    private final GameSettings settings = GameSettings.load();
    private final ChunkMesher mesher = new ChunkMesher(null, settings);

    /**
     * Each quad is two triangles, so it uses six indices. Summing index counts divided by 6 over
     * all parts gives the number of visible faces.
     */
    private static int quads(List<MeshData.Part> parts) {
        int n = 0;
        for (MeshData.Part p : parts) n += p.indices.length / 6;
        return n;
    }

    private MeshData mesh(Chunk c, Chunk... nbrs) {
        // With no neighbours, an array of four nulls is passed. The edge test puts the chunk at
        // (1, 0) at index 1, so the order of this array decides which side each neighbour is on.
        return mesher.computeSnapshot(c, nbrs.length == 0 ? new Chunk[4] : nbrs);
    }

    @Test
    public void hidesFacesBetweenSolidBlocksAndAcrossChunkEdge() {
        Chunk c = new Chunk(0, 0);
        c.setType(5, 10, 5, BlockType.STONE);
        assertEquals(6, quads(mesh(c).opaqueParts));
        c.setType(6, 10, 5, BlockType.STONE);
        // A lone cube shows 6 faces. A second cube touching it on +x hides the shared face on both
        // blocks, so 12 - 2 = 10.
        assertEquals(10, quads(mesh(c).opaqueParts));

        Chunk edge = new Chunk(0, 0);
        edge.setType(15, 10, 5, BlockType.DIRT);
        Chunk east = new Chunk(1, 0);
        east.setType(0, 10, 5, BlockType.STONE);
        assertEquals(6, quads(mesh(edge).opaqueParts));
        // Dirt at local x 15 keeps its east face while no neighbour is given, because faces toward
        // a missing chunk are drawn. It loses that face to the stone at x 0 of chunk (1, 0): 6 - 1
        // = 5.
        assertEquals(5, quads(mesh(edge, null, east, null, null).opaqueParts));
    }

    @Test
    public void transparentBlocksGoToTheTransparentPassAndCullTheirOwnType() {
        Chunk c = new Chunk(0, 0);
        c.setType(1, 10, 1, BlockType.GLASS);
        c.setType(2, 10, 1, BlockType.GLASS);
        c.setType(8, 10, 8, BlockType.WATER);
        c.setType(1, 20, 1, BlockType.STONE);
        // This glass rests on stone, so its bottom face is hidden and it shows 5 faces; that is
        // the 5 in the sum below.
        c.setType(1, 21, 1, BlockType.GLASS);
        MeshData md = mesh(c);
        // Two glass blocks share a face, water stands alone, and the stone keeps its face under glass.
        assertEquals(10 + 6 + 5, quads(md.transparentParts));
        assertEquals(6, quads(md.opaqueParts));
        for (MeshData.Part p : md.transparentParts) assertTrue(p.type != BlockType.STONE);
    }

    @Test
    public void slabsAreHalfHighAndFacesPointOutward() {
        Chunk c = new Chunk(0, 0);
        c.setType(3, 40, 3, BlockType.STONE_SLAB);
        MeshData.Part p = mesh(c).opaqueParts.get(0);
        float maxY = 0;
        for (int i = 0; i < p.vertices.length; i += MeshData.FLOATS_PER_VERTEX) {
            // Offsets 0 to 2 of each vertex are its position and 3 to 5 its normal; the stride is
            // FLOATS_PER_VERTEX.
            float x = p.vertices[i], y = p.vertices[i + 1], z = p.vertices[i + 2];
            maxY = Math.max(maxY, y);
            // The winding gives each face's normal; it must point away from the slab's centre.
            float dot = (x - 3.5f) * p.vertices[i + 3] + (y - 40.25f) * p.vertices[i + 4] + (z - 3.5f) * p.vertices[i + 5];
            assertTrue(dot > 0);
        }
        // A slab at y 40 spans 40 to 40.5, which is why the centre used above is 40.25 on y and
        // 3.5 on x and z.
        assertEquals(40.5f, maxY, 1e-6);
    }

    @Test
    public void lightIsEvenAtChunkEdgesAndGlowingCustomBlocksShine() {
        Chunk c = new Chunk(0, 0);
        // A full stone layer at y 60 covers every column alike. Light at y 61 must then be the
        // same at the centre (8, 8) and at the corner (15, 0), even with no neighbours given.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) c.setType(x, 60, z, BlockType.STONE);
        Chunk[] none = new Chunk[4];
        LightEngine.recompute(c, none, 15);
        assertEquals(LightEngine.brightness(c, none, 8, 61, 8), LightEngine.brightness(c, none, 15, 61, 0), 1e-6);

        // emissive is static state shared by every test, so the finally block resets it even when
        // the assertion fails.
        BlockType.CUSTOM_0.emissive = true;
        try {
            c.setType(8, 30, 8, BlockType.CUSTOM_0);
            LightEngine.recompute(c, none, 15);
            assertEquals(9, LightEngine.combined(c, none, 8, 31, 8));
        } finally {
            BlockType.CUSTOM_0.emissive = false;
        }
    }

    @Test
    public void doorBoxTurnsWithFacingAndOpening() {
        float[] box = new float[4];
        // A null block gives the closed, facing-0 box. The box is read as two corners, (box[0],
        // box[1]) and (box[2], box[3]): 1 wide on the first axis and at most 0.3 on the second.
        ChunkMesher.doorBox(null, box);
        float[] closed0 = box.clone();
        assertEquals(1f, closed0[2] - closed0[0], 1e-6);
        assertTrue(closed0[3] - closed0[1] <= 0.3f);

        Block door = new Block(BlockType.DOOR_BOTTOM);
        door.facing = 1;
        // Facing 1 turns the box so the thin side lies on the first axis and the full width on the
        // second.
        ChunkMesher.doorBox(door, box);
        assertEquals(1f, box[3] - box[1], 1e-6);
        assertTrue(box[2] - box[0] <= 0.3f);

        door.facing = 0;
        door.doorOpen = true;
        float[] open = new float[4];
        ChunkMesher.doorBox(door, open);
        door.doorOpen = false;
        door.facing = 1;
        ChunkMesher.doorBox(door, box);
        // An open door facing 0 must share the closed facing-1 door's minimum on the first axis
        // and its maximum on the second; only these two edges are compared.
        assertEquals(box[0], open[0], 1e-6);
        assertEquals(box[3], open[3], 1e-6);
    }
}
