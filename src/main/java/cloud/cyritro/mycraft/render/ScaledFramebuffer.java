/*
 * Lets a caller draw a frame at reduced resolution. begin either returns false when the ratio is
 * at or near 1, or binds an offscreen buffer sized by the ratio; end then stretches that buffer's
 * colour texture over the full screen. The buffer is kept between frames and is rebuilt only when
 * the computed size or ratio changes.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Disposable;

/**
 * Renders a scene into a smaller offscreen color texture (higher {@code pixelRatio} = fewer GPU pixels), then
 * upscales to the game canvas with {@code SpriteBatch} (linear filter).
 */
public final class ScaledFramebuffer implements Disposable {

    /**
     * lastW, lastH and lastRatio record what fbo was built for; -1 means none.
     */
    private FrameBuffer fbo;
    private int lastW = -1;
    private int lastH = -1;
    private float lastRatio = -1f;
    private SpriteBatch blitBatch;

    /**
     * Screen size divided by the ratio, rounded, and at least 1: 1920 at ratio 1.5 gives 1280.
     * Ratios below 1 count as 1.
     */
    public int renderWidth(int screenW, float pixelRatio) {
        return Math.max(1, Math.round(screenW / Math.max(1f, pixelRatio)));
    }

    public int renderHeight(int screenH, float pixelRatio) {
        return Math.max(1, Math.round(screenH / Math.max(1f, pixelRatio)));
    }

    public boolean begin(int screenW, int screenH, float pixelRatio) {
        // Ratios up to 1.01 render at full size, so any buffer is released and the caller should
        // draw straight to the screen.
        if (pixelRatio <= 1.01f) {
            dispose();
            return false;
        }
        int w = renderWidth(screenW, pixelRatio);
        int h = renderHeight(screenH, pixelRatio);
        if (fbo == null || w != lastW || h != lastH || pixelRatio != lastRatio) {
            dispose();
            // The dispose above also drops blitBatch, which end recreates lazily.
            fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
            lastW = w;
            lastH = h;
            lastRatio = pixelRatio;
        }
        fbo.begin();
        // The viewport must match the buffer size, otherwise the scene would be drawn at screen
        // size and clipped.
        Gdx.gl.glViewport(0, 0, w, h);
        return true;
    }

    public void end(int screenW, int screenH) {
        // No buffer means begin returned false, so there is nothing to blit.
        if (fbo == null) {
            return;
        }
        fbo.end();
        Gdx.gl.glViewport(0, 0, screenW, screenH);
        // Clears the screen's depth buffer before drawing the upscaled image and whatever follows
        // it.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Texture color = fbo.getColorBufferTexture();
        color.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        if (blitBatch == null) {
            blitBatch = new SpriteBatch();
        }
        blitBatch.begin();
        // The negative height flips the image vertically, because framebuffer textures are stored
        // bottom-up relative to SpriteBatch's texture coordinates.
        blitBatch.draw(color, 0, screenH, screenW, -screenH);
        blitBatch.end();
    }

    @Override
    public void dispose() {
        if (blitBatch != null) {
            blitBatch.dispose();
            blitBatch = null;
        }
        if (fbo != null) {
            fbo.dispose();
            fbo = null;
        }
        // Reset so the next begin always builds a fresh buffer.
        lastW = -1;
        lastH = -1;
        lastRatio = -1f;
    }
}
