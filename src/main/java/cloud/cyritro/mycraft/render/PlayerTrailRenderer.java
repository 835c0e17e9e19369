/*
 * Records timed foot-position trails per player and draws them as additively blended GL points.
 * Each frame, callers feed addSample, which throttles samples per player using the dt passed in.
 * update then drops points older than the window, evicts whole trails beyond the player cap, and
 * packs the surviving points into the shared verts array. render uploads only the first
 * activePointCount vertices of that array.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Timed (≈10 s) point trails that stay at the foot Y recorded for each sample (no gravity). Vertex color comes from
 * the player's trail effect id.
 */
public final class PlayerTrailRenderer implements Disposable {

    /**
     * Points older than this are pruned, and alpha fades linearly over it: a point 5 000 ms old
     * draws at half strength.
     */
    private static final long TRAIL_WINDOW_MS = 10_000L;
    /**
     * Seconds of accumulated dt between stored samples, so about 125 samples span the window when
     * the per-player cap allows.
     */
    private static final float SAMPLE_INTERVAL = 0.08f;
    /**
     * Floats per vertex: x, y, z from Position, then r, g, b, a from ColorUnpacked, in the order
     * update writes them.
     */
    private static final int FLOATS = 7;

    /**
     * t is wall-clock milliseconds from System.currentTimeMillis, compared against the window in
     * update.
     */
    private static final class TrailPoint {
        long t;
        float x, y, z;
    }

    /**
     * sampleTimer accumulates dt between samples; effectId keeps its last non-empty value,
     * starting from the default.
     */
    private static final class PlayerTrail {
        float sampleTimer;
        String effectId = "aura_purple_blue";
        // Ordered, so index 0 is always the oldest point.
        final Array<TrailPoint> points = new Array<>(true, 64);
    }

    /**
     * Keyed by player id; an entry goes away when all its points expire, when it is evicted by the
     * player cap, or on remove.
     */
    private final HashMap<Integer, PlayerTrail> trails = new HashMap<>();
    private final int maxPointsPerPlayer = MobilePerformanceProfile.trailMaxPointsPerPlayer();
    private final int maxPlayers = MobilePerformanceProfile.trailMaxPlayers();
    /**
     * Sized once for maxPointsPerPlayer × maxPlayers vertices; update refills it from index 0
     * every call.
     */
    private final float[] verts;
    /**
     * Vertices written by the last update; render draws exactly this many.
     */
    private int activePointCount;
    private final Mesh mesh;
    private final ShaderProgram shader;

    public PlayerTrailRenderer() {
        // At least one vertex, so the array and mesh are never zero-sized even if a profile cap is
        // 0.
        int maxVerts = Math.max(1, maxPointsPerPlayer * maxPlayers);
        verts = new float[maxVerts * FLOATS];
        // Static, non-indexed mesh whose vertex layout must match FLOATS and the order update
        // writes.
        mesh = new Mesh(true, maxVerts, 0,
                VertexAttribute.Position(),
                VertexAttribute.ColorUnpacked());
        shader = new ShaderProgram(
                "attribute vec3 a_position;\n"
                        + "attribute vec4 a_color;\n"
                        + "uniform mat4 u_projViewTrans;\n"
                        + "uniform float u_pointSize;\n"
                        + "varying vec4 v_color;\n"
                        + "void main() {\n"
                        + "  v_color = a_color;\n"
                        + "  gl_Position = u_projViewTrans * vec4(a_position, 1.0);\n"
                        + "  gl_PointSize = u_pointSize;\n"
                        + "}\n",
                "#ifdef GL_ES\n"
                        + "precision mediump float;\n"
                        + "#endif\n"
                        + "varying vec4 v_color;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = v_color;\n"
                        + "}\n");
    }

    /**
     * @param footX world foot center X.
     * @param footY world foot Y (no gravity; the point stays at the recorded height).
     * @param footZ world foot center Z.
     */
    public void addSample(int playerId, float footX, float footY, float footZ, String effectId, float dt) {
        // Ids of zero or below are ignored and never get a trail.
        if (playerId <= 0) {
            return;
        }
        PlayerTrail trail = trails.computeIfAbsent(playerId, k -> new PlayerTrail());
        // A null or empty effect id keeps the trail's previous colour.
        if (effectId != null && !effectId.isEmpty()) {
            trail.effectId = effectId;
        }
        // Throttle example: with dt 0.05, the first call leaves the timer at 0.05 and returns; the
        // second reaches 0.10 and stores a point.
        trail.sampleTimer += dt;
        if (trail.sampleTimer < SAMPLE_INTERVAL) {
            return;
        }
        trail.sampleTimer = 0f;
        final TrailPoint p;
        // Below the cap a new point is allocated; at the cap the oldest is removed and reused, so
        // the newest point is always last.
        if (trail.points.size < maxPointsPerPlayer) {
            p = new TrailPoint();
        } else {
            p = trail.points.removeIndex(0);
        }
        p.x = footX;
        p.y = footY;
        p.z = footZ;
        p.t = System.currentTimeMillis();
        trail.points.add(p);
    }

    /**
     * A later addSample recreates the trail with the default effect id.
     */
    public void remove(int playerId) {
        trails.remove(playerId);
    }

    /** Prune expired points and rebuild vertex buffer; call once per frame before {@link #render}. */
    public void update() {
        long now = System.currentTimeMillis();
        long cutoff = now - TRAIL_WINDOW_MS;
        Iterator<Map.Entry<Integer, PlayerTrail>> it = trails.entrySet().iterator();
        while (it.hasNext()) {
            PlayerTrail trail = it.next().getValue();
            // Walks backwards so removeIndex shifting later elements never skips an unvisited
            // point.
            for (int i = trail.points.size - 1; i >= 0; i--) {
                if (trail.points.get(i).t < cutoff) {
                    trail.points.removeIndex(i);
                }
            }
            if (trail.points.isEmpty()) {
                it.remove();
            }
        }
        // Evicts the trail whose index-0 point is earliest, repeating until at most maxPlayers
        // remain.
        while (trails.size() > maxPlayers) {
            Integer oldestKey = null;
            long oldestT = Long.MAX_VALUE;
            for (Map.Entry<Integer, PlayerTrail> e : trails.entrySet()) {
                if (e.getValue().points.isEmpty()) {
                    oldestKey = e.getKey();
                    break;
                }
                long t = e.getValue().points.first().t;
                if (t < oldestT) {
                    oldestT = t;
                    oldestKey = e.getKey();
                }
            }
            if (oldestKey == null) {
                break;
            }
            trails.remove(oldestKey);
        }
        // Rebuilds the vertex array from scratch; points beyond maxVerts are left out.
        activePointCount = 0;
        int maxVerts = verts.length / FLOATS;
        for (PlayerTrail trail : trails.values()) {
            TrailEffectRegistry.Spec spec = TrailEffectRegistry.get(trail.effectId);
            for (int i = 0; i < trail.points.size && activePointCount < maxVerts; i++) {
                TrailPoint pt = trail.points.get(i);
                // Age as a fraction of the window: 2 500 ms old gives 0.25, fade 0.75, and alpha
                // 0.85 × 0.75 ≈ 0.64.
                float age = (now - pt.t) / (float) TRAIL_WINDOW_MS;
                float fade = 1f - Math.min(1f, age);
                if (fade <= 0.01f) {
                    continue;
                }
                // Gradient position from oldest (0) to newest (1): with 5 points, index 2 gives
                // 0.5, which is halfway between the spec's two colours. A lone point uses 0.
                float mix = (float) i / Math.max(1, trail.points.size - 1);
                float r = spec.r1 + (spec.r2 - spec.r1) * mix;
                float g = spec.g1 + (spec.g2 - spec.g1) * mix;
                float b = spec.b1 + (spec.b2 - spec.b1) * mix;
                int o = activePointCount * FLOATS;
                verts[o] = pt.x;
                verts[o + 1] = pt.y;
                verts[o + 2] = pt.z;
                verts[o + 3] = r;
                verts[o + 4] = g;
                verts[o + 5] = b;
                verts[o + 6] = 0.85f * fade;
                activePointCount++;
            }
        }
    }

    public void render(Camera cam) {
        // Returns if there is nothing to draw or the shader did not compile; update must run first
        // for activePointCount to be current.
        if (activePointCount <= 0 || !shader.isCompiled()) {
            return;
        }
        mesh.setVertices(verts, 0, activePointCount * FLOATS);
        final float pointSize = MobilePerformanceProfile.isMobile() ? 4f : 5f;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // With additive blending, overlapping points brighten rather than cover each other.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        // Depth writes stay off while the translucent points draw and are restored afterwards.
        Gdx.gl.glDepthMask(false);
        shader.bind();
        shader.setUniformMatrix("u_projViewTrans", cam.combined);
        shader.setUniformf("u_pointSize", pointSize);
        mesh.render(shader, GL20.GL_POINTS, 0, activePointCount);
        Gdx.gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        shader.dispose();
        trails.clear();
    }
}
