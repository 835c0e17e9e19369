/*
 * Builds two procedurally drawn radial-gradient textures at construction and puts each on its own
 * instance of one shared square model, so the sun and moon differ only in their diffuse texture.
 * Each frame, render asks SkyEnvironment for the body's position and phase, picks one instance,
 * moves it there and turns it toward the camera before drawing it with the caller's batch, which
 * must already be begun. The textures and the shared model are created once and released together
 * in dispose, after which neither instance may be drawn.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

/**
 * Renders the Sun during the day and a Moon at night as camera-facing
 * billboards with a procedural radial-gradient disc (coloured core,
 * transparent edge) — no textures to ship.
 */
public final class SunMoonRenderer implements Disposable {

    /**
     * Edge length of the square quad in world units; its corners sit at ±30 around the instance
     * origin, so the disc is centred on the translated body position.
     */
    private static final float DISC_SIZE = 60f;

    private final Model billModel;
    private final ModelInstance sun;
    private final ModelInstance moon;
    private final Texture sunTex;
    private final Texture moonTex;
    /**
     * Filled by SkyEnvironment.bodyPosition on every render call and reused, so drawing allocates
     * no vectors.
     */
    private final Vector3 bodyPos = new Vector3();

    public SunMoonRenderer() {
        sunTex  = makeDisc(-675585, -2733313);         // warm pale-yellow core, deeper yellow rim
        moonTex = makeDisc(-286131457, -1178411777);   // pale core, blue-grey rim

        ModelBuilder mb = new ModelBuilder();
        Material mat = new Material();
        // Alpha blending lets the transparent disc edges show the sky behind; without it the
        // square outline of the quad would appear.
        mat.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f));
        mat.set(IntAttribute.createCullFace(0)); // disable culling
        // The quad lies in the local XY plane with normal +Z; render rotates it toward the camera
        // each frame, so no fixed orientation is needed here.
        billModel = mb.createRect(
                -DISC_SIZE / 2, -DISC_SIZE / 2, 0,
                 DISC_SIZE / 2, -DISC_SIZE / 2, 0,
                 DISC_SIZE / 2,  DISC_SIZE / 2, 0,
                -DISC_SIZE / 2,  DISC_SIZE / 2, 0,
                0, 0, 1, mat,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal
                        | VertexAttributes.Usage.TextureCoordinates);

        // Both instances use billModel's mesh; setting the diffuse texture on each instance's
        // first material is what makes the sun and moon look different.
        sun = new ModelInstance(billModel);
        sun.materials.first().set(TextureAttribute.createDiffuse(sunTex));

        moon = new ModelInstance(billModel);
        moon.materials.first().set(TextureAttribute.createDiffuse(moonTex));
    }

    /** Radial gradient disc: the colour runs from {@code innerRgba} at the
     *  centre to {@code outerRgba} at the rim (both packed 0xRRGGBBAA), and
     *  alpha falls linearly to zero at the edge. */
    private static Texture makeDisc(int innerRgba, int outerRgba) {
        // Side length in pixels; below, r is the distance from the centre divided by 64, so the
        // inscribed circle's rim is r = 1.
        final int s = 128;
        Pixmap pm = new Pixmap(s, s, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel writes the RGBA value as given instead of compositing it
        // over the transparent fill.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0x00000000);
        pm.fill();
        float rmx = s / 2f, rmy = s / 2f;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                float dx = x - rmx, dy = y - rmy;
                float r = (float) Math.sqrt(dx * dx + dy * dy) / (s / 2f);
                // Corner pixels beyond the circle keep the fully transparent fill. Example: pixel
                // (0,0) has r ≈ 1.41 and is skipped.
                if (r > 1f) continue;
                int rgba = lerpRgba(innerRgba, outerRgba, r);
                int alpha = (int) ((1f - r) * 255f);
                // Replaces the opaque alpha byte from lerpRgba with the radial fade. Example:
                // pixel (96,64) has dx = 32, r = 0.5, a colour halfway between inner and outer,
                // and alpha (int)127.5 = 127; the centre pixel gets alpha 255.
                rgba = (rgba & ~0xff) | Math.min(0xff, alpha & 0xff);
                pm.drawPixel(x, y, rgba);
            }
        }
        Texture t = new Texture(pm, false);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The Pixmap is freed once the Texture has been created from it; only the Texture is kept.
        pm.dispose();
        return t;
    }

    /** Linearly blends the RGB channels of two packed 0xRRGGBBAA colours; the result is opaque. */
    private static int lerpRgba(int a, int b, float t) {
        // Unsigned shifts unpack 0xRRGGBBAA correctly even for negative packed ints; input alpha
        // bytes are ignored. Example: t = 0.5 with red channels 200 and 100 gives (int)(200 − 50)
        // = 150.
        int ar = (a >>> 24) & 0xff, ag = (a >>> 16) & 0xff, ab = (a >>> 8) & 0xff;
        int br = (b >>> 24) & 0xff, bg = (b >>> 16) & 0xff, bb = (b >>> 8) & 0xff;
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (r << 24) | (g << 16) | (bl << 8) | 0xff;
    }

    /** Renders the sun (day) or moon (night) on the dome. */
    public void render(ModelBatch mb, Environment env, Vector3 camPos, float gametime48) {
        // Fills bodyPos from game time and camera position; the same placement serves whichever
        // body is active.
        SkyEnvironment.bodyPosition(gametime48, camPos, bodyPos);
        ModelInstance body = SkyEnvironment.isSunPhase(gametime48) ? sun : moon;
        // Place the disc and turn it to face the camera.
        body.transform.setToTranslation(bodyPos);
        // Up vector Y keeps the quad upright while it turns to face camPos.
        body.transform.rotateTowardTarget(camPos, Vector3.Y);
        mb.render(body, env);
    }

    /**
     * Releases both procedural textures and the shared model; the two instances hold no GPU
     * resources of their own.
     */
    @Override public void dispose() {
        sunTex.dispose();
        moonTex.dispose();
        billModel.dispose();
    }
}
