/*
 * Fills the screen with a vertical gradient, from the given sky colour at the bottom to a slightly
 * darker zenith at the top, drawn with depth testing off as a background.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

public final class SkyRenderer implements Disposable {
    private final ShapeRenderer renderer = new ShapeRenderer();

    public void render(Color sky) {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        Color horizon = sky;
        Color zenith = new Color(
                Math.max(0, sky.r - 0.10f),
                Math.max(0, sky.g - 0.10f),
                Math.max(0, sky.b - 0.06f),
                1);

        renderer.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        // Passing the edited matrix back makes the renderer use the new pixel projection; setting
        // it every call picks up window resizes.
        renderer.setProjectionMatrix(renderer.getProjectionMatrix());
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        // ShapeRenderer's corner order is bottom-left, bottom-right, top-right, top-left, so the
        // horizon colour is the lower edge.
        renderer.rect(0, 0, w, h, horizon, horizon, zenith, zenith);
        renderer.end();
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
    }

    @Override
    public void dispose() {
        renderer.dispose();
    }
}
