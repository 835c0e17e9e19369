/*
 * Plans and draws short-lived decorative flyers and crawlers near the camera. Each creature comes
 * from a seeded hash of world id, 24-block cell and 30-second slot, so all clients agree without
 * syncing. Each update enumerates plans for a 5×5 grid of cells and the last three slots. It
 * spawns a Live record with box model instances for each in-range plan, poses it from the pure
 * path function and drops records not enumerated that frame. Box models are cached by key and
 * shared until dispose. Until attach supplies a world, update only clears.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.graphics.Color;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/**
 * Renders ambient creatures (fairies, spiders, birds, bees, butterflies,
 * dragons) around the player, planned per LOCATION (world ×
 * 24-block cell × 30 s slot) so it's never a single global instance.
 *
 * <p>Everything is <b>deterministic</b> from (world, cell, slot): the same
 * location yields the same creatures on every client without any network traffic.
 *
 * <p>Pure decision logic — {@link #plans} (which creatures live where) and
 * {@link #path} (where along its flight a creature is at a given age) — is
 * static and headless-testable; the LibGDX shells build boxy models and pose
 * them. Respects {@code particles} and {@code npcComplexity}
 * (non-complex: roughly half of the creatures are skipped and sounds are off).
 */
public final class AmbientCreatures implements Disposable {

    /**
     * Every kind needs a case in path, build and pose; build has no default, so a kind without a
     * case there would get no parts and draw nothing.
     */
    enum Kind { FAIRY, SPIDER, BIRD, BEE, BUTTERFLY, DRAGON }

    /**
     * Both sizes feed the seeds, positions, birth times and plan ids, so changing either produces
     * different creatures everywhere.
     */
    public static final int CELL = 24;            // blocks per location cell side
    public static final long SLOT_MS = 30_000;    // per-location respawn window
    /**
     * Cells scanned below and above the camera's cell on each axis; with 2 and 2 the loops cover a
     * 5×5 grid, 120×120 blocks.
     */
    private static final int SPAWN_UP = 2, SPAWN_DOWN = 2;
    /**
     * Checked only when a creature first becomes live; once spawned it stays until its life ends
     * or its cell leaves the scanned grid.
     */
    private static final float VIEW = 48f;        // spawn radius (blocks)
    /**
     * Picked by Plan.color and unpacked by box as 0xRRGGBB.
     */
    private static final int[] BUTTERFLY_COLORS = {
            0xff69b4, 0xffd700, 0xff8c00, 0x87ceeb, 0xadff2f };

    /** One creature's spawn plan — pure data, headless-testable. */
    static final class Plan {
        Kind kind;
        /**
         * Key into the live map, built from world, cell, slot and index, so the same creature is
         * recognised across frames.
         */
        String id;
        int bx, bz;            // column (world blocks)
        /**
         * Absolute ms on the serverTime clock, always within [slot*SLOT_MS, (slot+1)*SLOT_MS).
         */
        long born;             // ms
        double life;           // seconds
        double dir;            // horizontal heading (radians)
        double h;              // 0..1 — height above ground / vertical amp
        double phaseA, phaseB, phaseC; // path wander phases (radians)
        double color;          // 0..1 butterfly colour pick
        /**
         * Also seeds the first sound delay in update.
         */
        double keep;           // 0..1 — minimal-mode culling
    }

    /**
     * Runtime state kept between frames while its plan stays enumerated and within its life.
     */
    private static final class Live {
        Plan plan;
        final List<ModelInstance> parts = new ArrayList<>();
        /**
         * Ground top found at spawn; flyers use it for their whole life, the spider only as search
         * centre and fallback.
         */
        int ground;
        /**
         * Previous horizontal position, used to derive yaw from frame-to-frame motion.
         */
        double lastX, lastZ;
        /**
         * Degrees from atan2(dz, dx); pose rotates by its negative.
         */
        float yaw;
        /**
         * Seconds until the next bird or bee sound.
         */
        float chirp;
    }

    /**
     * May be null; update then skips all sounds.
     */
    private final SfxSynth sfx;
    private final GameSettings settings;
    /**
     * Live creatures by plan id; rebuilt each update from what the plans enumerate.
     */
    private final Map<String, Live> live = new HashMap<>();
    /**
     * Shared box models by key; owned here and released only in dispose.
     */
    private final Map<String, Model> models = new HashMap<>();

    private World world;
    /**
     * Defaults until attach replaces them: world id 1 and the local wall clock.
     */
    private IntSupplier worldId = () -> 1;
    private LongSupplier serverTime = System::currentTimeMillis;
    private long animClock; // ms, accumulated frame time

    public AmbientCreatures(SfxSynth sfx, GameSettings settings) {
        this.sfx = sfx;
        this.settings = settings;
    }

    /**
     * Both suppliers are read on every update, so world id and server time may change without
     * another attach.
     */
    public void attach(World world, IntSupplier worldId, LongSupplier serverTimeMs) {
        this.world = world;
        this.worldId = worldId;
        this.serverTime = serverTimeMs;
    }

    // ---- deterministic planning (pure, headless-testable) ----

    /** mulberry32-style tiny PRNG. */
    private static final class Rng {
        /**
         * Whole generator state; the output sequence depends on Java's 32-bit int wrapping in the
         * additions and multiplications.
         */
        int s;
        Rng(int seed) { s = seed; }
        double next() {
            s = s + 0x6d2b79f5;
            int t = (s ^ (s >>> 15)) * (s | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            // Masks to an unsigned 32-bit value and divides by 2^32, so results lie in [0, 1) and
            // never reach 1.
            return ((t ^ (t >>> 14)) & 0xffffffffL) / 4294967296.0;
        }
    }

    /** The creatures that live in one (world, cx, cz) location in time slot {@code slot}. */
    static List<Plan> plans(int wid, int cx, int cz, long slot) {
        // Mixes the four inputs into one int seed; slot is cast to int first, so only its low 32
        // bits count.
        Rng r = new Rng(wid * 0x9e3779b1 ^ cx * 0x85ebca77 ^ cz * 0xc2b2ae3d ^ (int) slot * 0x27d4eb2f);
        // The draws below happen in a fixed order; inserting, removing or reordering one changes
        // every creature at every location.
        double roll = r.next();
        // 45% of locations get no creature, 40% one and 15% two.
        int n = roll < 0.45 ? 0 : roll < 0.85 ? 1 : 2;
        List<Plan> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Plan p = new Plan();
            double tr = r.next();
            // Bands give dragon 2%, butterfly 16%, fairy 22%, and spider, bird and bee 20% each.
            p.kind = tr < 0.02 ? Kind.DRAGON
                    : tr < 0.18 ? Kind.BUTTERFLY
                    : tr < 0.40 ? Kind.FAIRY
                    : tr < 0.60 ? Kind.SPIDER
                    : tr < 0.80 ? Kind.BIRD : Kind.BEE;
            // Column inside the cell; floor keeps negative cells aligned, e.g. cx = -1 gives
            // -24..-1.
            p.bx = cx * CELL + (int) Math.floor(r.next() * CELL);
            p.bz = cz * CELL + (int) Math.floor(r.next() * CELL);
            // For slot 5, born is 150000 plus 0..29999 ms.
            p.born = slot * SLOT_MS + (long) Math.floor(r.next() * SLOT_MS); // stagger inside the window
            // Dragons live 40–55 s, birds 18–33 s, the rest 12–27 s; the 55 s maximum lets update
            // look back only two slots.
            p.life = (p.kind == Kind.DRAGON ? 40 : p.kind == Kind.BIRD ? 18 : 12) + r.next() * 15;
            p.dir = r.next() * Math.PI * 2;
            p.h = r.next();
            p.phaseA = r.next() * 6.2831853;
            p.phaseB = r.next() * 6.2831853;
            p.phaseC = r.next() * 6.2831853;
            p.color = r.next();
            p.keep = r.next();
            // Index i keeps the ids of two creatures in one location distinct.
            p.id = wid + ":" + cx + ":" + cz + ":" + slot + ":" + i;
            out.add(p);
        }
        return out;
    }

    /**
     * World-space flight position for a plan at {@code age} seconds, given the
     * ground top ({@code groundTop}) at its column. Returns
     * {@code {x, y, z}}; a {@code NaN} y means "stalk the ground" (the spider
     * re-reads the live column each frame).
     */
    static double[] path(Plan p, double age, int groundTop) {
        // Half a block above the ground top; every flying height is built on it.
        double knee = groundTop + 0.5;
        double ax = Math.cos(p.dir), az = Math.sin(p.dir);
        switch (p.kind) {
            // Circles the column at radius 22, one lap per 2π/0.25 ≈ 25 s, 35–50 blocks above the
            // knee with a ±3 bob.
            case DRAGON:
                return new double[] {
                        p.bx + Math.cos(age * 0.25 + p.phaseA) * 22,
                        35 + knee + p.h * 15 + Math.sin(age * 0.5 + p.phaseB) * 3,
                        p.bz + Math.sin(age * 0.25 + p.phaseA) * 22 };
            // Hovers within 3 blocks of its column, 1.5 to 3 blocks above the knee.
            case FAIRY:
                return new double[] {
                        p.bx + Math.sin(age * 0.7 + p.phaseA) * 3,
                        knee + 1.5 + p.h * 1.5 + Math.sin(age * 1.3 + p.phaseB) * 0.6,
                        p.bz + Math.cos(age * 0.9 + p.phaseC) * 3 };
            // w is zero at mid-life, so the bird crosses its column then; with life 20 it starts
            // 50 blocks back along dir and flies straight at 5 blocks/s.
            case BIRD:
                double w = age - p.life / 2;
                return new double[] {
                        p.bx + w * ax * 5,
                        9 + knee + p.h * 6 + Math.sin(age * 0.8 + p.phaseA) * 0.6,
                        p.bz + w * az * 5 };
            // Hovers within 1.5 blocks of its column, about a block above the knee.
            case BEE:
                return new double[] {
                        p.bx + Math.sin(age * 2.1 + p.phaseA) * 1.5,
                        knee + 1.0 + p.h * 0.8 + Math.sin(age * 3.7 + p.phaseB) * 0.3,
                        p.bz + Math.cos(age * 1.7 + p.phaseC) * 1.5 };
            // Drifts along dir at 0.9 blocks/s with a ±0.8 wobble, so after 20 s it is about 18
            // blocks from its column.
            case BUTTERFLY:
                return new double[] {
                        p.bx + ax * age * 0.9 + Math.sin(age * 1.9 + p.phaseA) * 0.8,
                        1.2 + knee + p.h + Math.sin(age * 3.1 + p.phaseB) * 0.5,
                        p.bz + az * age * 0.9 + Math.cos(age * 1.3 + p.phaseC) * 0.8 };
            // Crawls along dir at 0.6 blocks/s while swaying ±1.5 perpendicular to it; y is left
            // NaN for update to fill from the live ground.
            case SPIDER: {
                double sway = Math.sin(age * 0.5 + p.phaseA) * 1.5;
                return new double[] { p.bx + ax * age * 0.6 - az * sway, Double.NaN,
                        p.bz + az * age * 0.6 + ax * sway };
            }
            // Not reached by the current kinds; the switch still needs a return.
            default:
                return new double[] { p.bx, knee + 1.0, p.bz };
        }
    }

    // ---- live lifecycle ----

    /** World-space top Y of the ground under (x,z) near {@code nearY}, or null. */
    private Integer groundTop(int x, int z, double nearY) {
        // No world means no ground, so callers skip the spawn or fall back.
        if (world == null) return null;
        int ny = (int) Math.round(nearY);
        // Scans top down from 40 above to 60 below nearY, clamped to 0..250, so the first solid
        // hit is the highest surface in that band; nearY 64 scans 104 down to 4.
        for (int y = Math.min(250, ny + 40); y >= Math.max(0, ny - 60); y--) {
            BlockType t = world.getBlockWorld(x, y, z);
            // Water and flowers count as empty, so creatures rest on the bed or soil beneath them.
            if (t != BlockType.AIR && t != BlockType.WATER && !t.isFlower()) return y;
        }
        return null;
    }

    public void update(float dt, Vector3 cameraPos) {
        // With particles off or no world, all live creatures are dropped at once rather than left
        // frozen.
        if (!settings.particles || world == null) { clear(); return; }
        animClock += (long) (dt * 1000);
        // Anything other than exactly "complex", including null, selects minimal mode.
        boolean minimal = !"complex".equals(settings.npcComplexity);
        long now = serverTime.getAsLong();
        // Clamped so seeds and ids never use a world id below 1.
        int wid = Math.max(1, worldId.getAsInt());

        // Shifted half a block into the plans' block-corner frame; pose adds 0.5 back when placing
        // models.
        double px = cameraPos.x - 0.5, py = cameraPos.y - 0.5, pz = cameraPos.z - 0.5;
        int pcx = (int) Math.floor(px / CELL), pcz = (int) Math.floor(pz / CELL);
        // floorDiv keeps slots correct for negative times.
        long slot = Math.floorDiv(now, SLOT_MS);

        Set<String> seen = new HashSet<>();
        // A creature born in slot-3 is at least 60 s old, past the 55 s maximum life, so older
        // slots never yield anything alive.
        for (int cx = pcx - SPAWN_UP; cx <= pcx + SPAWN_DOWN; cx++)
            for (int cz = pcz - SPAWN_UP; cz <= pcz + SPAWN_DOWN; cz++)
                for (long s = slot - 2; s <= slot; s++)
                    for (Plan p : plans(wid, cx, cz, s)) {
                        double age = (now - p.born) / 1000.0;
                        // Plans not yet born or already expired are skipped, so any live record
                        // for them is removed below.
                        if (age < 0 || age > p.life) continue;
                        // Minimal mode keeps only plans with keep below 0.5, about half, chosen
                        // identically on every client.
                        if (minimal && p.keep >= 0.5) continue;
                        Live l = live.get(p.id);
                        if (l == null) {
                            // Ground is searched near the camera's height, not the creature's, and
                            // kept for its whole life.
                            Integer g = groundTop(p.bx, p.bz, py);
                            // Columns with no ground in the scan band never spawn.
                            if (g == null) continue;
                            double[] q = path(p, age, g);
                            if (Math.hypot(q[0] - px, q[2] - pz) > VIEW) continue; // don't spawn out of range
                            l = new Live();
                            l.plan = p;
                            l.ground = g;
                            l.lastX = q[0];
                            l.lastZ = q[2];
                            // First sound comes after 3–10 s, staggered by keep so neighbours
                            // don't sound together.
                            l.chirp = (float) (p.keep * 7) + 3f;
                            // Parts are built before the record is stored, since pose and render
                            // walk l.parts.
                            build(l);
                            live.put(p.id, l);
                        }
                        // Marks the plan as wanted; unmarked records are removed after the loops.
                        seen.add(p.id);
                        double[] cur = path(p, age, l.ground);
                        // Only the spider yields NaN; it re-reads the ground under its rounded
                        // position, searched around its spawn ground, and stands 0.55 above it,
                        // falling back to the spawn ground.
                        if (Double.isNaN(cur[1])) {
                            Integer g = groundTop((int) Math.round(cur[0]), (int) Math.round(cur[2]), l.ground + 0.5);
                            cur[1] = (g != null ? g : l.ground) + 0.55;
                        }
                        double dx = cur[0] - l.lastX, dz = cur[2] - l.lastZ;
                        // Heading changes only after moving more than 0.001 blocks, so a nearly
                        // still creature keeps its yaw; on the spawn frame the delta is zero and
                        // yaw stays 0.
                        if (dx * dx + dz * dz > 1e-6) l.yaw = (float) Math.toDegrees(Math.atan2(dz, dx));
                        l.lastX = cur[0];
                        l.lastZ = cur[2];
                        // Age, not a frame clock, drives wing phase, so flapping matches on every
                        // client.
                        pose(l, (float) cur[0] + 0.5f, (float) cur[1] + 0.5f, (float) cur[2] + 0.5f, (float) age);
                        // distance-gated chirp/buzz (minimal mode skips sound)
                        if (!minimal && sfx != null && (p.kind == Kind.BIRD || p.kind == Kind.BEE)) {
                            l.chirp -= dt;
                            if (l.chirp <= 0) {
                                // Birds repeat every 6 s and bees every 3 s; the timer resets even
                                // when the creature is 20 or more blocks away and nothing plays.
                                l.chirp = p.kind == Kind.BIRD ? 6f : 3f;
                                if (Math.hypot(cur[0] - px, cur[2] - pz) < 20)
                                    sfx.play(p.kind == Kind.BIRD ? SfxSynth.Sfx.BIRD : SfxSynth.Sfx.BUZZ);
                            }
                        }
                    }
        // drop creatures that were not seen in this update
        for (Iterator<Map.Entry<String, Live>> it = live.entrySet().iterator(); it.hasNext(); )
            if (!seen.contains(it.next().getKey())) it.remove();
    }

    // ---- models (lazy, cached, shared within this renderer) ----

    private Model box(String key, float sx, float sy, float sz, int color, float alpha) {
        // The key alone selects the cached model: a later call with the same key returns the first
        // model whatever size, colour or alpha it passes.
        return models.computeIfAbsent(key, k -> {
            // Each byte of the 0xRRGGBB value is scaled to 0..1.
            Material mat = new Material(ColorAttribute.createDiffuse(
                    new Color(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1f)));
            // Glows and wings get alpha blending at the given opacity; opaque boxes carry no
            // blending attribute.
            if (alpha < 1f) mat.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, alpha));
            return new ModelBuilder().createBox(sx, sy, sz, mat,
                    VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
        });
    }

    /** Adds the box parts for the creature's kind. */
    private void build(Live l) {
        // Part order is a contract with pose: index 0 is the body, 1 and 2 the paired wings, and
        // for the dragon 3 the head; fairy index 1 is the glow.
        switch (l.plan.kind) {
            case DRAGON -> {
                l.parts.add(new ModelInstance(box("dragon", 3f, 0.8f, 1.5f, 0x2f4f2f, 1f)));
                l.parts.add(new ModelInstance(box("dragonwing", 1.5f, 0.05f, 3f, 0x3a5f3a, 0.8f)));
                // Each wing is its own instance of the shared model, so each gets its own
                // transform.
                l.parts.add(new ModelInstance(box("dragonwing", 1.5f, 0.05f, 3f, 0x3a5f3a, 0.8f)));
                l.parts.add(new ModelInstance(box("dragonhead", 0.8f, 0.6f, 0.6f, 0x2f4f2f, 1f)));
            }
            case FAIRY -> {
                l.parts.add(new ModelInstance(box("fairy", 0.3f, 0.3f, 0.3f, 0xff69b4, 1f)));
                l.parts.add(new ModelInstance(box("fairyglow", 0.6f, 0.6f, 0.6f, 0xff69b4, 0.3f)));
            }
            case BIRD -> {
                l.parts.add(new ModelInstance(box("bird", 0.4f, 0.2f, 0.3f, 0x8B4513, 1f)));
                l.parts.add(new ModelInstance(box("birdwing", 0.2f, 0.05f, 0.4f, 0x8B4513, 1f)));
                l.parts.add(new ModelInstance(box("birdwing", 0.2f, 0.05f, 0.4f, 0x8B4513, 1f)));
            }
            case BEE -> {
                l.parts.add(new ModelInstance(box("bee", 0.2f, 0.2f, 0.2f, 0xffd700, 1f)));
                l.parts.add(new ModelInstance(box("beewing", 0.1f, 0.02f, 0.15f, 0xffffff, 0.6f)));
                l.parts.add(new ModelInstance(box("beewing", 0.1f, 0.02f, 0.15f, 0xffffff, 0.6f)));
            }
            case BUTTERFLY -> {
                // color is in [0, 1), so the index is 0..4; 0.5 picks index 2.
                int col = BUTTERFLY_COLORS[(int) Math.floor(l.plan.color * BUTTERFLY_COLORS.length)];
                // Colour is part of the key, so each butterfly colour gets its own cached model.
                l.parts.add(new ModelInstance(box("bfly" + col, 0.15f, 0.04f, 0.08f, col, 1f)));
                l.parts.add(new ModelInstance(box("bflyw" + col, 0.15f, 0.02f, 0.2f, col, 0.7f)));
                l.parts.add(new ModelInstance(box("bflyw" + col, 0.15f, 0.02f, 0.2f, col, 0.7f)));
            }
            case SPIDER -> l.parts.add(new ModelInstance(box("spider", 0.22f, 0.1f, 0.22f, 0x333333, 1f)));
        }
    }

    /** Pose pieces at (x,y,z) with heading {@code l.yaw} and a per-kind flap. */
    private void pose(Live l, float x, float y, float z, float age) {
        // flap is a wing angle in degrees, ampY lifts the wings and spread sets them apart
        // sideways.
        float flap = 0, ampY = 0, spread = 0;
        switch (l.plan.kind) {
            // Dragon wings swing ±25° about 0.4 times a second, raised 0.3 and set 1.5 to each
            // side.
            case DRAGON -> { flap = (float) Math.sin(age * 2.5f) * 25; ampY = 0.3f; spread = 1.5f; }
            case BIRD -> { flap = (float) Math.sin(age * 10) * 30; spread = 0.3f; }
            // Bees flap at 60 rad/s, about 9.5 beats a second, ±40°.
            case BEE -> { flap = (float) Math.sin(age * 60) * 40; ampY = 0.08f; spread = 0.12f; }
            case BUTTERFLY -> { flap = (float) Math.sin(age * 12) * 55; spread = 0.12f; }
            case FAIRY, SPIDER -> { /* no wings */ }
        }
        for (int i = 0; i < l.parts.size(); i++) {
            ModelInstance m = l.parts.get(i);
            // Rotating by -yaw about Y turns local +x into (cos yaw, 0, sin yaw), the direction of
            // motion, so forward in the offsets below is +x.
            m.transform.setToTranslation(x, y, z).rotate(0, 1, 0, -l.yaw);
            // The fairy's second part is a glow kept at the body centre, not a wing.
            boolean fairyGlow = l.plan.kind == Kind.FAIRY && i == 1;
            if (!fairyGlow) {
                // Wing 1 sits at -z and wing 2 at +z, rotated about the heading axis by opposite
                // angles so they flap as a mirrored pair.
                if (i == 1 || i == 2) {
                    float side = (i == 1) ? 1 : -1;
                    m.transform.translate(0, ampY, -side * spread)
                               .rotate(1, 0, 0, side * -flap);
                } else if (l.plan.kind == Kind.DRAGON && i == 3) {
                    // With body half-length 1.5 and head half-length 0.4, the head spans 1.4 to
                    // 2.2, overlapping the body's front by 0.1.
                    m.transform.translate(1.8f, 0.3f, 0); // head forward
                }
            }
        }
    }

    /** Draw every live creature. */
    public void render(ModelBatch batch, Environment env) {
        // Holds only creatures kept by the last update.
        for (Live l : live.values())
            for (ModelInstance m : l.parts) batch.render(m, env);
    }

    private void clear() {
        // Models stay cached, so creatures that reappear later reuse them.
        live.clear();
    }

    @Override
    public void dispose() {
        // Live records go first, so render draws nothing once the models below are released.
        live.clear();
        for (Model m : models.values()) m.dispose();
        models.clear();
    }
}
