/*
 * Generates a 64x64 texture procedurally for each built-in block type and uploads it with mipmaps,
 * keeping a 16x16 copy of each for inventory icons. Texture-pack block types are built lazily from
 * three decoded 16x16 face images laid side by side in one 48x16 strip. get hands out block
 * textures, icon builds and caches either a shaded isometric cube or a flat sprite, and tint gives
 * a solid colour per type. Every Texture and Pixmap held in the four maps is owned here and
 * released in dispose.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.CustomBlocks;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;

import java.util.EnumMap;
import java.util.Random;

/**
 * Procedural 64x64 textures for every block; water is translucent.
 * Textures are mipmapped so they stay crisp up close and don't shimmer
 * at a distance.
 */
public final class BlockTextures implements Disposable {

    /**
     * Edge length of the procedural textures; the fixed pixel coordinates in the paint routines
     * assume 64.
     */
    public static final int SIZE = 64;

    /**
     * World texture per block type: a mipmapped 64x64 for built-in types, a 48x16 face strip for
     * texture-pack types.
     */
    private final EnumMap<BlockType, Texture> textures = new EnumMap<>(BlockType.class);
    /**
     * 16x16 copy of each procedural texture, kept after the full-size pixmap is disposed so icon
     * can draw from it.
     */
    private final EnumMap<BlockType, Pixmap> small = new EnumMap<>(BlockType.class);
    /**
     * Decoded side, top and bottom faces for texture-pack types, owned here and disposed when
     * replaced or in dispose.
     */
    private final EnumMap<BlockType, Pixmap[]> customFaces = new EnumMap<>(BlockType.class);
    /**
     * Icons built lazily by icon; refreshCustom drops a type's entry so the icon is rebuilt from
     * the new faces.
     */
    private final EnumMap<BlockType, Texture> icons = new EnumMap<>(BlockType.class);

    /**
     * Bakes every non-air, non-custom type up front; custom types are filled in later by get or
     * icon.
     */
    public BlockTextures() {
        for (BlockType t : BlockType.VALUES) {
            if (t == BlockType.AIR) continue;
            if (t.isCustom()) continue; // built from texture packs (refreshCustom)
            Pixmap pm = build(t);
            // The 16x16 copy is taken before the full pixmap is disposed at the end of the loop.
            small.put(t, shrink(pm, 16));
            // The second argument requests mipmaps, which the MipMapLinearLinear minifying filter
            // relies on; Repeat wrap lets a texture tile across a face.
            Texture tex = new Texture(pm, true);
            tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            tex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            textures.put(t, tex);
            // Only the 16x16 copy in small is kept from this point on.
            pm.dispose();
        }
    }

    /**
     * Built-in types are always found in the map after construction; a custom type missing from it
     * is built on first request, and any other miss returns the stone texture.
     */
    public Texture get(BlockType type) {
        Texture t = textures.get(type);
        if (t != null) return t;
        // refreshCustom always stores a texture for the type, so the second lookup cannot return
        // null.
        if (type.isCustom()) { refreshCustom(type); return textures.get(type); }
        return textures.get(BlockType.STONE);
    }

    /**
     * Each case paints the whole 64x64 area; types with no case get flat grey from the default
     * branch.
     */
    private static Pixmap build(BlockType type) {
        Pixmap pm = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
        // With blending off, every draw overwrites the pixel including its alpha, so the fully
        // transparent fills used by flowers and dust really clear the pixmap instead of blending
        // into it.
        pm.setBlending(Pixmap.Blending.None);
        // Seeding from the type's id hash makes the random speckles come out the same on every run
        // for a given id.
        Random rng = new Random(type.id.hashCode());
        switch (type) {
            case GRASS -> paintGrass(pm, rng);
            case DIRT -> paintDirt(pm, rng);
            case STONE -> paintStone(pm);
            case STONE_BRICKS -> paintStoneBricks(pm);
            case STONE_SLAB, STONE_HALF_SLAB -> paintStoneSlab(pm);
            case WOOD -> paintWood(pm, rng);
            case SAND -> paintSand(pm, rng);
            case SAND_BRICKS -> paintSandBricks(pm);
            case BRICKS -> paintBricks(pm);
            case BRICK_SLAB, BRICK_HALF_SLAB -> paintBrickSlab(pm);
            case SNOW -> paintSnow(pm, rng);

            case LEAVES -> paintLeaves(pm, rng);
            case HEDGE -> paintHedge(pm, rng);

            case FLOWER_RED -> paintFlowerRed(pm);
            case FLOWER_YELLOW -> paintFlowerYellow(pm);
            case FLOWER_BLUE -> paintFlowerBlue(pm);

            // Water uses the same translucent pane as clear glass.
            case GLASS, GLASS_CLEAR, WATER -> paintGlassClear(pm);
            case GLASS_RED -> paintColoredGlass(pm, 0xff, 0x00, 0x00);
            case GLASS_BLUE -> paintColoredGlass(pm, 0x00, 0x88, 0xff);
            case GLASS_GREEN -> paintColoredGlass(pm, 0x00, 0xff, 0x00);
            case GLASS_YELLOW -> paintColoredGlass(pm, 0xff, 0xff, 0x00);
            case GLASS_PURPLE -> paintColoredGlass(pm, 0x88, 0x00, 0xff);
            case WOOL -> paintWool(pm);
            case WOOL_RED -> paintFlat(pm, 0xff0000ff);
            case WOOL_ORANGE -> paintFlat(pm, 0xff8800ff);
            case WOOL_YELLOW -> paintFlat(pm, 0xffff00ff);
            case WOOL_LIME -> paintFlat(pm, 0x88ff00ff);
            case WOOL_GREEN -> paintFlat(pm, 0x00ff00ff);
            case WOOL_CYAN -> paintFlat(pm, 0x00ffffff);
            case WOOL_LIGHTBLUE -> paintFlat(pm, 0x88ccffff);
            case WOOL_BLUE -> paintFlat(pm, 0x0088ffff);
            case WOOL_PURPLE -> paintFlat(pm, 0x8800ffff);
            case WOOL_MAGENTA -> paintFlat(pm, 0xff00ffff);
            case WOOL_PINK -> paintFlat(pm, 0xff88ccff);
            case WOOL_BROWN -> paintFlat(pm, 0x8b4513ff);
            case WOOL_GRAY -> paintFlat(pm, 0x808080ff);
            case WOOL_LIGHTGRAY -> paintFlat(pm, 0xc0c0c0ff);
            case WOOL_BLACK -> paintFlat(pm, 0x222222ff);
            case WOOL_WHITE -> paintFlat(pm, 0xffffffff);
            case DOOR_TOP -> paintDoorTop(pm);
            case DOOR_BOTTOM -> paintDoorBottom(pm);
            case PORTAL -> paintPortal(pm, rng);
            case PORTAL_FRAME -> paintPortalFrame(pm, rng);

            case GLOWROCK -> paintFlat(pm, 0x66ccffff);
            case LAMP -> paintFlat(pm, 0xffffccff);
            case BRIGHT_LIGHT -> paintFlat(pm, 0xffffffff);
            case TORCH -> paintFlat(pm, 0xff9900ff);

            case TARDIS -> paintTardis(pm);
            case FLOWER_PINK -> paintFlower(pm, 0xff69b4ff, 0xffd1e8ff, 6, 8, 5, 4);
            case FLOWER_WHITE -> paintFlower(pm, 0xf8f8f8ff, 0xf5deb3ff, 6, 8, 5, 4);
            case FLOWER_ORANGE -> paintFlower(pm, 0xff8c00ff, 0xffcc80ff, 6, 8, 5, 4);
            case FLOWER_PURPLE -> paintFlower(pm, 0x9370dbff, 0xd8b4ffff, 6, 8, 5, 4);
            case FLOWER_TULIP -> paintFlower(pm, 0xff6347ff, 0xffb199ff, 3, 8, 6, 4);
            case FLOWER_DAISY -> paintFlower(pm, 0xfffacdff, 0xf4c542ff, 6, 8, 5, 4);
            case FLOWER_SUNFLOWER -> paintFlower(pm, 0xffd700ff, 0x8b5a2bff, 10, 10, 5, 5);

            case STAIRS_WOOD -> paintLines(pm, 0x9b7a52ff, 0x6f5233ff, 10, 2);
            case STAIRS_STONE -> paintLines(pm, 0x8a8a8aff, 0x686868ff, 8, 1);
            case STAIRS_BRICK -> paintBricks(pm);

            case GLASS_WHITE -> paintColoredGlass(pm, 0xff, 0xff, 0xff);
            case GLASS_LIGHT_GRAY -> paintColoredGlass(pm, 0xc0, 0xc0, 0xc0);
            case GLASS_GRAY -> paintColoredGlass(pm, 0x80, 0x80, 0x80);
            case GLASS_BLACK -> paintColoredGlass(pm, 0x1a, 0x1a, 0x1a);
            case GLASS_ORANGE -> paintColoredGlass(pm, 0xff, 0x88, 0x00);
            case GLASS_LIME -> paintColoredGlass(pm, 0x88, 0xff, 0x00);
            case GLASS_CYAN -> paintColoredGlass(pm, 0x00, 0xff, 0xff);
            case GLASS_LIGHT_BLUE -> paintColoredGlass(pm, 0x88, 0xcc, 0xff);
            case GLASS_MAGENTA -> paintColoredGlass(pm, 0xff, 0x00, 0xff);
            case GLASS_PINK -> paintColoredGlass(pm, 0xff, 0x88, 0xcc);
            case GLASS_BROWN -> paintColoredGlass(pm, 0x8b, 0x45, 0x13);

            case TORCH_BLOCK -> {
                fill(pm, 0x8b4513ff);
                rect(pm, 20, 8, 24, 48, 0xff9900ff);
                rect(pm, 26, 14, 12, 20, 0xffdd55ff);
            }
            case SIGN -> {
                fill(pm, 0xdeb887ff);
                strokeRect(pm, 2, 2, SIZE - 4, SIZE - 4, 0x8b6f47ff, 2);
            }
            case NOTE_BLOCK -> {
                paintLines(pm, 0x8b5a32ff, 0x6e4527ff, 16, 2);
                rect(pm, 17, 18, 3, 27, 0x4a2f18ff);
                rect(pm, 17, 43, 24, 3, 0x4a2f18ff);
            }
            case BOOKCASE -> paintBookcase(pm);

            case REDSTONE_DUST -> {
                // Starts from fully transparent, so only the cross of dust is visible.
                fill(pm, 0x00000000);
                rect(pm, 8, 29, 48, 6, 0xcc1111ff);
                rect(pm, 29, 8, 6, 48, 0xcc1111ff);
            }
            case REDSTONE_TORCH -> paintFlat(pm, 0xff3300ff);
            case REDSTONE_LAMP -> {
                fill(pm, 0xcc9900ff);
                strokeRect(pm, 0, 0, SIZE, SIZE, 0x7a5500ff, 3);
                rect(pm, 16, 16, 32, 32, 0xffcc00ff);
            }
            case LEVER -> paintFlat(pm, 0x808080ff);
            case BUTTON_STONE -> paintFlat(pm, 0xa0a0a0ff);
            case REPEATER -> {
                fill(pm, 0xb5b5b5ff);
                rect(pm, 6, 46, 52, 8, 0x8d8d8dff);
                rect(pm, 16, 22, 6, 12, 0xcc2222ff);
                rect(pm, 42, 22, 6, 12, 0xcc2222ff);
                rect(pm, 28, 16, 8, 20, 0x555555ff);
            }
            // Also covers block types added later without a dedicated painter.
            default -> paintFlat(pm, 0x888888ff);
        }
        return pm;
    }

    /**
     * Colours throughout are packed as 0xRRGGBBAA.
     */
    private static void fill(Pixmap pm, int rgba) {
        pm.setColor(rgba);
        pm.fillRectangle(0, 0, SIZE, SIZE);
    }

    /**
     * Rectangle in pixmap coordinates with y counted down from the top row.
     */
    private static void rect(Pixmap pm, int x, int y, int w, int h, int rgba) {
        pm.setColor(rgba);
        pm.fillRectangle(x, y, w, h);
    }

    private static void paintFlat(Pixmap pm, int rgba) {
        fill(pm, rgba);
    }

    /**
     * Linear interpolation of a single colour channel.
     */
    private static int lerpChannel(int a, int b, float t) {
        // The (int) cast truncates toward zero, so halfway from 0 to 255 gives 127, not 128.
        return (int) (a + (b - a) * t);
    }

    /**
     * Despite the parameter names, both colours are read as RGBA: red in the top byte and alpha in
     * the low byte.
     */
    private static int lerpRgba(int argbFrom, int argbTo, float t) {
        int fr = (argbFrom >>> 24) & 0xff;
        int fg = (argbFrom >>> 16) & 0xff;
        int fb = (argbFrom >>> 8) & 0xff;
        int fa = argbFrom & 0xff;
        int tr = (argbTo >>> 24) & 0xff;
        int tg = (argbTo >>> 16) & 0xff;
        int tb = (argbTo >>> 8) & 0xff;
        int ta = argbTo & 0xff;
        int r = lerpChannel(fr, tr, t);
        int g = lerpChannel(fg, tg, t);
        int b = lerpChannel(fb, tb, t);
        int a = lerpChannel(fa, ta, t);
        // Repacks into the same RGBA layout; each channel stays within 0..255 as long as t is
        // within 0..1.
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    /**
     * Two-part gradient: the top half blends top to mid, the bottom half blends mid to bottom, one
     * row at a time.
     */
    private static void fillLinearGradientV(Pixmap pm, int top, int mid, int bottom) {
        for (int y = 0; y < SIZE; y++) {
            // t runs from 0 at row 0 to 1 at row 63; row 31 gives t of about 0.492, so it takes
            // lerpRgba(top, mid, 0.984), almost the mid colour.
            float t = y / (float) (SIZE - 1);
            int rgb;
            if (t <= 0.5f) rgb = lerpRgba(top, mid, t * 2f);
            else rgb = lerpRgba(mid, bottom, (t - 0.5f) * 2f);
            rect(pm, 0, y, SIZE, 1, rgb);
        }
    }

    /**
     * Same two-part blend as fillLinearGradientV, but one column at a time from left to right.
     */
    private static void fillLinearGradientH(Pixmap pm, int left, int mid, int right) {
        for (int x = 0; x < SIZE; x++) {
            float t = x / (float) (SIZE - 1);
            int rgb;
            if (t <= 0.5f) rgb = lerpRgba(left, mid, t * 2f);
            else rgb = lerpRgba(mid, right, (t - 0.5f) * 2f);
            rect(pm, x, 0, 1, SIZE, rgb);
        }
    }

    /**
     * Pixels within innerR take innerRgba, the colour fades to outerRgba at outerR, and pixels
     * beyond outerR are left untouched.
     */
    private static void fillRadialGradient(Pixmap pm, int cx, int cy, int innerR, int outerR, int innerRgba, int outerRgba) {
        int outerR2 = outerR * outerR;
        int innerR2 = innerR * innerR;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int dx = x - cx;
                int dy = y - cy;
                int d2 = dx * dx + dy * dy;
                // Compares squared distances so the square root is only taken for pixels in the
                // fade ring.
                if (d2 > outerR2) continue;
                float t;
                if (d2 <= innerR2) t = 0f;
                else {
                    float d = (float) Math.sqrt(d2);
                    // For the portal (inner 0, outer 45, centre 32,32), a pixel at distance 22.5
                    // gets t = 0.5.
                    t = (d - innerR) / (float) (outerR - innerR);
                }
                // The clamp to 1 is a guard; pixels past outerR never reach this line.
                pm.drawPixel(x, y, lerpRgba(innerRgba, outerRgba, Math.min(1f, t)));
            }
        }
    }

    /**
     * Filled disc rasterised with drawPixel. Clips to texture bounds.
     */
    private static void paintBlob(Pixmap pm, int cx, int cy, int radius, int rgba) {
        pm.setColor(rgba);
        int r2 = radius * radius;
        // Loops over the bounding square and keeps offsets inside the circle, so a radius of 0
        // draws one pixel.
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dy * dy > r2) continue;
                int x = cx + dx, y = cy + dy;
                if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) continue;
                pm.drawPixel(x, y);
            }
        }
    }

    /**
     * Four bands of the given thickness laid along the inside of the w by h box; the corners are
     * painted twice with the same colour.
     */
    private static void strokeRect(Pixmap pm, int x, int y, int w, int h, int rgba, int thickness) {
        rect(pm, x, y, w, thickness, rgba);
        rect(pm, x, y + h - thickness, w, thickness, rgba);
        rect(pm, x, y, thickness, h, rgba);
        rect(pm, x + w - thickness, y, thickness, h, rgba);
    }

    // ── Block paint routines ───────────────────────────────────────────────

    private static void paintGrass(Pixmap pm, Random rng) {
        // Green with a soft vertical gradient, so the top isn't a flat,
        // plasticky block.
        fillLinearGradientV(pm,0x55aa55ff, 0x66bb66ff, 0x55aa55ff);
        // Fine blades rising from the bottom edge
        pm.setColor(0x448844ff);
        for (int i = 0; i < 8; i++) {
            int x0 = rng.nextInt(SIZE);
            // Blades start at y = SIZE, one row below the texture; drawLine skips that
            // out-of-range pixel and the blade reaches up to row 40.
            int y0 = SIZE;
            int x1 = rng.nextInt(SIZE);
            int y1 = SIZE - 24;
            drawLine(pm, x0, y0, x1, y1, 0x448844ff);
        }
    }

    /**
     * Integer Bresenham line over all octants; err tracks the error term in both axes, so each
     * step moves x, y or both.
     */
    private static void drawLine(Pixmap pm, int x0, int y0, int x1, int y1, int rgba) {
        pm.setColor(rgba);
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        for (;;) {
            // Clips per pixel, so endpoints may lie outside the texture and only the visible part
            // of the line is drawn.
            if (x0 >= 0 && x0 < SIZE && y0 >= 0 && y0 < SIZE) pm.drawPixel(x0, y0);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    private static void paintDirt(Pixmap pm, Random rng) {
        fill(pm, 0x8b4513ff);
        for (int i = 0; i < 30; i++) {
            // Bound of SIZE - 4 keeps each 4x4 speck fully inside; the largest x is 59, which
            // covers columns 59..62.
            int x = rng.nextInt(SIZE - 4);
            int y = rng.nextInt(SIZE - 4);
            rect(pm, x, y, 4, 4, 0x654321ff);
        }
    }

    private static void paintStone(Pixmap pm) {
        fill(pm, 0x888888ff);
    }

    private static void paintStoneBricks(Pixmap pm) {
        fill(pm, 0x7a7a7aff);
        for (int y = 0; y < SIZE; y += 16) {
            rect(pm, 0, y, SIZE, 2, 0x606060ff);
            int row = y / 16;
            // Odd rows shift their vertical joints by 16 px, half a brick, which gives a staggered
            // bond: row 0 has joints at x 0 and 32, row 1 at 16 and 48.
            int offset = (row % 2 == 0) ? 0 : 16;
            for (int x = offset; x < SIZE; x += 32) {
                rect(pm, x, y, 2, 16, 0x606060ff);
            }
        }
    }

    private static void paintStoneSlab(Pixmap pm) {
        fill(pm, 0x999999ff);
        for (int y = 0; y < SIZE; y += 8) {
            rect(pm, 0, y, SIZE, 1, 0x777777ff);
        }
    }

    private static void paintWood(Pixmap pm, Random rng) {
        fillLinearGradientH(pm, 0x8b6f47ff, 0xdeb887ff, 0x8b6f47ff);
        for (int y = 0; y < SIZE; y += 12) {
            // nextFloat()*4 truncates to 0..3, so wobble is -2..1; at y = 0 a wobble of -2 puts
            // the line off the texture, and drawLine clips it.
            int wobble = (int) (rng.nextFloat() * 4) - 2;
            drawLine(pm, 0, y + wobble, SIZE - 1, y + wobble, 0x654321ff);
            drawLine(pm, 0, y + wobble + 1, SIZE - 1, y + wobble + 1, 0x654321ff);
        }
    }

    private static void paintSand(Pixmap pm, Random rng) {
        fill(pm, 0xf4a460ff);
        for (int i = 0; i < 100; i++) {
            int x = rng.nextInt(SIZE), y = rng.nextInt(SIZE);
            pm.drawPixel(x, y, 0xe3945aff);
        }
    }

    private static void paintSandBricks(Pixmap pm) {
        fill(pm, 0xe8c490ff);
        for (int y = 0; y < SIZE; y += 32) {
            rect(pm, 0, y, SIZE, 2, 0xc8a470ff);
        }
        // Vertical joints every 21 px fall at x = 0, 21, 42 and 63.
        for (int x = 0; x < SIZE; x += 21) {
            rect(pm, x, 0, 2, SIZE, 0xc8a470ff);
        }
    }

    private static void paintBricks(Pixmap pm) {
        fill(pm, 0xb87333ff);
        for (int y = 0; y < SIZE; y += 16) {
            rect(pm, 0, y, SIZE, 2, 0x8b5a2bff);
            int row = y / 16;
            int offset = (row % 2 == 0) ? 0 : 16;
            for (int x = offset; x < SIZE; x += 32) {
                rect(pm, x, y, 2, 16, 0x8b5a2bff);
            }
        }
    }

    /** Brick slab: flat fill with thin horizontal lines, no outline. */
    private static void paintBrickSlab(Pixmap pm) {
        fill(pm, 0xc9824aff);
        for (int y = 0; y < SIZE; y += 8) {
            rect(pm, 0, y, SIZE, 1, 0xa66732ff);
        }
    }

    private static void paintSnow(Pixmap pm, Random rng) {
        fill(pm, 0xffffffff);
        for (int i = 0; i < 50; i++) {
            int x = rng.nextInt(SIZE), y = rng.nextInt(SIZE);
            rect(pm, x, y, 2, 2, 0xf0f8ffff);
        }
    }

    private static void paintLeaves(Pixmap pm, Random rng) {
        // Soft blobby foliage: dark green base with lighter blob clumps.
        fill(pm, 0x3a6e3aff);
        for (int i = 0; i < 20; i++) {
            int x = rng.nextInt(SIZE), y = rng.nextInt(SIZE);
            int r = 3 + rng.nextInt(5);
            paintBlob(pm, x, y, r, 0x4a7e4aff);
        }
        // Scattered darker clumps on top
        for (int i = 0; i < 15; i++) {
            int x = rng.nextInt(SIZE), y = rng.nextInt(SIZE);
            int r = 2 + rng.nextInt(3);
            paintBlob(pm, x, y, r, 0x2a5e2aff);
        }
    }

    private static void paintHedge(Pixmap pm, Random rng) {
        // Denser foliage than leaves — a solid bush look.
        fill(pm, 0x2d5016ff);
        for (int i = 0; i < 30; i++) {
            int x = rng.nextInt(SIZE), y = rng.nextInt(SIZE);
            int r = 2 + rng.nextInt(4);
            paintBlob(pm, x, y, r, 0x3a6020ff);
        }
    }

    private static void paintFlowerRed(Pixmap pm) {
        fill(pm, 0x00000000);
        rect(pm, 28, 40, 8, 24, 0x228b22ff);
        for (int i = 0; i < 5; i++) {
            // Five petals on a ring of radius 8 around the centre; i = 0 gives a petal at (40,
            // 32).
            double angle = i / 5.0 * Math.PI * 2;
            int px = (int) (Math.cos(angle) * 8) + SIZE / 2;
            int py = (int) (Math.sin(angle) * 8) + SIZE / 2;
            paintBlob(pm, px, py, 6, 0xff0000ff);
        }
        paintBlob(pm, SIZE / 2, SIZE / 2, 4, 0xffff00ff);
    }

    private static void paintFlowerYellow(Pixmap pm) {
        fill(pm, 0x00000000);
        rect(pm, 28, 40, 8, 24, 0x228b22ff);
        for (int i = 0; i < 6; i++) {
            double angle = i / 6.0 * Math.PI * 2;
            int px = (int) (Math.cos(angle) * 8) + SIZE / 2;
            int py = (int) (Math.sin(angle) * 8) + SIZE / 2;
            paintBlob(pm, px, py, 5, 0xffff00ff);
        }
        paintBlob(pm, SIZE / 2, SIZE / 2, 3, 0xffa500ff);
    }

    private static void paintFlowerBlue(Pixmap pm) {
        fill(pm, 0x00000000);
        rect(pm, 28, 40, 8, 24, 0x228b22ff);
        for (int i = 0; i < 5; i++) {
            double angle = i / 5.0 * Math.PI * 2;
            int px = (int) (Math.cos(angle) * 7) + SIZE / 2;
            int py = (int) (Math.sin(angle) * 7) + SIZE / 2;
            paintBlob(pm, px, py, 6, 0x4169e1ff);
        }
        paintBlob(pm, SIZE / 2, SIZE / 2, 3, 0xffffffff);
    }

    private static void paintGlassClear(Pixmap pm) {
        // Pane of glass with a faint sheen + light border so the
        // frame reads against the sky.
        int topRgba = 0xdcf0ff40;
        // The low byte 0x40 gives each gradient stop the same partial alpha, so the pane stays
        // see-through.
        int midRgba = 0xc8dcf040;
        int botRgba = 0xb4c8dc40;
        fillLinearGradientV(pm, topRgba, midRgba, botRgba);
        // Border
        strokeRect(pm, 0, 0, SIZE, SIZE, 0xffffff4d, 1);
    }

    private static void paintColoredGlass(Pixmap pm, int r, int g, int b) {
        // Each channel is raised or lowered by 20 and clamped to 0..255 so rgba gets valid bytes;
        // for red glass (255,0,0) the top is (255,20,20) and the bottom is (235,0,0).
        int topRgba = rgba(Math.min(255, r + 20), Math.min(255, g + 20), Math.min(255, b + 20), 0x40);
        int midRgba = rgba(r, g, b, 0x33);
        int botRgba = rgba(Math.max(0, r - 20), Math.max(0, g - 20), Math.max(0, b - 20), 0x40);
        fillLinearGradientV(pm, topRgba, midRgba, botRgba);
        strokeRect(pm, 0, 0, SIZE, SIZE, rgba(Math.min(255, r + 30), Math.min(255, g + 30),
                Math.min(255, b + 30), 0x59), 1);
        // Lighter, more opaque 4x4 squares in each corner over the 1 px border.
        int tint = rgba(Math.min(255, r + 60), Math.min(255, g + 60), Math.min(255, b + 60), 0x80);
        rect(pm, 0, 0, 4, 4, tint);
        rect(pm, SIZE - 4, 0, 4, 4, tint);
        rect(pm, 0, SIZE - 4, 4, 4, tint);
        rect(pm, SIZE - 4, SIZE - 4, 4, 4, tint);
    }

    /**
     * No masking is done, so each argument must already be in 0..255 or it spills into the
     * neighbouring channel.
     */
    private static int rgba(int r, int g, int b, int a) {
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    private static void paintWool(Pixmap pm) {
        // White wool with subtle checker.
        fill(pm, 0xffffffff);
        for (int y = 0; y < SIZE; y += 4) {
            for (int x = 0; x < SIZE; x += 4) {
                // x and y step by 4, so x + y is always a multiple of 4, and this shades every
                // other cell: (0,0) and (4,4) are shaded, (4,0) is not.
                if (((x + y) % 8) == 0) {
                    rect(pm, x, y, 4, 4, 0xf0f0f0ff);
                }
            }
        }
    }

    private static void paintDoorTop(Pixmap pm) {
        fill(pm, 0x8b6f47ff);
        strokeRect(pm, 4, 4, SIZE - 8, SIZE - 8, 0x654321ff, 2);
        rect(pm, SIZE - 16, SIZE / 2 - 4, 4, 8, 0xffd700ff); // handle
    }

    private static void paintDoorBottom(Pixmap pm) {
        fill(pm, 0x8b6f47ff);
        strokeRect(pm, 4, 4, SIZE - 8, SIZE - 8, 0x654321ff, 2);
    }

    /**
     * Glowing blue portal — a radial vortex.
     * Light blue at centre, dark blue at edges, small pale-blue sparkles.
     */
    private static void paintPortal(Pixmap pm, Random rng) {
        // The corners lie about 45.25 px from the centre, past the outer radius of 45, so those
        // four corner pixels are never drawn.
        fillRadialGradient(pm, SIZE / 2, SIZE / 2, 0, 45, 0x64c8ffe6, 0x14326480);
        for (int i = 0; i < 20; i++) {
            // Sparkle alpha is 0..127, so sparkles stay semi-transparent over the vortex.
            int a = (int) (rng.nextFloat() * 128);
            int x = rng.nextInt(SIZE - 2);
            int y = rng.nextInt(SIZE - 2);
            rect(pm, x, y, 2, 2, rgba(0x96, 0xc8, 0xff, a));
        }
    }

    /**
     * Border that encloses a portal — dark navy frame with a thick blue
     * stroke and a few blue flecks.
     */
    private static void paintPortalFrame(Pixmap pm, Random rng) {
        fill(pm, 0x1a1a2eff);
        strokeRect(pm, 4, 4, SIZE - 8, SIZE - 8, 0x16213eff, 3);
        for (int i = 0; i < 10; i++) {
            int x = rng.nextInt(SIZE), y = rng.nextInt(SIZE);
            // Fleck radius is 1 or 2.
            paintBlob(pm, x, y, 1 + rng.nextInt(2), 0x0f3460ff);
        }
    }

    /** TARDIS: blue police box — four windows + top light. */
    private static void paintTardis(Pixmap pm) {
        fill(pm, 0x143f9aff);
        // Windows
        rect(pm, 10, 16, 16, 14, 0x0c2c70ff);
        rect(pm, 32, 16, 16, 14, 0x0c2c70ff);
        rect(pm, 10, 36, 16, 14, 0x0c2c70ff);
        rect(pm, 32, 36, 16, 14, 0x0c2c70ff);
        // Light on top
        rect(pm, SIZE / 2 - 10, 6, 20, 6, 0xe6f0ffff);
        rect(pm, SIZE / 2 - 2 , 2, 4, 4, 0x9ec5ffff);
    }

    /** Generic flower with N petals on a ring, a filled centre, and a green stem with two leaves. */
    private static void paintFlower(Pixmap pm, int petal, int center, int petals,
                                     int ring, int radius, int centerR) {
        fill(pm, 0x00000000);
        rect(pm, SIZE / 2 - 2, SIZE / 2 + 6, 4, 26, 0x2e8b57ff);
        rect(pm, SIZE / 2 - 8, SIZE / 2 + 16, 8, 3, 0x228b22ff);
        rect(pm, SIZE / 2 + 0, SIZE / 2 + 12, 8, 3, 0x228b22ff);
        for (int i = 0; i < petals; i++) {
            // Angle of petal i, evenly spaced around the ring.
            double a = (double) i / petals * Math.PI * 2;
            int px = (int) Math.round(Math.cos(a) * ring) + SIZE / 2;
            // The flower head sits 2 px above the centre; with 6 petals on a ring of 8, i = 0
            // lands at (40, 30).
            int py = (int) Math.round(Math.sin(a) * ring) + SIZE / 2 - 2;
            paintBlob(pm, px, py, radius, petal);
        }
        paintBlob(pm, SIZE / 2, SIZE / 2 - 2, centerR, center);
    }

    /** Painted horizontal strips tiled through the whole block. */
    private static void paintLines(Pixmap pm, int base, int line, int step, int thick) {
        fill(pm, base);
        // The first line is at y = step, not 0; with step 10 and thickness 2 the bands start at
        // rows 10, 20, …, 60.
        for (int y = step; y < SIZE; y += step) rect(pm, 0, y, SIZE, thick, line);
    }

    /** Two rows of little painted books over a wood base. */
    private static void paintBookcase(Pixmap pm) {
        fill(pm, 0x8b6f47ff);
        int[] books = { 0x8b0000ff, 0x00008bff, 0x006400ff, 0x8b4513ff,
                        0x4b0082ff };
        for (int i = 0; i < 8; i++) {
            int col = i % 4, row = i / 4;
            int x = col * 16, y = row * 32;
            // Books are 14x30 in 16x32 cells, leaving 2 px gaps; colours cycle through the five
            // entries, so books 5 to 7 repeat the first three colours.
            rect(pm, x, y, 14, 30, books[i % books.length]);
            rect(pm, x, y, 14, 2, 0x000000ff);
        }
    }

    /**
     * Nearest-neighbour resample of the whole source into a size by size pixmap; for 64 to 16 this
     * picks one pixel out of each 4x4 block.
     */
    private static Pixmap shrink(Pixmap src, int size) {
        Pixmap out = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        out.setFilter(Pixmap.Filter.NearestNeighbour);
        out.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, size, size);
        return out;
    }

    // ── Custom (texture-pack) blocks ────────────────────────────────────────

    /** Decode a PNG to RGBA8888, scaled to 16x16 (null PNG -> null Pixmap). */
    public static Pixmap decode(byte[] png) {
        if (png == null) return null;
        try {
            Pixmap p = new Pixmap(png, 0, png.length);
            // Copies other formats into RGBA8888 with blending off, so iso and getPixel can rely
            // on the RGBA byte order.
            if (p.getFormat() != Pixmap.Format.RGBA8888) {
                Pixmap c = new Pixmap(p.getWidth(), p.getHeight(), Pixmap.Format.RGBA8888);
                c.setBlending(Pixmap.Blending.None);
                c.drawPixmap(p, 0, 0);
                p.dispose(); p = c;
            }
            // Any size other than 16x16 is resampled, so every decoded face is exactly 16x16.
            if (p.getWidth() != 16 || p.getHeight() != 16) {
                Pixmap s2 = shrink(p, 16); p.dispose(); p = s2;
            }
            // Failures to decode return null, which refreshCustom replaces with a placeholder
            // face.
            return p;
        } catch (Exception e) { return null; }
    }

    /**
     * (Re)build a texture-pack block: decode its three face PNGs from
     * CustomBlocks and composite them into one 48x16 NEAREST strip.
     * Safe to call repeatedly (disposes the old texture, faces and icon,
     * swaps in fresh ones).
     */
    public void refreshCustom(BlockType t) {
        // Faces come from CustomBlocks only once its info for this type is marked loaded;
        // otherwise all three become placeholders.
        CustomBlocks.Info in = CustomBlocks.info(t);
        Pixmap[] faces = new Pixmap[3];                    // 0=side 1=top 2=bottom
        // Pixmap index order is side, top, bottom, and the strip and icon both depend on this
        // order.
        if (in != null && in.loaded) {
            faces[0] = decode(in.side);
            faces[1] = decode(in.top);
            faces[2] = decode(in.bottom);
        }
        for (int i = 0; i < 3; i++) {
            // A null face means no data or a failed decode; the side placeholder is a darker
            // colour than the top and bottom ones.
            if (faces[i] == null) {
                faces[i] = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
                // Missing face -> flat placeholder colour.
                faces[i].setColor(i == 0 ? 0x8888aaff : 0x9a9abbff);
                faces[i].fill();
            }
        }
        // The strip holds side, top and bottom at x = 0, 16 and 32.
        Pixmap strip = new Pixmap(48, 16, Pixmap.Format.RGBA8888);
        strip.setBlending(Pixmap.Blending.None);
        for (int i = 0; i < 3; i++) strip.drawPixmap(faces[i], i * 16, 0);
        // Built without mipmaps and with Nearest filtering, unlike the procedural textures.
        Texture tex = new Texture(strip);
        tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        strip.dispose();
        // Swapping before disposing means the map never holds a disposed texture.
        Texture old = textures.put(t, tex);
        if (old != null) old.dispose();
        Pixmap[] prev = customFaces.put(t, faces);
        if (prev != null) for (Pixmap p : prev) p.dispose();
        // Drops the cached icon so the next call to icon rebuilds it from the new faces.
        Texture oi = icons.remove(t);
        if (oi != null) oi.dispose();
    }

    /**
     * Lazily-built inventory icon for a block: an isometric view composited
     * from its face pixmaps, with shaded sides so cube edges read.
     * Flat/sprite blocks get a 2D sprite instead.
     */
    public Texture icon(BlockType t) {
        // Returns null for null and for air; otherwise the first call builds the icon and later
        // calls return the cached one.
        if (t == null || t == BlockType.AIR) return null;
        Texture ic = icons.get(t);
        if (ic != null) return ic;
        // Face pixmaps: the 16x16 bake for procedural blocks, the decoded
        // pack for texture-pack blocks.
        Pixmap side, top;
        if (t.isCustom()) {
            // Makes sure the face pixmaps exist; refreshCustom always stores three non-null faces.
            if (!customFaces.containsKey(t)) refreshCustom(t);
            Pixmap[] f = customFaces.get(t);
            side = f[0]; top = f[1];
        } else {
            side = small.get(t);
            top = side;
            // Only reached when no 16x16 copy exists for the type; the block texture is returned
            // without being cached as an icon.
            if (side == null) return get(t); // no baked faces: fall back to the block texture
        }
        Pixmap out;
        switch (t.shape) {
            // Sprite shapes are drawn flat and scaled from 16 to 40 px, with a 4 px margin inside
            // the 48x48 icon.
            case FLOWER, TORCH, DUST, LEVER, BUTTON -> {
                // Sprites are mostly transparent: blit them 2D.
                out = new Pixmap(48, 48, Pixmap.Format.RGBA8888);
                out.setFilter(Pixmap.Filter.NearestNeighbour);
                out.drawPixmap(side, 0, 0, 16, 16, 4, 4, 40, 40);
            }
            // Built-in blocks use one pixmap for both top and sides, so only the shading tells the
            // cube's faces apart.
            default -> out = iso(side, top, 48);
        }
        ic = new Texture(out);
        ic.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        out.dispose();
        // Icons are cached until refreshCustom or dispose removes them.
        icons.put(t, ic);
        return ic;
    }

    /**
     * Render three cube faces into one isometric cube: the top texture on
     * the upper diamond, the side texture on the two lower ones. Inverse-maps
     * each output pixel into the face textures, shading top/left/right at
     * 100%/82%/64% so box edges read without a light source.
     */
    public static Pixmap iso(Pixmap side, Pixmap top, int size) {
        // The cube is projected with 30° axes (cos 0.866, sin 0.5) and each face is a
        // parallelogram given by an origin and two edge vectors; each output pixel is solved back
        // to face coordinates u and v in 0..1.
        Pixmap out = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        // For size 48, s is about 22.86 and ux, uy about 19.79 and 11.43; the top diamond starts
        // at (24, about 1.53).
        float s = size / 2.1f;               // slightly under half: margins
        float cx = size / 2f, cy = size * 0.27f;
        float ux = s * 0.866f, uy = s * 0.5f;

        // Faces are drawn in the order top, left, right; with blending off, a later face
        // overwrites any pixel an earlier one drew.
        float[][] faces = {                  // originX, originY, aX, aY, bX, bY, shade
            { cx, cy - uy, ux, uy, -ux, uy, 0.00f },  // top
            { cx - ux, cy, ux, uy, 0, s, 0.18f },     // left side
            { cx, cy + uy, ux, -uy, 0, s, 0.36f },    // right side
        };
        for (int f = 0; f < 3; f++) {
            float ox = faces[f][0], oy = faces[f][1];
            float ax = faces[f][2], ay = faces[f][3];
            float bx = faces[f][4], by = faces[f][5];
            float shade = faces[f][6];
            // Determinant of the 2x2 matrix with columns a and b; it is non-zero for all three
            // faces, so the division below is defined.
            float det = ax * by - ay * bx;
            Pixmap src = (f == 0) ? top : side;
            for (int py = 0; py < size; py++) {
                for (int px = 0; px < size; px++) {
                    float dx = px + 0.5f - ox, dy = py + 0.5f - oy;
                    // Cramer's rule solves pixelCentre - origin = u·a + v·b for u and v.
                    float u = (dx * by - dy * bx) / det;
                    float v = (ax * dy - ay * dx) / det;
                    // Pixels outside the parallelogram are skipped, which leaves the area around
                    // the cube unwritten.
                    if (u < 0 || u >= 1 || v < 0 || v >= 1) continue;
                    int c = src.getPixel((int) (u * src.getWidth()),
                                         (int) (v * src.getHeight()));
                    int a = c & 0xff;
                    // Nearly transparent texels (alpha below 16) are skipped; the rest are drawn
                    // with alpha raised to at least 150 so faces read as solid.
                    if (a < 16) continue;
                    int r = (c >>> 24) & 0xff, g = (c >>> 16) & 0xff, b = (c >>> 8) & 0xff;
                    float k = 1f - shade;
                    // Colour channels are scaled by 1 - shade, which gives 100%, 82% and 64%
                    // brightness for the top, left and right faces.
                    out.drawPixel(px, py, (((int) (r * k)) << 24) | (((int) (g * k)) << 16)
                            | (((int) (b * k)) << 8) | Math.max(a, 150));
                }
            }
        }
        return out;
    }

    /**
     * Returns a new Color on every call, including the copied WHITE default, so callers may change
     * it without affecting shared constants.
     */
    public static Color tint(BlockType t) {
        return switch (t) {
            case GRASS -> rgbColor(0x66bb66);
            case DIRT -> rgbColor(0x8b4513);
            case STONE, STONE_BRICKS, STONE_SLAB, STONE_HALF_SLAB -> rgbColor(0x888888);
            case WOOD -> rgbColor(0x8b6f47);
            case SAND, SAND_BRICKS -> rgbColor(0xf4a460);
            case BRICKS, BRICK_SLAB, BRICK_HALF_SLAB -> rgbColor(0xb87333);
            case SNOW -> rgbColor(0xffffff);
            case LEAVES -> rgbColor(0x3a6e3a);
            case HEDGE -> rgbColor(0x2d5016);
            // set() replaces the RGB from rgbColor with its own values and an alpha of 0.7, the
            // only tint that is not opaque.
            case WATER -> rgbColor(0x1e90ff).set(0.12f, 0.56f, 1.0f, 0.7f);
            case GLOWROCK -> rgbColor(0x66ccff);
            case LAMP -> rgbColor(0xffffcc);
            case BRIGHT_LIGHT -> rgbColor(0xffffff);
            case TORCH -> rgbColor(0xff9900);
            case TORCH_BLOCK -> rgbColor(0xff9900);
            case REDSTONE_TORCH -> rgbColor(0xff3300);
            // Any type without a case gets white.
            default -> Color.WHITE.cpy();
        };
    }

    /**
     * Takes a 0xRRGGBB value with no alpha byte and always returns an opaque colour.
     */
    private static Color rgbColor(int rgb) {
        return new Color(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1f);
    }

    @Override
    public void dispose() {
        // Releases every texture, icon and pixmap this object owns; clearing each map afterwards
        // means a second call disposes nothing twice.
        for (Texture t : textures.values()) t.dispose();
        textures.clear();
        for (Texture t : icons.values()) t.dispose();
        icons.clear();
        for (Pixmap p : small.values()) p.dispose();
        small.clear();
        for (Pixmap[] fa : customFaces.values()) for (Pixmap p : fa) p.dispose();
        customFaces.clear();
    }
}
