/*
 * Groups the ids of players waiting for a skin into one skins_for_players request, then, back on
 * the render thread, records the local cosmetic and updates each listed RemotePlayer. Textures are
 * cached per item id and shared by every player wearing that item, so each piece of art is decoded
 * and uploaded once. The busy flag allows one request in flight at a time, and both timers advance
 * only through update(dt).
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.MarketTextures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches players' skins from the API and applies custom textures to
 * RemotePlayers. Throttled: up to once per 0.15 s for newly-seen avatars,
 * and a full refresh every 60 s, so market-bought cosmetics appear on other
 * players within ~a minute.
 */
public final class Skins implements Disposable {
    private final ApiClient api;
    private final RemotePlayer.Pool pool;
    /**
     * Keyed by market item id, not player id; the textures are owned here and freed in dispose.
     */
    private final Map<Integer, Texture> textures = new HashMap<>();
    /**
     * Seconds since the last batch went out and since the last full refresh; both keep counting
     * while a request is busy.
     */
    private float sinceNew, sinceAll;
    private boolean busy;
    /** The local account's own equipped cosmetic (item id, 0 = default). */
    public int mine;

    public Skins(ApiClient api, RemotePlayer.Pool pool) {
        this.api = api; this.pool = pool;
    }

    public void update(float dt) {
        sinceNew += dt; sinceAll += dt;
        if (busy) return;
        if (sinceAll > 60) {
            sinceAll = 0;
            // Re-queues every known player, so cosmetics changed elsewhere show up on the next
            // full pass.
            pool.needSkin.addAll(pool.players.keySet());
        }
        // The 0.15 s gate sends at most one batch per 0.15 s, and everyone waiting at that moment
        // goes out together.
        if (pool.needSkin.isEmpty() || sinceNew < 0.15f) return;
        sinceNew = 0;
        List<Integer> ids = new ArrayList<>(pool.needSkin);
        // Ids leave the queue before the response arrives, so after a null response they are next
        // requested on the 60 s refresh unless queued again elsewhere.
        pool.needSkin.clear();
        StringBuilder csv = new StringBuilder();
        // Builds the comma list, for example ids 3 and 7 give 3,7.
        for (int id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
        Map<String, String> q = new HashMap<>();
        q.put("player_ids", csv.toString());
        busy = true;
        // postRunnable moves the handling onto the render thread, where busy, mine, the cache and
        // the RemotePlayers are changed.
        api.cb("skins_for_players", q).whenComplete((resp, err) -> Gdx.app.postRunnable(() -> {
            busy = false;
            if (resp == null) return;
            if (resp.has("mine"))
                mine = resp.get("mine").isJsonNull() ? 0 : resp.get("mine").getAsInt();
            JsonObject skins = resp.has("skins") && resp.get("skins").isJsonObject()
                    ? resp.getAsJsonObject("skins") : new JsonObject();
            for (int id : ids) {
                JsonElement e = skins.get(Integer.toString(id));
                // A missing or non-primitive entry counts as item 0, the default skin.
                int item = (e != null && e.isJsonPrimitive()) ? e.getAsInt() : 0;
                RemotePlayer rp = pool.players.get(id);
                // Skips players who have left or already wear this item, so nothing is reloaded.
                if (rp == null || rp.skinItem == item) continue;
                if (item == 0) rp.applySkin(null, 0);
                else apply(id, item);
            }
        }));
    }

    private void apply(int pid, int item) {
        Texture cached = textures.get(item);
        if (cached != null) {
            RemotePlayer rp = pool.players.get(pid);
            if (rp != null) rp.applySkin(cached, item);
            return;
        }
        // The fetch and the data-URL decoding run off the render thread; only texture creation is
        // posted back.
        MarketTextures.get(item).thenAccept(tex -> {
            JsonObject data = tex != null && tex.has("data") && tex.get("data").isJsonObject()
                    ? tex.getAsJsonObject("data") : null;
            byte[] png = MarketTextures.decodeDataUrl(MarketTextures.str(data, "skin"));
            if (png == null) return;
            Gdx.app.postRunnable(() -> {
                try {
                    // Checked again because two fetches of the same item can both finish; the
                    // later one reuses the cached texture instead of making a second.
                    Texture t = textures.get(item);
                    if (t == null) {
                        Pixmap pm = new Pixmap(png, 0, png.length);
                        t = new Texture(pm);
                        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        // The pixels are already uploaded into the Texture, so the Pixmap can be
                        // freed at once.
                        pm.dispose();
                        textures.put(item, t);
                    }
                    RemotePlayer rp = pool.players.get(pid);
                    if (rp != null) rp.applySkin(t, item);
                } catch (Exception ignored) { /* bad skin art — keep the default */ }
            });
        });
    }

    @Override public void dispose() {
        for (Texture t : textures.values()) t.dispose();
        textures.clear();
    }
}
