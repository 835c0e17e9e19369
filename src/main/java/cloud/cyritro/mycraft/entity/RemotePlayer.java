/*
 * Draws other players, and NPC bodies, as six-box figures that start as translucent placeholders
 * and are rebuilt with skin UVs once applySkin gets a texture. Pool holds them by id and consumes
 * server snapshots. It creates a player on first sighting, flags it in needSkin and fires onJoin.
 * It snaps every position, reports changed chat once, and disposes players missing from the
 * snapshot. Each frame Pool.update writes every transform, and then render and renderNametags draw
 * only players within the horizontal distance limit. Any model change replaces both model and
 * instance and then disposes the old model, so the instance never points at freed meshes.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.net.WebCoords;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Renders another realm player as a box figure, optionally textured with a skin. Model building
 * (constructor, applySkin) must happen on the render thread. */
public final class RemotePlayer {

    public final int id;
    public final String username;
    public final Vector3 position = new Vector3();
    /**
     * setTarget and update both copy target into position, so the two are always equal when drawn.
     */
    public final Vector3 target = new Vector3();
    public float yawDeg;
    public boolean online;
    /** Textured head/body/arm/leg model once its skin arrives; else the light-blue placeholder box. */
    private Model model;
    /**
     * Rebuilt whenever model is replaced; an instance must not outlive the model it was made from.
     */
    private ModelInstance instance;
    /** Skin item currently applied (0 = placeholder). */
    public int skinItem;

    public RemotePlayer(int id, String username) {
        this.id = id;
        this.username = username;
        ModelBuilder b = new ModelBuilder();
        b.begin();
        // Translucent light blue at alpha 0.7, shared by all six placeholder boxes.
        Material mat = new Material(
                ColorAttribute.createDiffuse(0.529f, 0.808f, 0.922f, 0.7f),
                new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.7f));
        // No texture coordinates, since the placeholder material has no texture.
        long attrs = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal;
        // Box centres put the figure from -0.8 (leg bottoms at -0.5 - 0.3) to 0.9 (head top at 0.7
        // + 0.2) around the origin.
        addBox(b, mat, attrs, 0, 0.7f, 0, 0.4f, 0.4f, 0.4f);   // head
        addBox(b, mat, attrs, 0, 0.2f, 0, 0.4f, 0.6f, 0.2f);   // body
        addBox(b, mat, attrs, -0.3f, 0.2f, 0, 0.2f, 0.6f, 0.2f); // l.arm
        addBox(b, mat, attrs, 0.3f, 0.2f, 0, 0.2f, 0.6f, 0.2f);  // r.arm
        addBox(b, mat, attrs, -0.1f, -0.5f, 0, 0.2f, 0.6f, 0.2f); // l.leg
        addBox(b, mat, attrs, 0.1f, -0.5f, 0, 0.2f, 0.6f, 0.2f);  // r.leg
        model = b.end();
        instance = new ModelInstance(model);
    }

    /** Build head/body/arms/legs textured from a skin (64-high layout, or the legacy 32-high one).
     * Null reverts to the placeholder boxes. Render-thread only. */
    public void applySkin(Texture skin, int itemId) {
        if (skin == null) {
            // Already a placeholder, so nothing is rebuilt.
            if (skinItem == 0) return;
            // Rebuild the placeholder and dispose the skinned model.
            skinItem = 0;
            Model old = model;
            ModelBuilder b = new ModelBuilder();
            b.begin();
            Material mat = new Material(
                    ColorAttribute.createDiffuse(0.529f, 0.808f, 0.922f, 0.7f),
                    new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.7f));
            long attrs = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal;
            addBox(b, mat, attrs, 0, 0.7f, 0, 0.4f, 0.4f, 0.4f);
            addBox(b, mat, attrs, 0, 0.2f, 0, 0.4f, 0.6f, 0.2f);
            addBox(b, mat, attrs, -0.3f, 0.2f, 0, 0.2f, 0.6f, 0.2f);
            addBox(b, mat, attrs, 0.3f, 0.2f, 0, 0.2f, 0.6f, 0.2f);
            addBox(b, mat, attrs, -0.1f, -0.5f, 0, 0.2f, 0.6f, 0.2f);
            addBox(b, mat, attrs, 0.1f, -0.5f, 0, 0.2f, 0.6f, 0.2f);
            model = b.end();
            instance = new ModelInstance(model);
            // Disposed only after the new instance is in place.
            old.dispose();
            return;
        }
        // A 32-high skin has no separate left-limb regions, so the left arm and leg reuse the
        // right ones at (40,16) and (0,16).
        boolean legacy = skin.getHeight() == 32;
        // Kept as floats so texel-to-UV division is fractional.
        float tw = skin.getWidth(), th = skin.getHeight();
        Material mat = new Material(
                TextureAttribute.createDiffuse(skin),
                new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f),
                FloatAttribute.createAlphaTest(0.1f));
        long attrs = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;
        ModelBuilder b = new ModelBuilder();
        b.begin();
        // Head: atlas origin (0,0), 8x8x8 texels mapped onto a 0.4 cube.
        skinBox(b, mat, attrs, 0, 0.7f, 0.4f, 0.4f, 0.4f, 0, 0, 8, 8, 8, tw, th);     // head
        // Body: origin (16,16), 8 wide, 12 high, 4 deep.
        skinBox(b, mat, attrs, 0, 0.2f, 0.4f, 0.6f, 0.2f, 16, 16, 8, 12, 4, tw, th);  // body
        skinBox(b, mat, attrs, -0.3f, 0.2f, 0.2f, 0.6f, 0.2f,
                legacy ? 40 : 32, legacy ? 16 : 48, 4, 12, 4, tw, th);                  // larm
        skinBox(b, mat, attrs, 0.3f, 0.2f, 0.2f, 0.6f, 0.2f, 40, 16, 4, 12, 4, tw, th); // rarm
        skinBox(b, mat, attrs, -0.1f, -0.5f, 0.2f, 0.6f, 0.2f,
                legacy ? 0 : 16, legacy ? 16 : 48, 4, 12, 4, tw, th);                   // lleg
        skinBox(b, mat, attrs, 0.1f, -0.5f, 0.2f, 0.6f, 0.2f, 0, 16, 4, 12, 4, tw, th); // rleg
        Model old = model;
        model = b.end();
        instance = new ModelInstance(model);
        skinItem = itemId;
        // The texture passed in is not disposed here or in dispose; the caller keeps owning it.
        old.dispose();
    }

    /** Box with UVs sampled from the (w,h,d) cuboid at skin-atlas origin (u,v), exact texel scale. */
    private static void skinBox(ModelBuilder b, Material mat, long attrs, float ox, float oy,
                                float bw, float bh, float bd, int u, int v, int w, int h, int d,
                                float tw, float th) {
        Node node = b.node();
        // Boxes are centred at z = 0, so only x and y are offset.
        node.translation.set(ox, oy, 0);
        MeshPartBuilder p = b.part("s", GL20.GL_TRIANGLES, attrs, mat);
        // Half extents; each face spans from -x to x and so on.
        float x = bw / 2f, y = bh / 2f, z = bd / 2f;
        // Texel rects: +x side (u,v+d; d h), -x side (u+d+w,v+d; d h), top (u+d,v; w d), bottom (u+d+w,v; w d),
        // +z (u+2d+w,v+d; w h), -z (u+d,v+d; w h).
        face(p, u,           v + d,       d, h, tw, th, x, -y, z,  x, -y, -z,  x,  y, -z,  x,  y,  z, 1, 0, 0);
        face(p, u + d + w,   v + d,       d, h, tw, th, -x, -y, -z, -x, -y,  z, -x,  y,  z, -x,  y, -z, -1, 0, 0);
        face(p, u + d,       v,           w, d, tw, th, x,  y, -z, -x,  y, -z, -x,  y,  z,  x,  y,  z, 0, 1, 0);
        face(p, u + d + w,   v,           w, d, tw, th, x, -y,  z, -x, -y,  z, -x, -y, -z,  x, -y, -z, 0, -1, 0);
        face(p, u + d * 2 + w, v + d,     w, h, tw, th, -x, -y,  z,  x, -y,  z,  x,  y,  z, -x,  y,  z, 0, 0, 1);
        face(p, u + d,       v + d,       w, h, tw, th, x, -y, -z, -x, -y, -z, -x,  y, -z,  x,  y, -z, 0, 0, -1);
    }

    /** Quad whose UVs cover the texel rect (px,py,pw,ph) of a tw×th texture. */
    private static void face(MeshPartBuilder p, int px, int py, int pw, int ph, float tw, float th,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz) {
        // Texel edges become 0..1 UVs; for px = 8 and pw = 8 on a 64-wide skin, u runs from 0.125
        // to 0.25.
        p.setUVRange(px / tw, py / th, (px + pw) / tw, (py + ph) / th);
        p.rect(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, nx, ny, nz);
    }

    private static void addBox(ModelBuilder b, Material mat, long attrs, float ox, float oy, float oz,
                               float w, float h, float d) {
        Node node = b.node();
        node.translation.set(ox, oy, oz);
        // Placeholder boxes get no UVs; unlike skinBox, they take an explicit z offset.
        b.part("p", GL20.GL_TRIANGLES, attrs, mat).box(w, h, d);
    }

    /**
     * Every sample is shown at once, so motion between snapshots looks stepped.
     */
    public void setTarget(float x, float y, float z, boolean online, float yawDeg) {
        this.target.set(x, y, z);
        // No smoothing: snap to the latest sample.
        this.position.set(this.target);
        this.online = online;
        this.yawDeg = yawDeg;
    }

    public void update(float dt) {
        position.set(target);
        // Reset, then translate, then rotate about Y in degrees, so the figure turns in place
        // around its own origin.
        instance.transform.idt();
        instance.transform.setTranslation(position);
        instance.transform.rotate(Vector3.Y, yawDeg);
    }

    public void render(ModelBatch batch, Environment env, PerspectiveCamera cam, float maxDistBlocks) {
        // The distance check uses only x and z, so height differences never hide a player.
        if (!PlayerVisibility.withinHorizontalDistance(cam, position, maxDistBlocks)) return;
        batch.render(instance, env);
    }

    public void dispose() {
        // Only the model is released; skin textures belong to whoever passed them to applySkin.
        model.dispose();
    }

    /** Pool of remote players, updated from server player snapshots. */
    public static final class Pool implements Disposable {
        public final Map<Integer, RemotePlayer> players = new HashMap<>();
        /**
         * Last reported message per id, so a message repeated in later snapshots fires no second
         * chat event.
         */
        private final Map<Integer, String> lastMessages = new HashMap<>();
        /** ids of players first seen in a snapshot, for the consumer to fetch skins for. */
        public final Set<Integer> needSkin = new HashSet<>();

        /** Callbacks fired on remote player join/leave/chat events. */
        public Events events;

        public interface Events {
            void onJoin(String username);
            void onLeave(String username);
            /** A remote player's new chat message. */
            void onChat(String username, String message);
            /** Like onChat but keyed by player id. */
            void onSpeech(int id, String message);
        }

        /** @param serverPlayers JSON array of {id, username, x, y, z, yaw, is_online, last_message}
         * @param selfId skip the local player in the broadcast */
        public void update(JsonArray serverPlayers, int selfId) {
            // Ids present in this snapshot; all others are removed afterwards.
            Set<Integer> seen = new HashSet<>();
            for (JsonElement el : serverPlayers) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                int id = p.get("id").getAsInt();
                // The local player is never added, and because it is never seen, any earlier entry
                // for it would be removed.
                if (id == selfId) continue;
                seen.add(id);
                String name = p.has("username") && !p.get("username").isJsonNull()
                        ? p.get("username").getAsString() : "Player";
                // Checked before computeIfAbsent, which would otherwise make every id look known.
                boolean isNew = !players.containsKey(id);
                // The name is fixed when the player is created; later username changes only affect
                // event text, not the nameplate.
                RemotePlayer rp = players.computeIfAbsent(id, k -> new RemotePlayer(k, name));
                float x = WebCoords.in(p.get("x").getAsFloat());
                float y = WebCoords.in(p.get("y").getAsFloat());
                float z = WebCoords.in(p.get("z").getAsFloat());
                // Online unless is_online is present and is neither "1" nor "true"; for example
                // "0" or false mean offline, and a missing field means online.
                boolean online = !p.has("is_online") || p.get("is_online").isJsonNull()
                        || "1".equals(p.get("is_online").getAsString())
                        || "true".equalsIgnoreCase(p.get("is_online").getAsString());
                // Server yaw arrives in radians; convert to deg for ModelInstance.rotate.
                float yawDeg = p.has("yaw") && !p.get("yaw").isJsonNull()
                        ? p.get("yaw").getAsFloat() * MathUtils.radiansToDegrees : 0f;
                rp.setTarget(x, y, z, online, yawDeg);
                if (isNew) needSkin.add(id); // only request the skin once, on first sighting
                // Join fires once per id until that id leaves and returns.
                if (isNew && events != null) events.onJoin(name);
                // Report their last chat message if it changed since the last snapshot
                if (p.has("last_message") && !p.get("last_message").isJsonNull()) {
                    String lm = p.get("last_message").getAsString();
                    // Empty messages are ignored, and a message equal to the last one seen fires
                    // nothing.
                    if (lm != null && !lm.isEmpty() && !lm.equals(lastMessages.get(id))) {
                        lastMessages.put(id, lm);
                        if (events != null) {
                            events.onChat(name, lm);
                            events.onSpeech(id, lm);
                        }
                    }
                }
            }
            // Remove players missing from this snapshot.
            Iterator<Map.Entry<Integer, RemotePlayer>> it = players.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, RemotePlayer> e = it.next();
                if (!seen.contains(e.getKey())) {
                    // Leave fires before the model is disposed and the entry removed; removal goes
                    // through the iterator, so the map is changed safely during the loop.
                    if (events != null) events.onLeave(e.getValue().username);
                    lastMessages.remove(e.getKey());
                    e.getValue().dispose();
                    it.remove();
                }
            }
        }

        public void update(float dt) {
            // Writes each transform from the current position and yaw; call it before render.
            for (RemotePlayer rp : players.values()) rp.update(dt);
        }

        public void render(ModelBatch batch, Environment env, PerspectiveCamera cam, float maxDistBlocks) {
            for (RemotePlayer rp : players.values()) rp.render(batch, env, cam, maxDistBlocks);
        }

        /** Project nameplates over the 2D pass, gated by the same horizontal-distance rule. */
        public void renderNametags(SpriteBatch sb, BitmapFont font,
                                   PerspectiveCamera cam, float maxDistBlocks) {
            for (RemotePlayer rp : players.values()) {
                if (!PlayerVisibility.withinHorizontalDistance(cam, rp.position, maxDistBlocks)) continue;
                // The nametag is anchored 1.6 above position, 0.7 above the head top.
                Vector3 worldPos = new Vector3(rp.position.x, rp.position.y + 1.6f, rp.position.z);
                // The frustum test skips off-screen players, and the depth check keeps only
                // projections between the near and far planes.
                if (!cam.frustum.pointInFrustum(worldPos)) continue;
                Vector3 sp = cam.project(worldPos.cpy());
                if (!(sp.z >= 0 && sp.z <= 1)) continue;
                font.setColor(Color.WHITE);
                // The name starts 30 pixels left of the projected point; its width is not
                // measured.
                font.draw(sb, rp.username, sp.x - 30, sp.y);
            }
        }

        @Override
        public void dispose() {
            // No leave events fire here, and needSkin is left unchanged.
            for (RemotePlayer rp : players.values()) rp.dispose();
            players.clear();
            lastMessages.clear();
        }
    }
}
