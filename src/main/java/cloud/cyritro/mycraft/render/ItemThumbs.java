/*
 * Turns a shop or inventory item's JSON into a small nearest-filtered texture. Block items become
 * an isometric cube made from their side and top images, and skin items become a 16×32 front view.
 * Results are cached by the item's id, including null for failures, and all of them stay owned by
 * this object until dispose.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.net.MarketTextures;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * GPU thumbnails for inventory/shop slots (block iso tile or skin front view).
 * Textures are cached by item id until {@link #dispose()}.
 */
public final class ItemThumbs implements Disposable {
    private final Map<Integer, Texture> cache = new HashMap<>();

    /** May return null for invalid items or decode failure. */
    public Texture get(JsonObject item) {
        if (item == null || !item.has("id")) return null;
        int id = item.get("id").getAsInt();
        // containsKey is used rather than a null check, so an id that failed once returns its
        // cached null without decoding again.
        if (cache.containsKey(id)) return cache.get(id);
        Texture t = null;
        try {
            JsonObject data = item.has("data") && item.get("data").isJsonObject()
                    ? item.getAsJsonObject("data") : null;
            String kind = MarketTextures.str(item, "kind");
            if (data != null && "block".equals(kind)) {
                // Both faces arrive as data URLs inside the item's data object; a missing side
                // means no thumbnail, while a missing top reuses the side.
                Pixmap side = BlockTextures.decode(MarketTextures.decodeDataUrl(MarketTextures.str(data, "side")));
                Pixmap top = BlockTextures.decode(MarketTextures.decodeDataUrl(MarketTextures.str(data, "top")));
                if (side != null) {
                    Pixmap out = BlockTextures.iso(side, top != null ? top : side, 64);
                    t = tex(out);
                    side.dispose();
                    if (top != null) top.dispose();
                } else if (top != null) {
                    top.dispose();
                }
            } else if (data != null && "skin".equals(kind)) {
                byte[] png = MarketTextures.decodeDataUrl(MarketTextures.str(data, "skin"));
                if (png != null) {
                    Pixmap skin = new Pixmap(png, 0, png.length);
                    t = tex(skinFront(skin));
                    skin.dispose();
                }
            }
        } catch (Exception e) {
            // leave null
        }
        cache.put(id, t);
        return t;
    }

    /** Front face (head + body + arms + legs) from a 64×64 (or legacy 64×32) skin. */
    public static Pixmap skinFront(Pixmap skin) {
        // Only a height of exactly 32 is read with the old layout; every other size uses the 64×64
        // offsets.
        boolean legacy = skin.getHeight() == 32;
        Pixmap out = new Pixmap(16, 32, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.SourceOver);
        // Each call copies a rectangle at the same size: head at the top, body below it, arms at x
        // 0 and 12, legs at x 4 and 8.
        out.drawPixmap(skin, 8, 8, 8, 8, 4, 0, 8, 8);
        out.drawPixmap(skin, 20, 20, 8, 12, 4, 8, 8, 12);
        out.drawPixmap(skin, 44, 20, 4, 12, 0, 8, 4, 12);
        // The old layout has no separate left arm or leg, so the right-side region is drawn a
        // second time.
        if (legacy) out.drawPixmap(skin, 44, 20, 4, 12, 12, 8, 4, 12);
        else out.drawPixmap(skin, 36, 52, 4, 12, 12, 8, 4, 12);
        out.drawPixmap(skin, 4, 20, 4, 12, 4, 20, 4, 12);
        if (legacy) out.drawPixmap(skin, 4, 20, 4, 12, 8, 20, 4, 12);
        else out.drawPixmap(skin, 20, 52, 4, 12, 8, 20, 4, 12);
        // Draws the hat layer over the head with source-over blending, so its transparent pixels
        // keep the face underneath.
        if (!legacy) out.drawPixmap(skin, 40, 8, 8, 8, 4, 0, 8, 8);
        return out;
    }

    private static Texture tex(Pixmap p) {
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The pixmap is disposed once uploaded, so callers must not use the one they passed in
        // afterwards.
        p.dispose();
        return t;
    }

    @Override public void dispose() {
        for (Texture t : cache.values()) if (t != null) t.dispose();
        cache.clear();
    }
}
