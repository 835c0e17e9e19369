/*
 * Keeps server-defined NPCs as RemotePlayer bodies in a private pool, so the usual pool update and
 * render path draws them. load rebuilds the whole set only when the JSON list's text changes, and
 * it fetches skin textures in the background and caches them by item id. update must run each
 * frame: it moves wanderers, turns NPCs toward the camera and records the nearest one in range,
 * which nearName and talk then read. clear drops the bodies but keeps cached textures; only
 * dispose releases those.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.net.MarketTextures;
import cloud.cyritro.mycraft.net.WebCoords;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Server NPCs with a light {@code behavior} string. Rendered as RemotePlayer instances (distinct
 * negative ids) in their own pool; their dialog lines are handed out one at a time via {@link #talk()}. */
public final class RealmNpcs implements Disposable {

    /** One local NPC: server state + its rendered body + the next dialog index to speak. */
    private static final class Npc {
        RemotePlayer rp;
        JsonObject data;      // server npc object (id, name, behavior, dialog[], skin_item_id…)
        /**
         * Dialog cursor: talk reads index line modulo the dialog length and then increments it, so
         * it resets only when load rebuilds the NPC.
         */
        int line;
        /**
         * homeX and homeZ are the wander centre in converted coordinates; y already includes the
         * 0.9 offset and is never changed by update.
         */
        float homeX, homeZ, y;
    }

    public final RemotePlayer.Pool pool = new RemotePlayer.Pool();
    private final List<Npc> npcs = new ArrayList<>();
    private final Map<Integer, Texture> skins = new HashMap<>();
    /**
     * Text of the last list loaded; because it starts empty, a first load(null) matches and does
     * nothing.
     */
    private String signature = "";
    private Npc near;                 // nearest NPC within talk range

    /** (Re)spawn the NPC set when the server list changes; a null list clears it. */
    public void load(JsonArray list) {
        String sig = list == null ? "" : list.toString();
        // Any change in the list's text, even reordering, causes a full respawn; an unchanged list
        // keeps bodies, dialog cursors and skins as they are.
        if (sig.equals(signature)) return;
        signature = sig;
        clear();
        if (list == null) return;
        int i = 0;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject n = e.getAsJsonObject();
            Npc r = new Npc();
            r.data = n;
            String nm = n.has("name") && !n.get("name").isJsonNull() ? n.get("name").getAsString() : "NPC";
            // Ids run -1000, -1001, ... and count only object entries, so skipped elements leave
            // no gaps.
            r.rp = new RemotePlayer(-1000 - i, "[NPC] " + nm);
            r.homeX = WebCoords.in(num(n, "x"));
            r.homeZ = WebCoords.in(num(n, "z"));
            r.y = WebCoords.in(num(n, "y") + 0.9f);
            // Server yaw is in radians; the body expects degrees.
            r.rp.setTarget(r.homeX, r.y, r.homeZ, true, (float) Math.toDegrees(num(n, "yaw")));
            pool.players.put(r.rp.id, r.rp);
            int skin = n.has("skin_item_id") && !n.get("skin_item_id").isJsonNull() ? n.get("skin_item_id").getAsInt() : 0;
            if (skin > 0) loadSkin(r.rp, skin);
            npcs.add(r);
            i++;
        }
    }

    /**
     * A missing, null or non-numeric field yields 0 instead of an exception.
     */
    private static float num(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : 0f; } catch (Exception e) { return 0f; }
    }

    private void loadSkin(final RemotePlayer rp, final int item) {
        Texture have = skins.get(item);
        // A cached texture is applied at once and no fetch is made.
        if (have != null) { rp.applySkin(have, item); return; }
        // The fetch completes off the render thread, so the Pixmap/Texture work is posted back to it.
        MarketTextures.get(item).thenAccept(tex -> {
            JsonObject data = tex != null && tex.has("data") && tex.get("data").isJsonObject()
                ? tex.getAsJsonObject("data") : null;
            final byte[] png = MarketTextures.decodeDataUrl(MarketTextures.str(data, "skin"));
            // Without data or a decodable skin the NPC keeps its placeholder boxes.
            if (png == null) return;
            Gdx.app.postRunnable(() -> {
                try {
                    // Two NPCs with the same item can both miss the cache and both fetch;
                    // rechecking here means only the first result builds a texture.
                    Texture t = skins.get(item);
                    if (t == null) {
                        Pixmap pm = new Pixmap(png, 0, png.length);
                        t = new Texture(pm);
                        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        pm.dispose();
                        skins.put(item, t);
                    }
                    // The body may have been removed by a reload or clear before this runs; the
                    // texture stays cached, but a disposed body is not touched.
                    if (pool.players.containsValue(rp)) rp.applySkin(t, item);
                } catch (Exception ignored) {}
            });
        });
    }

    /** Per frame: animate behaviors, turn NPCs toward the player and track the nearest one in range. */
    public void update(long tMillis, Vector3 playerCam) {
        double t = tMillis / 1000.0;
        // Talk range is strictly under 4.5 units of 3D distance.
        near = null; double bestD = 4.5;
        for (int i = 0; i < npcs.size(); i++) {
            Npc r = npcs.get(i);
            String b = r.data.has("behavior") && !r.data.get("behavior").isJsonNull() ? r.data.get("behavior").getAsString() : "idle";
            float x = r.rp.target.x, z = r.rp.target.z, yaw = r.rp.yawDeg;
            if ("wander".equals(b)) {
                // Each wanderer traces a loop up to 3 units from home on each axis; i*1.7 and
                // i*2.3 shift the phase so NPCs do not move in step.
                x = r.homeX + (float) (Math.sin(t * 0.21 + i * 1.7) * 3.0);
                z = (float) (Math.cos(t * 0.17 + i * 2.3) * 3.0) + r.homeZ;
                yaw = (float) Math.toDegrees(Math.atan2(-Math.cos(t * 0.21 + i * 1.7) * 0.63, Math.sin(t * 0.17 + i * 2.3) * 0.51));
            }
            // dy is measured from 0.7 above the body's y, the height of the head box.
            double dx = playerCam.x - x, dz = playerCam.z - z, dy = playerCam.y - r.y - 0.7;
            double d = Math.sqrt(dx * dx + dz * dz + dy * dy);
            // look, guard and merchant always face the player; idle faces only within 8 units, so
            // at d = 10 it keeps its last yaw; wander keeps its walking heading.
            if ("look".equals(b) || "guard".equals(b) || "merchant".equals(b) || ("idle".equals(b) && d < 8)) {
                yaw = (float) Math.toDegrees(Math.atan2(-dx, -dz));
            }
            if (d < bestD) { bestD = d; near = r; }
            r.rp.setTarget(x, r.y, z, true, yaw);
        }
        // setTarget already snapped positions; this writes the model transforms.
        pool.update(0);
    }

    /** Name of the nearest NPC in talk range, or null. */
    public String nearName() {
        return near == null ? null
            : (near.data.has("name") && !near.data.get("name").isJsonNull() ? near.data.get("name").getAsString() : "NPC");
    }

    /** Next line from the nearest NPC as {npc_id, line, anchor_remote_id}, or null if none in range. */
    public Object[] talk() {
        if (near == null) return null;
        JsonArray lines = near.data.has("dialog") && near.data.get("dialog").isJsonArray()
            ? near.data.getAsJsonArray("dialog") : new JsonArray();
        String line = lines.size() > 0 ? lines.get((near.line++) % lines.size()).getAsString() : null;
        // A missing id is reported as 0.
        int id = near.data.has("id") && !near.data.get("id").isJsonNull() ? near.data.get("id").getAsInt() : 0;
        return new Object[]{ id, line, near.rp.id };
    }

    public void clear() {
        // Only bodies are disposed; skin textures stay cached for the next load.
        for (Npc n : npcs) n.rp.dispose();
        npcs.clear();
        pool.players.clear();
        near = null;
    }

    @Override
    public void dispose() {
        clear();
        // Bodies go first, so no model still uses these textures while they are released.
        for (Texture t : skins.values()) t.dispose();
        skins.clear();
    }
}
