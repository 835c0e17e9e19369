/*
 * Simulates rain or snow as a cloud of points around the camera and draws all of them in one
 * GL_POINTS call with a small built-in shader. update moves the particles on the CPU in parallel
 * arrays and respawns any that fall too low or drift too far from the camera. render packs the
 * particles into an interleaved vertex array, uploads it to a mesh and draws it with depth writes
 * turned off. update has to run at least once before render, because particle positions are seeded
 * only there; setMode changes both the colors and the fall speeds.
 */
package cloud.cyritro.mycraft.weather;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;

/** GPU-friendly rain / snow — single mesh upload per frame. */
public final class WeatherRenderer implements Disposable {
    /**
     * Outer radius of the horizontal ring that particles spawn in around the camera.
     */
    private static final float SHELL_RADIUS = 28f;
    /**
     * Hard cap on the particle count; the arrays and the mesh are always sized to it.
     */
    private static final int ABSOLUTE_MAX = 800;
    /** Floats per vertex: position (3) + color (4). */
    private static final int FLOATS = 7;

    private boolean snow;
    private final int particleCount;
    private final float pointSize;
    private final float[] px;
    private final float[] py;
    private final float[] pz;
    private final float[] vy;
    private boolean initialized;

    private final float[] verts;
    private final Mesh mesh;
    private final ShaderProgram shader;

    public WeatherRenderer() {
        this(ABSOLUTE_MAX);
    }

    /**
     * The count is clamped to 0..800, so 1000 becomes 800 and -5 becomes 0; a count of 150 or
     * fewer gets 3-pixel points and anything above gets 4.
     */
    public WeatherRenderer(int particleCount) {
        this.particleCount = Math.max(0, Math.min(particleCount, ABSOLUTE_MAX));
        this.pointSize = this.particleCount <= 150 ? 3f : 4f;
        this.px = new float[ABSOLUTE_MAX];
        this.py = new float[ABSOLUTE_MAX];
        this.pz = new float[ABSOLUTE_MAX];
        this.vy = new float[ABSOLUTE_MAX];
        this.verts = new float[ABSOLUTE_MAX * FLOATS];

        // Static mesh with room for 800 vertices and no indices, laid out as position then
        // unpacked RGBA to match FLOATS.
        mesh = new Mesh(true, ABSOLUTE_MAX, 0,
                VertexAttribute.Position(),
                VertexAttribute.ColorUnpacked());

        shader = new ShaderProgram(
                "attribute vec3 a_position;\n" +
                "attribute vec4 a_color;\n" +
                "uniform mat4 u_projViewTrans;\n" +
                "uniform float u_pointSize;\n" +
                "varying vec4 v_color;\n" +
                "void main() {\n" +
                "  v_color = a_color;\n" +
                "  gl_Position = u_projViewTrans * vec4(a_position, 1.0);\n" +
                "  gl_PointSize = u_pointSize;\n" +
                "}\n",
                "#ifdef GL_ES\n" +
                "precision mediump float;\n" +
                "#endif\n" +
                "varying vec4 v_color;\n" +
                "void main() {\n" +
                "  gl_FragColor = v_color;\n" +
                "}\n");
    }

    public void setMode(boolean snow) {
        this.snow = snow;
    }

    public void update(float dt, Camera cam) {
        if (particleCount <= 0) return;
        // The first call seeds every particle at a random height from 8 below to 18 above the
        // camera, so the volume is full at once instead of arriving as a single sheet.
        if (!initialized) {
            for (int i = 0; i < particleCount; i++) respawn(i, cam, true);
            initialized = true;
        }
        float fall = snow ? 6f : 18f;
        float wind = snow ? 1.5f : 4f;
        for (int i = 0; i < particleCount; i++) {
            py[i] -= vy[i] * dt;
            // Drift along x is scaled by 0.5 to 0.92 depending on i % 7, so neighbouring particles
            // do not move in lockstep.
            px[i] += wind * dt * (0.5f + (i % 7) * 0.07f);
            pz[i] += wind * 0.35f * dt;
            if (py[i] < cam.position.y - 12f) respawn(i, cam, false);

            float dx = px[i] - cam.position.x;
            float dy = py[i] - cam.position.y;
            float dz = pz[i] - cam.position.z;
            // 1.4 * SHELL_RADIUS^2
            if (dx * dx + dy * dy + dz * dz > 1097.6f) {
                respawn(i, cam, false);
            }
            // Fall speed is reset every frame to a base plus jitter in -1..1 (rain 17..19, snow
            // 5..7), which overwrites a speed set by respawn in the same pass; respawn speeds
            // therefore only drive the first step after seeding.
            vy[i] = fall + MathUtils.random(-1f, 1f);
        }
    }

    /**
     * Places particle i at a random angle and a distance of 9.8 to 28 from the camera; randomY
     * spreads seeded particles through the column, while recycled ones start 10 to 22 above the
     * camera so they enter from above.
     */
    private void respawn(int i, Camera cam, boolean randomY) {
        float ang = MathUtils.random(0f, MathUtils.PI2);
        float rad = MathUtils.random(9.8f, SHELL_RADIUS);
        px[i] = cam.position.x + MathUtils.cos(ang) * rad;
        pz[i] = cam.position.z + MathUtils.sin(ang) * rad;
        py[i] = cam.position.y + (randomY ? MathUtils.random(-8f, 18f) : MathUtils.random(10f, 22f));
        vy[i] = snow ? MathUtils.random(4f, 8f) : MathUtils.random(14f, 22f);
    }

    public void render(Camera cam, float alpha) {
        // Skips drawing when there are no particles, alpha is near zero or the shader failed to
        // compile.
        if (particleCount <= 0 || alpha <= 0.01f || !shader.isCompiled()) return;

        for (int i = 0; i < particleCount; i++) {
            int o = i * FLOATS;
            verts[o] = px[i];
            verts[o + 1] = py[i];
            verts[o + 2] = pz[i];
            // Per-particle alpha cycles 0.35, 0.45, ... 0.75 by i % 5 and is scaled by alpha; for
            // example, alpha 0.5 gives 0.175 to 0.375.
            float a = (0.35f + (i % 5) * 0.1f) * alpha;
            if (snow) {
                verts[o + 3] = 0.95f;
                verts[o + 4] = 0.97f;
                verts[o + 5] = 1f;
            } else {
                verts[o + 3] = 0.65f;
                verts[o + 4] = 0.72f;
                verts[o + 5] = 0.85f;
            }
            verts[o + 6] = a;
        }
        // Only the first particleCount vertices are uploaded and drawn.
        mesh.setVertices(verts, 0, particleCount * FLOATS);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are turned off so the translucent points do not block each other or
        // geometry drawn later.
        Gdx.gl.glDepthMask(false);

        shader.bind();
        shader.setUniformMatrix("u_projViewTrans", cam.combined);
        shader.setUniformf("u_pointSize", pointSize);
        mesh.render(shader, GL20.GL_POINTS, 0, particleCount);

        // Depth writes are turned back on for later rendering; blending is left enabled.
        Gdx.gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        shader.dispose();
    }
}
