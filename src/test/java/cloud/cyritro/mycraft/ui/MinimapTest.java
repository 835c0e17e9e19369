package cloud.cyritro.mycraft.ui;

import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.GlTest;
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

import org.junit.Test;

public class MinimapTest {
    @Test
    public void northIsDrawnUp() throws Exception {
        GlTest.run(() -> {
            GameSettings settings = GameSettings.load();
            World world = new World(null, settings, null);
            // Bricks cover the north half (+z), grass the south half.
            for (int cx = -2; cx <= 1; cx++) {
                for (int cz = -2; cz <= 1; cz++) {
                    Chunk c = new Chunk(cx, cz);
                    for (int i = 0; i < 256; i++) c.setType(i % 16, 64, i / 16, cz >= 0 ? BlockType.BRICKS : BlockType.GRASS);
                    world.chunks.put(World.key(cx, cz), c);
                }
            }
            settings.minimapRangeBlocks = 16;
            Minimap map = new Minimap(settings);
            map.update(world, 0.5f, 66f, 0.5f);
            SpriteBatch batch = new SpriteBatch();
            ShapeRenderer shapes = new ShapeRenderer();
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            map.draw(batch, shapes, 400, 300, 200, 0f, null, -1, 0.5f, 0.5f);
            Color up = pixel(400, 300 + 70), down = pixel(400, 300 - 70);
            assertTrue("north above: " + up, up.r > up.g + 0.2f);
            assertTrue("south below: " + down, down.g > down.r);
            batch.dispose();
            shapes.dispose();
            map.dispose();
        });
    }

    private static Color pixel(int x, int y) {
        Pixmap p = Pixmap.createFromFrameBuffer(x, y, 1, 1);
        Color c = new Color(p.getPixel(0, 0));
        p.dispose();
        return c;
    }
}
