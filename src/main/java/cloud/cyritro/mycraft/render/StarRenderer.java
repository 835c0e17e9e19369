/*
 * Builds a fixed field of 1000 points on an upper hemisphere once, from SkyRandom, and draws it
 * every frame centred on the camera at a caller-supplied opacity. Positions are stored as offsets,
 * and the vertex shader adds the camera position. Moving the camera therefore never shifts the
 * stars; only turning it does.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

public final class StarRenderer implements Disposable {
    private final Mesh mesh;
    private final ShaderProgram shader;
    /**
     * Each star uses 6 floats: position, then RGB colour.
     */
    private static final int STAR_COUNT = 1000;

    public StarRenderer(SkyRandom rng) {
        mesh = new Mesh(true, STAR_COUNT, 0,
                new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color"));

        float[] verts = new float[STAR_COUNT * 6];
        // Three rng draws per star in a fixed order, so the same generator sequence always yields
        // the same sky.
        for (int i = 0; i < STAR_COUNT; i++) {
            // theta runs from 0 to π/2, measured from straight up, which keeps stars on the upper
            // half; theta 0 puts a star at (0, 580, 0) after the 100 lift.
            double theta = rng.next() * Math.PI * 0.5;
            double phi = rng.next() * Math.PI * 2;
            double radius = 480;
            verts[i * 6] = (float) (Math.sin(theta) * radius * Math.cos(phi));
            verts[i * 6 + 1] = (float) (Math.cos(theta) * radius + 100);
            verts[i * 6 + 2] = (float) (Math.sin(theta) * radius * Math.sin(phi));
            float brightness = (float) (0.5 + rng.next() * 0.5);
            verts[i * 6 + 3] = brightness;
            verts[i * 6 + 4] = brightness;
            // Blue is raised 10%, capped at 1.
            verts[i * 6 + 5] = Math.min(1f, brightness * 1.1f);
        }
        mesh.setVertices(verts);

        shader = new ShaderProgram(
                "attribute vec3 a_position;\n" +
                        "attribute vec3 a_color;\n" +
                        "varying vec3 v_color;\n" +
                        "uniform mat4 u_proj;\n" +
                        "uniform vec3 u_camPos;\n" +
                        "void main() {\n" +
                        "  vec3 p = a_position + u_camPos;\n" +
                        "  gl_Position = u_proj * vec4(p, 1.0);\n" +
                        "  v_color = a_color;\n" +
                        "  gl_PointSize = 2.0;\n" +
                        "}",
                "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
                        "uniform vec4 u_color;\n" +
                        "varying vec3 v_color;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = vec4(v_color * u_color.rgb, u_color.a);\n" +
                        "}");
        // A failed compile is logged, not thrown.
        if (!shader.isCompiled()) {
            Gdx.app.error("StarRenderer", shader.getLog());
        }
    }

    public void render(Camera camera, float opacity) {
        // Opacity at or below 0.01 skips the draw entirely.
        if (opacity <= 0.01f) return;
        // Depth writes are off so star points leave no depth behind; they are restored after
        // drawing.
        Gdx.gl.glDepthMask(false);
        shader.bind();
        shader.setUniformMatrix("u_proj", camera.combined);
        shader.setUniformf("u_camPos", camera.position);
        // Alpha carries the opacity, and white RGB leaves the vertex colours unchanged.
        shader.setUniformf("u_color", 1f, 1f, 1f, opacity);
        mesh.render(shader, GL20.GL_POINTS);
        Gdx.gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        shader.dispose();
    }
}
