/*
 * Keeps a top-down colour map of the blocks around the player and draws it as a rotating circular
 * HUD widget. update must run before draw: it clamps the configured range, reallocates the pixmap
 * and texture when the range changes, and resamples the world when the player crosses a block
 * boundary or the cooldown passes, then uploads the pixmap to the texture. draw layers a dark
 * backing disc, the rotated texture, peer markers, the player arrow, a border ring and cardinal
 * letters, ending and restarting the caller's SpriteBatch around its own passes. dispose releases
 * the pixmap, texture and font.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

import java.util.Collection;

/**
 * Top-down colored minimap rendered into a circular HUD area.
 * <p>
 * The texture is a square (2*rangeBlocks+1) on each side so the player sits at
 * the center. We resample when the player's block position changes or after a
 * short cooldown; sampling cost scales with rangeBlocks^2.
 */
public final class Minimap implements Disposable {

    private static final int MAX_SAMPLE_Y_OFFSET = 16; // sample up to 16 blocks above player to find highest block
    /**
     * Hard cap on where the downward column scan starts, so a player high up never starts the
     * search above this height.
     */
    private static final int SAMPLE_Y_CEILING = 200;
    /**
     * Cooldown between resamples while the player stays in one block, so world changes still show
     * up about four times per second.
     */
    private static final long SAMPLE_INTERVAL_MS = 250L;

    private final GameSettings settings;
    /**
     * Owned by this minimap; dispose releases it.
     */
    private final BitmapFont font = Fonts.create();
    /**
     * Reused to measure label sizes without allocating each frame.
     */
    private final GlyphLayout layout = new GlyphLayout();

    private Pixmap pixmap;          // allocated at currentRange diameter
    private Texture texture;        // re-uploaded after each sample
    private TextureRegion region;

    /**
     * -1 can never pass the 16..128 clamp, so the first update always allocates.
     */
    private int currentRange = -1;
    /**
     * Sentinels that make the first block comparison count as a move.
     */
    private int lastPlayerBlockX = Integer.MIN_VALUE;
    private int lastPlayerBlockZ = Integer.MIN_VALUE;
    /**
     * 0 means no sample yet, which forces update to sample whatever the other checks say.
     */
    private long lastSampleMs = 0L;
    /**
     * Set after a reallocation or a new sample; it forces the next update to sample and upload.
     */
    private boolean textureDirty;

    public Minimap(GameSettings settings) {
        this.settings = settings;
    }

    /**
     * Refresh the minimap texture if the player has moved to a new block, or
     * if the cooldown has elapsed. Does not allocate when the range is stable.
     */
    public void update(World world, float playerX, float playerY, float playerZ) {
        // A setting outside 16..128 is pinned, e.g. 200 gives range 128 and a 257-pixel texture.
        int range = clamp(settings.minimapRangeBlocks, 16, 128);
        if (range != currentRange) {
            allocateForRange(range);
        }

        // floor rather than a plain cast so negative positions map to the right block: -0.5 gives
        // block -1, not 0.
        int pbx = (int) Math.floor(playerX);
        int pbz = (int) Math.floor(playerZ);
        long now = System.currentTimeMillis();
        boolean moved = pbx != lastPlayerBlockX || pbz != lastPlayerBlockZ;
        boolean lapsed = now - lastSampleMs >= SAMPLE_INTERVAL_MS;

        // Skips only when the block is unchanged, the cooldown is still running, no reallocation
        // is pending and a sample already exists.
        if (!moved && !lapsed && !textureDirty && lastSampleMs != 0) {
            return;
        }

        sample(world, pbx, pbz, playerY, range);
        lastSampleMs = now;
        lastPlayerBlockX = pbx;
        lastPlayerBlockZ = pbz;

        if (texture != null) {
            // Uploads the whole pixmap; draw keeps showing the previous image until this runs.
            texture.draw(pixmap, 0, 0);
        }
        textureDirty = false;
    }

    /**
     * Draw the minimap into a circular HUD region. The map is rotated with the
     * player heading. Tile textures and the player arrow are drawn via
     * SpriteBatch / ShapeRenderer respectively. Other players are shown as dots,
     * or as arrows on the rim when they are out of range.
     *
     * @param cx        circle center x (pixel coords, bottom-left origin)
     * @param cy        circle center y
     * @param diameter  pixel diameter of the circular map
     * @param playerYaw yaw in degrees
     * @param peers     other players, may be null
     * @param selfId    id of the local player to skip, or -1
     */
    public void draw(SpriteBatch batch, ShapeRenderer shapes, float cx, float cy, float diameter, float playerYaw,
                     Collection<RemotePlayer> peers, int selfId, float playerX, float playerZ) {
        // Nothing to draw until an update has allocated the texture.
        if (texture == null) return;
        int range = currentRange;
        float radius = diameter / 2f;
        // Pixels per block for placing peer markers, e.g. a 200 px map with range 50 gives 2 px
        // per block.
        float cellPx = diameter / (range * 2);

        // ShapeRenderer and SpriteBatch passes are not interleaved, so an open batch is ended here
        // and reopened at the end.
        boolean wasDrawing = batch.isDrawing();
        if (wasDrawing) batch.end();

        // Backing rim so the map reads against any background.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Alpha blending lets the 0.55 alpha disc and the transparent air pixels show what lies
        // behind them.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0f, 0f, 0f, 0.55f);
        shapes.circle(cx, cy, radius);
        shapes.end();

        // Rotated map texture.
        batch.begin();
        // The origin at (radius, radius) turns the map about the circle centre; the image is the
        // view facing +z (+x on the left), so it turns by -playerYaw to match drawCardinal.
        batch.draw(region,
                cx - radius, cy - radius,
                radius, radius,
                diameter, diameter,
                1f, 1f,
                -playerYaw);
        batch.end();

        // Peer markers, then the player arrow at center (filled triangles).
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        if (peers != null) {
            for (RemotePlayer rp : peers) {
                // Skips null entries and the local player; selfId -1 turns the self check off.
                if (rp == null || (selfId != -1 && rp.id == selfId)) continue;
                float dx = rp.position.x - playerX;
                float dz = rp.position.z - playerZ;
                float dist = (float) Math.sqrt(dx * dx + dz * dz);
                // Same rotation as drawCardinal uses, so markers and labels stay lined up with the
                // rotated terrain.
                float cos = (float) Math.cos(Math.toRadians(playerYaw));
                float sin = (float) Math.sin(Math.toRadians(playerYaw));
                float rx = dz * sin - dx * cos;
                float ry = dx * sin + dz * cos;
                float px = cx + rx * cellPx;
                float py = cy + ry * cellPx;
                float dotSize = Math.max(3f, diameter * 0.018f);
                // Compares world distance in blocks with range: a peer 30 blocks away with range
                // 50 gets a dot at its true spot, one 80 away gets a rim arrow.
                if (dist <= range) {
                    shapes.setColor(0.95f, 0.85f, 0.25f, 1f);
                    shapes.circle(px, py, dotSize);
                } else {
                    // Out of range: point an arrow at the rim toward the peer.
                    float len = (float) Math.sqrt(rx * rx + ry * ry);
                    // Guards the normalisation below against a zero-length vector.
                    if (len < 0.0001f) continue;
                    float nx = rx / len;
                    float ny = ry / len;
                    // The arrow centre sits one dotSize inside the rim, so the tip lands exactly
                    // on the rim pointing toward the peer.
                    float ex = cx + (radius - dotSize) * nx;
                    float ey = cy + (radius - dotSize) * ny;
                    float tipX = ex + nx * dotSize;
                    float tipY = ey + ny * dotSize;
                    float perpX = -ny;
                    float perpY = nx;
                    // Base corners lie one dotSize behind the centre and one dotSize to either
                    // side, making the triangle 2*dotSize long and wide.
                    float baseAX = ex - nx * dotSize + perpX * dotSize;
                    float baseAY = ey - ny * dotSize + perpY * dotSize;
                    float baseBX = ex - nx * dotSize - perpX * dotSize;
                    float baseBY = ey - ny * dotSize - perpY * dotSize;
                    shapes.setColor(0.95f, 0.85f, 0.25f, 1f);
                    shapes.triangle(tipX, tipY, baseAX, baseAY, baseBX, baseBY);
                }
            }
        }
        // Scales with the map with a 4 px floor, e.g. a 200 px map gives an 8 px arrow.
        float arrowSize = Math.max(4f, 0.04f * diameter);
        shapes.setColor(1f, 1f, 1f, 1f);
        // Triangle pointing "up"; the map rotates beneath it.
        float ax = cx;
        float ay = cy + arrowSize;
        float bx = cx - arrowSize * 0.7f;
        float by = cy - arrowSize * 0.5f;
        float ccx = cx + arrowSize * 0.7f;
        float ccy = cy - arrowSize * 0.5f;
        shapes.triangle(ax, ay, bx, by, ccx, ccy);
        shapes.end();

        // Border ring.
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(0.9f, 0.9f, 0.9f, 0.85f);
        shapes.circle(cx, cy, radius);
        shapes.end();

        // Cardinal labels on the rim — drawn with SpriteBatch + BitmapFont.
        batch.begin();
        // Label size follows the map, e.g. 360 px gives scale 1.0, never below 0.7.
        font.getData().setScale(Math.max(0.7f, diameter / 360f));
        font.setColor(Color.WHITE);
        // Unit vectors take -Z as north and +X as east, the same axes the peer offsets use.
        drawCardinal(batch, "N", cx, cy, radius, 0f, -1f, playerYaw);
        drawCardinal(batch, "S", cx, cy, radius, 0f, 1f, playerYaw);
        drawCardinal(batch, "E", cx, cy, radius, 1f, 0f, playerYaw);
        drawCardinal(batch, "W", cx, cy, radius, -1f, 0f, playerYaw);
        batch.end();

        // Restores the caller's batch state so draw can be called in the middle of a batch.
        if (wasDrawing) batch.begin();
    }

    /**
     * Places one letter on a ring just inside the rim, rotating its direction by yaw as the map is
     * rotated; the inset is at least 10 px, so radius 100 puts labels on a ring of radius 90.
     */
    private void drawCardinal(SpriteBatch batch, String text, float cx, float cy, float radius,
                              float ux, float uz, float yaw) {
        // Turn the direction vector (-Z is north) to the heading-up view: facing +Z (yaw 0) puts +Z
        // up and +X on the left. yaw is in degrees so we convert to radians.
        float rad = (float) Math.toRadians(yaw);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float rx = uz * sin - ux * cos;
        float ry = ux * sin + uz * cos;

        float edgeMargin = radius - Math.max(10f, radius * 0.1f);
        float tx = cx + rx * edgeMargin;
        float ty = cy + ry * edgeMargin;

        layout.setText(font, text);
        // The measured layout centres the text on the point, since BitmapFont draws from the
        // top-left of the text.
        font.draw(batch, text, tx - layout.width / 2f, ty + layout.height / 2f);
    }

    /**
     * Swaps in a pixmap and texture sized for range and resets the sampling state so the next
     * update samples at once; range 64 gives a 129-pixel square with the player at pixel 64.
     */
    private void allocateForRange(int range) {
        // Old native and GPU buffers are released before the replacements are made.
        if (pixmap != null) pixmap.dispose();
        if (texture != null) texture.dispose();
        int diameter = 2 * range + 1;
        pixmap = new Pixmap(diameter, diameter, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None); // we set alpha explicitly per pixel
        pixmap.setColor(0, 0, 0, 0);
        pixmap.fill();
        texture = new Texture(diameter, diameter, Pixmap.Format.RGBA8888);
        // Linear filtering smooths block pixels when the texture is stretched and rotated on
        // screen.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        region = new TextureRegion(texture);
        currentRange = range;
        textureDirty = true;
        // Resetting these forces a sample on the next update even if the player has not moved.
        lastSampleMs = 0L;
        lastPlayerBlockX = Integer.MIN_VALUE;
        lastPlayerBlockZ = Integer.MIN_VALUE;
    }

    /**
     * Colours every column within a circle of range blocks around the player by its highest
     * non-air block; columns outside the circle stay transparent, giving a round image. Cost is
     * about pi*range^2 columns, each scanned down from startY.
     */
    private void sample(World world, int pbx, int pbz, float playerY, int range) {
        int rangeSq = range * range;
        // The scan starts 16 above the player, capped at 200: y 70 starts at 86, y 190 at 200;
        // blocks above the start are not seen.
        int startY = Math.min((int) playerY + MAX_SAMPLE_Y_OFFSET, SAMPLE_Y_CEILING);

        // Clear to transparent.
        pixmap.setColor(0, 0, 0, 0);
        pixmap.fill();

        for (int dz = -range; dz <= range; dz++) {
            for (int dx = -range; dx <= range; dx++) {
                // Circle test on squared offsets, e.g. range 16 skips (12,12) because 288 > 256.
                if (dx * dx + dz * dz > rangeSq) continue;

                int wx = pbx + dx;
                int wz = pbz + dz;

                BlockType topType = BlockType.AIR;
                int topY = 0;
                // Stops at the first non-air block; a column that is air all the way to 0 stays
                // AIR.
                for (int y = startY; y >= 0; y--) {
                    BlockType t = world.getBlockWorld(wx, y, wz);
                    if (t != BlockType.AIR) {
                        topType = t;
                        topY = y;
                        break;
                    }
                }
                if (topType == BlockType.AIR) {
                    // 0 is fully transparent in RGBA8888; the pixel index offsets by range so the
                    // player is at the centre, +x goes to the left columns and +z (south) to the top
                    // rows: the view facing +z, which draw turns with the heading.
                    pixmap.drawPixel(range - dx, range - dz, 0);
                    continue;
                }
                Color c = BlockTextures.tint(topType);
                // Shade by elevation: lower = darker, higher = brighter.
                float shade = clampF(topY / 64f, 0f, 1f) * 0.4f + 0.6f;
                float r = clampF(c.r * shade, 0f, 1f);
                float g = clampF(c.g * shade, 0f, 1f);
                float b = clampF(c.b * shade, 0f, 1f);
                // Packs RGBA8888 with red in the top byte and full alpha; r 1, g 0.5, b 0 gives
                // 0xFF7F00FF.
                int rgba = ((int)(r * 255) << 24) | ((int)(g * 255) << 16) | ((int)(b * 255) << 8) | 0xFF;
                pixmap.drawPixel(range - dx, range - dz, rgba);
            }
        }
        // update clears this after uploading the pixmap.
        textureDirty = true;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    @Override
    public void dispose() {
        // Nulling stops a repeat dispose from freeing the pixmap or texture twice.
        if (pixmap != null) {
            pixmap.dispose();
            pixmap = null;
        }
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        font.dispose();
    }
}
