/*
 * Keeps at most one timed text bubble per player id and draws each one above the matching remote
 * player. show replaces a player's text and restarts its timer. update subtracts elapsed seconds
 * and drops expired bubbles. render skips players that are missing, too far horizontally, or off
 * screen, and draws the text centered on a point 2.1 units above the player's position. A bubble
 * whose id has no entry in the pool is kept, but not drawn, until it expires.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.entity.PlayerVisibility;
import cloud.cyritro.mycraft.entity.RemotePlayer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Floating speech bubble over remote player's head. Expires after 5 seconds, fading during the last second. */
public final class SpeechBubble {
    /**
     * Lifetime in seconds. Because render uses alpha = min(1, timeLeft), the text fades out over
     * the final second.
     */
    private static final float TTL = 5f;

    private static final class Bubble {
        String text;
        float timeLeft;
    }

    private final Map<Integer, Bubble> bubbles = new HashMap<>();
    private final GlyphLayout layout = new GlyphLayout();

    public void show(int playerId, String text) {
        // Reuses any existing bubble, so a new message replaces the old one instead of stacking.
        Bubble b = bubbles.computeIfAbsent(playerId, k -> new Bubble());
        b.text = text;
        b.timeLeft = TTL;
    }

    public void update(float dt) {
        Iterator<Map.Entry<Integer, Bubble>> it = bubbles.entrySet().iterator();
        while (it.hasNext()) {
            Bubble b = it.next().getValue();
            b.timeLeft -= dt;
            // Removing through the iterator allows entries to be deleted while the map is being
            // iterated.
            if (b.timeLeft <= 0f) it.remove();
        }
    }

    public void render(SpriteBatch sb, BitmapFont font, PerspectiveCamera cam,
                       RemotePlayer.Pool peers, float maxDistBlocks) {
        if (peers == null) return;
        for (Map.Entry<Integer, Bubble> e : bubbles.entrySet()) {
            RemotePlayer rp = peers.players.get(e.getKey());
            if (rp == null) continue;
            if (!PlayerVisibility.withinHorizontalDistance(cam, rp.position, maxDistBlocks)) continue;
            Bubble b = e.getValue();
            Vector3 worldPos = new Vector3(rp.position.x, rp.position.y + 2.1f, rp.position.z);
            if (!cam.frustum.pointInFrustum(worldPos)) continue;
            // project turns the copy into window coordinates with depth in z, leaving worldPos
            // unchanged. Depth outside 0..1 is skipped.
            Vector3 sp = cam.project(worldPos.cpy());
            if (sp.z < 0f || sp.z > 1f) continue;
            layout.setText(font, b.text);
            // For example, timeLeft 0.4 gives 40% opacity, and anything above 1 second is fully
            // opaque.
            float alpha = Math.min(1f, b.timeLeft);
            font.setColor(0.53f, 0.81f, 0.92f, alpha);
            font.draw(sb, b.text, sp.x - layout.width / 2f, sp.y);
        }
        // Resets the tint so later draws with this font are not left light blue or faded.
        font.setColor(Color.WHITE);
    }

    public void clear() { bubbles.clear(); }
}
