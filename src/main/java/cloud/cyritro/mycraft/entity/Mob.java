/*
 * Base for moving world actors. Each update ages the mob and moves it by velocity times dt. It
 * then asks for removal when the mob is farther than despawnDistance from the camera, by full 3D
 * distance, or older than despawnTime, and only otherwise runs the subclass AI hook. A true result
 * is the removal request; update never reads or sets the dead flag. Subclasses supply rendering,
 * disposal and optional AI.
 */
package cloud.cyritro.mycraft.entity;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector3;

/**
 * A spawned actor in the world that moves, renders, and can despawn.
 * Subclasses own their model, animation, and behaviour.
 */
public abstract class Mob {

    /** Position in world coords. */
    public final Vector3 position = new Vector3();

    /** Velocity — the base class advances {@link #position} by it each tick. */
    public final Vector3 velocity = new Vector3();

    /** True once this mob should be removed. */
    public boolean dead;

    /** Seconds alive since spawn (incremented in {@link #update}). */
    public float age;

    /** Distance from the camera at which the mob auto-despawns. */
    public float despawnDistance;

    /** Hard despawn at this age in seconds. Infinity = no expiry. */
    public float despawnTime = Float.POSITIVE_INFINITY;

    /**
     * Advance simulation by {@code dt} seconds. Returns true if the mob should be
     * removed. The base implementation ages, moves by velocity, despawns by range
     * and by age, and then runs {@link #tickAi}.
     */
    public boolean update(float dt, Vector3 cameraPos, boolean complex) {
        // Age and position advance before the checks, so the mob is tested at its new position.
        age += dt;
        position.add(velocity.x * dt, velocity.y * dt, velocity.z * dt);
        // despawnDistance defaults to 0, so a subclass must set it; left unset, any mob not
        // exactly at the camera is removed on its first update.
        if (cameraPos.dst(position) > despawnDistance) return true;
        // Infinity never compares greater, so by default only range despawns the mob.
        if (age > despawnTime) return true;
        // The AI hook runs only for mobs that passed both checks.
        return tickAi(dt, cameraPos, complex);
    }

    /** Per-subclass AI hook — return true to request despawn. Default no-op. */
    protected boolean tickAi(float dt, Vector3 cameraPos, boolean complex) {
        return false;
    }

    /** Push this mob's model instances to the batch. */
    public abstract void render(ModelBatch batch, Environment env);

    /** Release any resources held by this mob. */
    public abstract void dispose();
}
