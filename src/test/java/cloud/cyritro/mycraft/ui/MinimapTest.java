package cloud.cyritro.mycraft.ui;

import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.GlTest;
import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

/** North is -z and east +x; the map is heading-up, so facing +z (yaw 0) puts +z up and +x left. */
public class MinimapTest {
    @Test
    public void theWayAheadIsDrawnUp() throws Exception {
        GlTest.run(() -> {
            // Bricks cover the +z half (south), grass the -z half; the player faces +z.
            Minimap map = map(false);
            Color up = drawn(map, 0f, null, 0, 70), down = drawn(map, 0f, null, 0, -70);
            assertTrue("ahead above: " + up, up.r > up.g + 0.2f);
            assertTrue("behind below: " + down, down.g > down.r);
            map.dispose();
        });
    }

    @Test
    public void theMapIsNotMirroredAndTurnsWithTheHeading() throws Exception {
        GlTest.run(() -> {
            // Bricks cover the +x half (east): on the left facing +z, ahead facing +x (yaw 90).
            Minimap map = map(true);
            Color left = drawn(map, 0f, null, -70, 0), right = drawn(map, 0f, null, 70, 0);
            assertTrue("east on the left facing south: " + left, left.r > left.g + 0.2f);
            assertTrue("west on the right facing south: " + right, right.g > right.r);
            Color up = drawn(map, 90f, null, 0, 70);
            assertTrue("east ahead facing east: " + up, up.r > up.g + 0.2f);
            // A peer 8 blocks east (50 px) is a yellow dot on the left too.
            RemotePlayer peer = new RemotePlayer(7, "bob");
            peer.position.set(8.5f, 65f, 0.5f);
            Color dot = drawn(map, 0f, Collections.singletonList(peer), -50, 0);
            assertTrue("peer east on the left: " + dot, dot.r > 0.9f && dot.g > 0.8f && dot.b < 0.3f);
            map.dispose();
        });
    }

    private static Minimap map(boolean bricksEast) {
        GameSettings settings = GameSettings.load();
        World world = new World(null, settings, null);
        for (int cx = -2; cx <= 1; cx++) {
            for (int cz = -2; cz <= 1; cz++) {
                Chunk c = new Chunk(cx, cz);
                boolean bricks = (bricksEast ? cx : cz) >= 0;
                for (int i = 0; i < 256; i++) c.setType(i % 16, 64, i / 16, bricks ? BlockType.BRICKS : BlockType.GRASS);
                world.chunks.put(World.key(cx, cz), c);
            }
        }
        settings.minimapRangeBlocks = 16;
        Minimap map = new Minimap(settings);
        map.update(world, 0.5f, 66f, 0.5f);
        return map;
    }

    /** Draws the map at (400, 300), 200 px wide, and reads the pixel at the given offset. */
    private static Color drawn(Minimap map, float yaw, Collection<RemotePlayer> peers, int dx, int dy) {
        SpriteBatch batch = new SpriteBatch();
        ShapeRenderer shapes = new ShapeRenderer();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        map.draw(batch, shapes, 400, 300, 200, yaw, peers, -1, 0.5f, 0.5f);
        Pixmap p = Pixmap.createFromFrameBuffer(400 + dx, 300 + dy, 1, 1);
        Color c = new Color(p.getPixel(0, 0));
        p.dispose();
        batch.dispose();
        shapes.dispose();
        return c;
    }
}
