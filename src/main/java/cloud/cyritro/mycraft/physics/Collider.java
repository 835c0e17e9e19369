/*
 * Answers whether the player's box, placed from an eye point, overlaps any block that stops
 * movement. The box is 0.7 wide on X and Z and 1.8 tall, with the feet 1.6 below the eye. Each
 * solid block is tested as a box that is shrunk for slabs, stairs, half slabs and doors, and
 * stretched for the TARDIS. trySnapUp repeats the same test one block higher.
 */
package cloud.cyritro.mycraft.physics;

import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.math.Vector3;

/** Block collision queries. Slabs and stairs collide as half-height boxes, half slabs as quarter-height boxes. */
public final class Collider {
    public static final float PLAYER_RADIUS = 0.35f;
    public static final float PLAYER_HEIGHT = 1.8f; // feet..head
    public static final float EYE_HEIGHT = 1.6f;     // camera height above feet

    private final World world;

    public Collider(World world) { this.world = world; }

    /** Does the player box (eye at {@code eyePos}, feet EYE_HEIGHT below) overlap any solid block? */
    public boolean collides(Vector3 eyePos) {
        // Feet sit EYE_HEIGHT below the eye, so with the eye at y=65.6 the box spans y 64.0 to
        // 65.8.
        float pminX = eyePos.x - PLAYER_RADIUS, pmaxX = eyePos.x + PLAYER_RADIUS;
        float pminY = eyePos.y - EYE_HEIGHT, pmaxY = eyePos.y - EYE_HEIGHT + PLAYER_HEIGHT;
        float pminZ = eyePos.z - PLAYER_RADIUS, pmaxZ = eyePos.z + PLAYER_RADIUS;

        // Any box dipping below y=0 counts as a hit, so the bottom of the world acts as a solid
        // floor.
        if (pminY < 0) return true; // Below world floor.

        int bx = (int) Math.floor(eyePos.x);
        int by = (int) Math.floor(pminY);
        int bz = (int) Math.floor(eyePos.z);
        int byTop = (int) Math.floor(pmaxY);
        // Scans one extra layer below and above the box, because a TARDIS block reaches 1.9 up
        // into the next cell; with the eye at 65.6 rows 63 to 66 are checked.
        for (int y = by - 1; y <= byTop + 1; y++) {
            for (int x = bx - 2; x <= bx + 2; x++) {
                for (int z = bz - 2; z <= bz + 2; z++) {
                    BlockType t = world.getBlockWorld(x, y, z);
                    // Water and shapeless types are skipped even when marked solid, so the player
                    // passes through them.
                    if (!t.isSolidForCollision() || t == BlockType.WATER || t.shape == BlockType.Shape.NONE) continue;
                    // Block box
                    float bMinX = x, bMaxX = x + 1, bMinZ = z, bMaxZ = z + 1, bMinY = y, bMaxY = y + 1;
                    if (t.isDoor()) {
                        Block meta = world.getMetaWorld(x, y, z);
                        // A door top without its own metadata borrows the lower half's, so both
                        // halves get the same box.
                        if (t == BlockType.DOOR_TOP && meta == null) meta = world.getMetaWorld(x, y - 1, z);
                        // Fills the door array with x/z bounds inside the cell; the vertical
                        // extent stays a full block.
                        ChunkMesher.doorBox(meta, door);
                        bMinX = x + door[0]; bMaxX = x + door[2];
                        bMinZ = z + door[1]; bMaxZ = z + door[3];
                    } else if (t.shape == BlockType.Shape.SLAB || t.shape == BlockType.Shape.STAIRS) {
                        bMaxY = y + 0.5f;
                    } else if (t.shape == BlockType.Shape.HALF_SLAB) {
                        bMaxY = y + 0.25f;
                    } else if (t == BlockType.TARDIS) {
                        bMaxY = y + 1.9f;
                    }
                    // The comparisons are strict, so touching faces do not collide and standing
                    // exactly on a block top is allowed.
                    if (pmaxX > bMinX && pminX < bMaxX && pmaxY > bMinY && pminY < bMaxY && pmaxZ > bMinZ && pminZ < bMaxZ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scratch buffer reused for every door test instead of allocating one per call.
     */
    private final float[] door = new float[4];

    /**
     * Try to place the position one block higher.
     * Returns the adjusted Y, or Float.NaN if no stepping possible.
     */
    public float trySnapUp(Vector3 candidate) {
        for (int step = 1; step <= 1 ; step++) {
            Vector3 c = new Vector3(candidate.x, candidate.y + step, candidate.z);
            if (!collides(c)) return c.y;
        }
        return Float.NaN;
    }
}
