/*
 * Builds one solid-colored box model per mob, sized and tinted by its kind, and gives it a
 * kind-specific starting velocity and despawn settings in the inherited fields. Each tick, tickAi
 * adjusts position and velocity for that kind using three pieces of per-mob state: bobPhase as a
 * shared oscillator, wanderTimer as a countdown for hops and spider turns, and chirpTimer as a
 * countdown between sounds. render draws the box at position, turned to face the horizontal
 * velocity. The Model belongs to the mob and is freed in dispose.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.audio.SfxSynth;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

/**
 * Simple box-shaped mobs, one class — the kind decides AI + coloring:
 *  FAIRY  — bobs up and down while drifting.
 *  HOPPER — toad-like: leaps up in a random direction, then falls back (ground at y = 64).
 *  SPIDER — crawls along the ground, picking a new random direction now and then.
 *  BIRD   — flies high above its spawn; far despawn; occasional chirp.
 *  BEE    — erratic buzzing flight + buzz sound.
 * In complex mode fairies and bees get extra velocity noise and spiders move faster.
 */
public final class SimpleMob extends Mob {
    public enum Kind { FAIRY, HOPPER, SPIDER, BIRD, BEE }

    private final Kind kind;
    private final Model model;
    private final ModelInstance instance;
    private float bobPhase;
    private float wanderTimer;
    private float chirpTimer;
    private final SfxSynth sfx;

    public SimpleMob(Kind kind, Vector3 spawn, SfxSynth sfx) {
        this.kind = kind; this.sfx = sfx;
        position.set(spawn);
        // A random starting phase keeps mobs spawned together from bobbing in step.
        bobPhase = (float) (Math.random() * Math.PI * 2);
        ModelBuilder mb = new ModelBuilder();
        Material m = new Material();
        float w = .5f, h = .5f, d = .5f;
        Color c;
        switch (kind) {
            case FAIRY:  c = new Color(1f, .8f, 1f, 1); w = d = .3f; h = .3f; despawnDistance = 30; break;
            case HOPPER: c = new Color(.4f, .7f, .2f, 1); w = .3f; h = .3f; d = .5f; despawnDistance = 40; break;
            case SPIDER: c = new Color(.15f, .10f, .10f, 1); w = .7f; h = .4f; d = .7f; despawnDistance = 35; break;
            case BIRD:   c = new Color(.7f, .5f, .3f, 1); w = .4f; h = .3f; d = .5f; despawnDistance = 50; break;
            case BEE:    c = new Color(1f, .8f, .1f, 1); w = .25f; h = .25f; d = .25f; despawnDistance = 25; break;
            default:     c = Color.WHITE;
        }
        m.set(ColorAttribute.createDiffuse(c));
        model = mb.createBox(w, h, d, m, Usage.Position | Usage.Normal);
        instance = new ModelInstance(model);
        // initial velocity per kind
        switch (kind) {
            // Each direction is normalized before scaling, so the scale factor is the speed: a
            // fairy starts at 2 and a bird at 4, whatever the random components.
            case FAIRY:  velocity.set(rand(-1, 1), rand(-.2f, .2f), rand(-1, 1)).nor().scl(2f); break;
            // Scaling by zero leaves a hopper still until its first hop, and because wanderTimer
            // starts at 0 that hop happens on the first tick.
            case HOPPER: velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(0f); despawnTime = 30; break;
            // This heading lasts one tick only: wanderTimer starts at 0, so the first tickAi call
            // replaces it with a speed of 1.4 or 2.2.
            case SPIDER: velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(1.5f); break;
            // Birds start 8 above the spawn point with zero vertical velocity.
            case BIRD:   velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(4f); position.y += 8; break;
            case BEE:    velocity.set(rand(-1, 1), rand(-.3f, .3f), rand(-1, 1)).nor().scl(2.5f); break;
        }
    }

    /**
     * Returns a uniform value in [a, b).
     */
    private static float rand(float a, float b) { return (float) (Math.random() * (b - a) + a); }

    @Override protected boolean tickAi(float dt, Vector3 playerPos, boolean complex) {
        // bobPhase advances 6 radians per second, so a fairy's bob repeats about every 1.05 s;
        // birds use half the phase (about 2.1 s) and bees 1.5 times it (about 0.7 s).
        bobPhase += dt * 6f;
        wanderTimer -= dt;
        switch (kind) {
            case FAIRY:
                // Moving position rather than velocity keeps the bob bounded instead of building
                // into a climb.
                position.y += (float) Math.sin(bobPhase) * dt * 0.8f;
                // These nudges only add to velocity, so in complex mode a fairy's heading and
                // speed drift as a random walk.
                if (complex) { velocity.x += rand(-.4f, .4f) * dt; velocity.z += rand(-.4f, .4f) * dt; }
                break;
            case HOPPER:
                if (wanderTimer <= 0) {            // hop: toss up in a random direction
                    // Each hop sets an upward speed of 8 with a horizontal drift of at most 1 per
                    // axis, and the next hop comes 1.5 to 3 s later.
                    velocity.set(rand(-1, 1), 8f, rand(-1, 1));
                    wanderTimer = rand(1.5f, 3f);
                } else {
                    // At 18 per second, an upward speed of 8 falls to zero after about 0.44 s.
                    velocity.y -= 18f * dt;        // gravity
                    // The floor clamp runs only between hops, never on the hop tick, so the upward
                    // speed just set is not zeroed.
                    if (position.y < 64f) { position.y = 64f; velocity.y = 0; }
                }
                break;
            case SPIDER:
                if (wanderTimer <= 0) {
                    // The whole velocity is rewritten, so a spider moves in a straight line at
                    // constant speed for 2 to 5 s between turns.
                    velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(complex ? 2.2f : 1.4f);
                    wanderTimer = rand(2f, 5f);
                }
                break;
            case BIRD:
                position.y += (float) Math.sin(bobPhase * .5f) * dt * 0.5f;
                // chirpTimer starts at 0, so a bird chirps on its first tick; when sfx is null the
                // timer still resets and only the sound is skipped.
                if ((chirpTimer -= dt) <= 0) { chirpTimer = rand(5f, 12f); if (sfx != null) sfx.play(SfxSynth.Sfx.BIRD); }
                break;
            case BEE:
                position.y += (float) Math.sin(bobPhase * 1.5f) * dt * 0.5f;
                if ((chirpTimer -= dt) <= 0) { chirpTimer = rand(2f, 5f); if (sfx != null) sfx.play(SfxSynth.Sfx.BUZZ); }
                if (complex) { velocity.x += rand(-.6f, .6f) * dt; velocity.z += rand(-.6f, .6f) * dt; }
                break;
        }
        return false;
    }

    @Override public void render(ModelBatch b, Environment env) {
        // Resetting to identity first stops the rotation from compounding across frames.
        instance.transform.idt();
        instance.transform.setTranslation(position);
        // atan2(x, z) measures heading from +Z toward +X: velocity (1, 0, 0) gives 90 degrees, and
        // a still hopper gives atan2(0, 0) = 0.
        float ang = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
        instance.transform.rotate(0, 1, 0, ang);
        b.render(instance, env);
    }

    @Override public void dispose() { model.dispose(); }
}
