/*
 * Renders a small hand-built voxel scene behind the login form, orbited by a slowly moving camera.
 * The constructor builds the camera, textures, materials, mesher, world and renderer, fills a 5x5
 * grid of chunks with a grass pad, a brick wall and trees, and meshes every chunk once. If any
 * step throws, everything is disposed and render only clears the screen to dark blue. dispose
 * releases resources and nulls them, so calling it twice does nothing more.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.WorldRenderer;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;

/**
 * Rotating voxel scene behind the login form, built locally and rendered with the same
 * {@link WorldRenderer} and chunk mesher used in gameplay, using a local-only world clock.
 */
public final class DemoBackground {
    private final Mycraft app;
    private PerspectiveCamera camera;
    private ModelBatch batch;
    private BlockTextures textures;
    private BlockMaterials materials;
    private ChunkMesher mesher;
    private World world;
    private WorldRenderer renderer;
    private float time;
    private boolean ready;

    public DemoBackground(Mycraft app) {
        this.app = app;
        try {
            // The 72-degree field of view is sized to the current window, and resize keeps the
            // viewport in step afterward.
            camera = new PerspectiveCamera(72f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            camera.near = 0.1f;
            camera.far = 1000f;
            batch = new ModelBatch();
            textures = new BlockTextures();
            materials = new BlockMaterials(textures);
            mesher = new ChunkMesher(materials, app.settings);
            world = new World(app.api, app.settings, mesher);
            renderer = new WorldRenderer(app.session, app.settings, world, WorldClock.localOnly());
            buildScene();
            // Chunks are meshed only after every block is placed, each one with its neighbours, so
            // faces at chunk borders are built from the final blocks.
            for (Chunk c : world.chunks.values()) {
                mesher.rebuild(c, world.neighboursOf(c.cx, c.cz));
            }
            ready = true;
        } catch (Exception e) {
            // A failure partway through leaves ready false, and render falls back to a plain
            // clear.
            dispose();
        }
    }

    private void buildScene() {
        // Creates empty chunks -2..2 in both axes first, because setBlockWorld writes into chunks
        // already in world.chunks.
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                Chunk c = new Chunk(cx, cz);
                c.clearAll();
                world.chunks.put(World.key(cx, cz), c);
            }
        }
        // Trees stand at x = -30, -18, -6, 6, 18, 30 in two rows at z = ±24.
        for (int i = -30; i <= 30; i += 12) {
            tree(i, 65, -24);
            tree(i, 65, 24);
        }
        // A 17x17 grass pad at y=64, centered on the origin.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.setBlockWorld(x, 64, z, BlockType.GRASS);
            }
        }
        // A 7-block wall two layers high, with stone bricks under bricks, along z=0 at the center
        // of the orbit.
        for (int x = -3; x <= 3; x++) {
            world.setBlockWorld(x, 65, 0, BlockType.STONE_BRICKS);
            world.setBlockWorld(x, 66, 0, BlockType.BRICKS);
        }
    }

    private void tree(int x, int y, int z) {
        // Five wood blocks from y to y+4, topped by a 3x3 leaf layer at y+5.
        for (int i = 0; i < 5; i++) {
            world.setBlockWorld(x, y + i, z, BlockType.WOOD);
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.setBlockWorld(x + dx, y + 5, z + dz, BlockType.LEAVES);
            }
        }
    }

    public void resize(int w, int h) {
        if (camera == null) {
            return;
        }
        camera.viewportWidth = w;
        camera.viewportHeight = h;
        camera.update();
    }

    public void render(float delta) {
        if (!ready) {
            Gdx.gl.glClearColor(0.05f, 0.05f, 0.12f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            return;
        }
        time += delta;
        // The orbit has radius 55 at 0.12 rad/s, about one turn every 52 s. The height bobs 80 ± 4
        // on a slower 0.1 rad/s cycle.
        float radius = 55f;
        camera.position.set(
            (float) Math.cos(time * 0.12f) * radius,
            80f + (float) Math.sin(time * 0.1f) * 4f,
            (float) Math.sin(time * 0.12f) * radius
        );
        // Always looks at the wall's center height, y=65.
        camera.up.set(0f, 1f, 0f);
        camera.lookAt(0f, 65f, 0f);
        camera.update();
        renderer.render(camera, batch);
    }

    public void dispose() {
        if (renderer != null) renderer.dispose();
        if (mesher != null) mesher.dispose();
        if (materials != null) materials.dispose();
        if (textures != null) textures.dispose();
        if (world != null) world.dispose();
        if (batch != null) batch.dispose();
        // References are nulled so a second dispose call or a resize after disposal does nothing.
        renderer = null;
        mesher = null;
        materials = null;
        textures = null;
        world = null;
        batch = null;
        camera = null;
        ready = false;
    }
}
