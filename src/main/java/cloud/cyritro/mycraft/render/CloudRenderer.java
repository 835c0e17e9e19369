/*
 * Draws fifteen groups of flattened spheres as clouds. The constructor fills each group from the
 * SkyRandom sequence with a base position, a drift speed and a set of blob offsets. update moves
 * every group along its drift from server time and wraps it onto the 600-block tile nearest the
 * camera. render sets the blending opacity from the sun value and then draws each blob.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/** Drifting sphere-blob clouds, tiled around the camera; opacity follows the sun. */
public final class CloudRenderer implements Disposable {
    public static final int CLOUD_GROUPS = 15;

    /**
     * Wrap period in blocks; each group is shifted by whole multiples of this, so it stays within
     * 300 blocks of the camera on X and Z.
     */
    private static final float TILE = 600f;

    private static final class Blob {
        ModelInstance instance;
        float ox, oy, oz, scale;
    }

    private static final class Group {
        float baseX, baseY, baseZ, vx, vz;
        final List<Blob> blobs = new ArrayList<>();
    }

    private final Model sphereModel;
    private final Material material;
    private final List<Group> groups = new ArrayList<>();
    private boolean visible = true;

    public CloudRenderer(SkyRandom rng) {
        ModelBuilder b = new ModelBuilder();
        material = new Material();
        material.set(ColorAttribute.createDiffuse(1f, 1f, 1f, 1f));
        material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.8f));
        // A 2-unit sphere, so a blob's scale equals its radius in blocks; the low segment counts
        // keep the vertex count small.
        sphereModel = b.createSphere(2f, 2f, 2f, 6, 4, material,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);

        for (int i = 0; i < CLOUD_GROUPS; i++) {
            Group g = new Group();
            // Blob count is floor(next()*8)+5, so a next() of 0.5 gives 9 blobs.
            int count = (int) Math.floor(rng.next() * 8) + 5;
            for (int j = 0; j < count; j++) {
                Blob bl = new Blob();
                bl.scale = (float) (rng.next() * 12 + 8);
                bl.ox = (float) ((rng.next() - 0.5) * 20);
                bl.oy = (float) ((rng.next() - 0.5) * 3);
                bl.oz = (float) ((rng.next() - 0.5) * 20);
                bl.instance = new ModelInstance(sphereModel);
                // The instance copies the model's material; sharing it lets render's opacity reach
                // every blob.
                bl.instance.nodes.first().parts.first().material = material;
                g.blobs.add(bl);
            }
            g.baseX = (float) ((rng.next() - 0.5) * 400);
            g.baseY = (float) (120 + rng.next() * 60);
            g.baseZ = (float) ((rng.next() - 0.5) * 400);
            // update multiplies these rates by 60, so a vx of 0.2 drifts 12 blocks per second.
            g.vx = (float) (0.1 + rng.next() * 0.2);
            g.vz = (float) (0.05 + rng.next() * 0.1);
            groups.add(g);
        }
    }

    public void setVisible(boolean v) { visible = v; }

    public void update(long serverTimeMs, Vector3 camera) {
        if (!visible) return;
        // Time in seconds, wrapped at 100000 so the products with drift speed stay bounded.
        final double t = (serverTimeMs / 1000.0) % 100000.0;
        float camX = camera.x - 0.5f, camZ = camera.z - 0.5f;
        for (Group g : groups) {
            double wx = g.baseX + g.vx * 60 * t;
            double wz = g.baseZ + g.vz * 60 * t;
            // Rounding picks the tile copy nearest the camera: camera x 1000 and group x 100 give
            // round(1.5)=2, a 1200 shift, and the group is drawn at 1300.
            double offX = Math.round((camX - wx) / TILE) * TILE;
            double offZ = Math.round((camZ - wz) / TILE) * TILE;
            wx += offX;
            wz += offZ;
            for (Blob bl : g.blobs) {
                // Each blob is offset from its group and scaled by 0.4 on Y to make flat
                // ellipsoids; the +0.5 matches the 0.5 taken off the camera above.
                bl.instance.transform.setToTranslation((float) wx + bl.ox + 0.5f, g.baseY + bl.oy + 0.5f,
                        (float) wz + bl.oz + 0.5f).scale(bl.scale, bl.scale * 0.4f, bl.scale);
            }
        }
    }

    public void render(ModelBatch batch, Environment env, float sun) {
        if (!visible) return;
        BlendingAttribute b = (BlendingAttribute) material.get(BlendingAttribute.Type);
        // Opacity runs from 0.6 at sun 0 to 0.9 at sun 1, clamped to the range 0 to 1.
        if (b != null) b.opacity = Math.max(0f, Math.min(1f, 0.3f * sun + 0.6f));
        for (Group g : groups) {
            for (Blob bl : g.blobs) batch.render(bl.instance, env);
        }
    }

    @Override
    public void dispose() {
        // Disposing the model frees the sphere mesh that every blob instance was built from.
        sphereModel.dispose();
        groups.clear();
    }
}
