/*
 * Renders against a live GL context through GlTest.run. The first test checks that block textures
 * are created without a GL error and use mipmap filtering. The second draws the clouds twice into
 * a cleared framebuffer, with sun 0 and sun 1. It then compares the summed colour of every pixel
 * from the two draws.
 */
package cloud.cyritro.mycraft.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.GlTest;
import cloud.cyritro.mycraft.world.BlockType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

import org.junit.Test;

import java.nio.ByteBuffer;

public class RenderTest {
    @Test
    public void blockTexturesMipmapWhenSeenFromAfar() throws Exception {
        GlTest.run(() -> {
            // Clears any pending error flag so the next check covers only the BlockTextures
            // constructor.
            Gdx.gl.glGetError();
            BlockTextures textures = new BlockTextures();
            assertEquals(GL20.GL_NO_ERROR, Gdx.gl.glGetError());
            assertEquals(Texture.TextureFilter.MipMapLinearLinear, textures.get(BlockType.STONE).getMinFilter());
            textures.dispose();
        });
    }

    /** Clouds are fainter with the sun down than at noon. */
    @Test
    public void cloudsFadeWithTheSun() throws Exception {
        GlTest.run(() -> {
            CloudRenderer clouds = new CloudRenderer(new SkyRandom());
            // Looking straight up from height 64 with a 120° field of view.
            PerspectiveCamera camera = new PerspectiveCamera(120, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            camera.position.set(0, 64, 0);
            camera.direction.set(0, 1, 0);
            // Up is set to +z because it cannot be parallel to the view direction.
            camera.up.set(0, 0, 1);
            camera.far = 1000f;
            camera.update();
            // Places the clouds relative to the camera before they are drawn.
            clouds.update(0, camera.position);
            Environment env = new Environment();
            // Full white ambient light, so any change in brightness comes from the sun argument.
            env.set(new ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f));
            ModelBatch batch = new ModelBatch();
            long night = brightness(clouds, batch, camera, env, 0f), noon = brightness(clouds, batch, camera, env, 1f);
            // Night clouds must still be visible but below 85% of the noon brightness.
            assertTrue("night " + night + ", noon " + noon, night > 0 && night < noon * 0.85);
            batch.dispose();
            clouds.dispose();
        });
    }

    private static long brightness(CloudRenderer clouds, ModelBatch batch, PerspectiveCamera camera, Environment env, float sun) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        batch.begin(camera);
        clouds.render(batch, env, sun);
        batch.end();
        // Reads back the whole framebuffer after drawing, as RGBA8888 with four bytes per pixel.
        Pixmap p = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        ByteBuffer pixels = p.getPixels();
        long sum = 0;
        // Red, green and blue; alpha is skipped.
        for (int i = 0; i < pixels.limit(); i++) if (i % 4 != 3) sum += pixels.get(i) & 0xFF;
        p.dispose();
        return sum;
    }
}
