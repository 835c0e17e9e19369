/*
 * Moves the player's eye position each frame. Horizontal input is tried as a full move, then per
 * axis, with an optional auto-jump when blocked. After that comes either input-driven flight or
 * gravity with sub-stepped landing, and every step is checked through Collider. Teleports start a
 * settle phase that freezes the player until the chunk under them loads, then lifts them out of
 * any blocks. Inputs arrive through setMoveInputs and setAutoJumpEnabled before update, and update
 * ends by copying the eye into the camera.
 */
package cloud.cyritro.mycraft.physics;

import static cloud.cyritro.mycraft.physics.Collider.EYE_HEIGHT;
import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;

import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

/**
 * Free-flight player: gravity + collision against the voxel world.
 * <p>Camera convention: {@code camera.position} is the eye (feet + EYE_HEIGHT).</p>
 */
public final class PlayerController {
    /**
     * Blocks per second squared; with JUMP_SPEED 12 a jump peaks at 12²/(2·40)=1.8 blocks.
     */
    public static final float GRAVITY = -40f;
    public static final float JUMP_SPEED = 12f;
    public static final float TERMINAL_VELOCITY = -30f;
    public static final float MOVE_SPEED = 7f;          // blocks/sec horizontal
    /**
     * Largest vertical distance covered by one collision sub-step while falling or rising.
     */
    public static final float MAX_Y_STEP = 1.0f;
    /**
     * Frame time cap in seconds, so one update moves the player at most 0.7 blocks horizontally.
     */
    public static final float MAX_DELTA = 0.1f;

    public final Vector3 position = new Vector3(0, 80, 0); // eye position
    public final Vector3 velocity = new Vector3();
    /**
     * True only while resting on a surface or flying; it gates manual jumps, auto-jump and
     * footsteps.
     */
    public boolean canJump = false;
    public boolean flyMode = true;

    private final World world;
    private final Collider collider;
    private final SfxSynth sfx;
    private float stepTimer = 0f;
    public static final float STEP_INTERVAL = 0.4f;

    public PlayerController(World world, Collider collider, SfxSynth sfx) {
        this.world = world; this.collider = collider; this.sfx = sfx;
    }

    public void toggleFly() { flyMode = !flyMode; velocity.y = 0; }

    /** Respawn with chunk settle: hold in place until terrain exists, then retry if embedded. */
    public void beginTeleportSettle() {
        // Deadline ten seconds ahead; update waits for the chunk until then, and zero means no
        // settle is pending.
        settleUntil = System.currentTimeMillis() + 10_000L;
        velocity.y = 0;
    }

    public boolean settling() { return settleUntil != 0L; }

    /** Move up until we are not inside geometry (spawn on rooftop, not in the wall). */
    public boolean riseOutOfBlocks() {
        tmpStep.set(position);
        int rises = 0;
        // Raises a copy in 0.1 steps and gives up after 200 tries, which is 20 blocks.
        while (rises < 200 && collider.collides(tmpStep)) {
            tmpStep.y += 0.1f;
            rises++;
        }
        // Returns false when the start was already clear and also when 200 steps did not clear it,
        // and in both cases position is left alone; clear after 7 steps moves the eye up 0.72.
        if (rises > 0 && rises < 200) {
            position.y = tmpStep.y + 0.02f;
            velocity.y = 0;
            return true;
        }
        return false;
    }

    /** Emergency unstuck: climb from the feet until two stacked non-solid blocks are found, then settle. */
    public void unstuck() {
        // Works on whole cells in the single column under the eye, not the full player box.
        int y = (int) Math.floor(position.y - EYE_HEIGHT);
        int bx = (int) Math.floor(position.x), bz = (int) Math.floor(position.z);
        // Climbs at most 160 cells, looking for two free cells for the feet and the head.
        for (int i = 0; i < 160 && (world.getBlockWorld(bx, y, bz).isSolidForCollision()
                || world.getBlockWorld(bx, y + 1, bz).isSolidForCollision()); i++) {
            y++;
        }
        // Puts the feet 0.05 above the free cell's floor, then starts a settle so the chunk wait
        // and riseOutOfBlocks run on the next update.
        position.y = y + EYE_HEIGHT + 0.05f;
        velocity.y = 0;
        beginTeleportSettle();
    }

    public void setFly(boolean on) {
        if (flyMode == on) return;
        flyMode = on;
        velocity.y = 0;
    }

    private final Vector3 tmpNext = new Vector3();
    private final Vector3 tmpStep = new Vector3();

    /** Move by the horizontal wish direction (clamped to length 1), applies gravity & collision.
     * If {@code camera != null}, the camera position is synced to the eye before return.
     */
    public void update(float delta, Vector3 wishMove, Camera camera) {
        // Clamping stops a single long frame from tunnelling through blocks after a hitch.
        delta = Math.min(delta, MAX_DELTA);

        if (settleUntil != 0L) {
            int cx = (int) Math.floor(position.x), cz = (int) Math.floor(position.z);
            // Chunks are 16 columns wide, and floorDiv keeps negative coordinates right: x=-1 maps
            // to chunk -1, not 0.
            int scx = Math.floorDiv(cx, CHUNK_SIZE), scz = Math.floorDiv(cz, CHUNK_SIZE);
            // Until the chunk exists or the deadline passes, the player is held still and only the
            // camera is synced.
            if (!world.hasChunk(scx, scz) && System.currentTimeMillis() < settleUntil) {
                velocity.y = 0;
                if (camera != null) {
                    camera.position.set(position);
                    camera.update();
                }
                return;
            }
            settleUntil = 0L;
            velocity.y = 0;
            riseOutOfBlocks();
        }
        // The player is lifted only after spending more than 0.3 s inside blocks while walking, so
        // a brief overlap does not move them.
        if (!flyMode && collider.collides(position)) {
            embeddedFor += delta;
            if (embeddedFor > 0.3f) {
                riseOutOfBlocks();
                embeddedFor = 0f;
            }
        } else {
            embeddedFor = 0f;
        }
        // Horizontal move
        float lenWish = wishMove.len();
        // Shortens diagonal input to length 1 so it is no faster than straight input, and leaves
        // shorter vectors unchanged; this changes the caller's vector in place.
        if (lenWish > 1f) wishMove.scl(1f / lenWish);

        tmpNext.set(position);
        tmpNext.x += wishMove.x * MOVE_SPEED * delta;
        tmpNext.z += wishMove.z * MOVE_SPEED * delta;

        if (!collider.collides(tmpNext)) {
            position.x = tmpNext.x;
            position.z = tmpNext.z;
        } else {
            // Try axis-aligned moves
            // A) X only
            tmpStep.set(tmpNext.x, position.y, position.z);
            // When the combined move is blocked, each axis is tried alone so the player slides
            // along walls; X is committed first, so the Z test already uses the new X.
            if (!collider.collides(tmpStep)) { position.x = tmpNext.x; }
            // B) Z only
            tmpStep.set(position.x, position.y, tmpNext.z);
            if (!collider.collides(tmpStep)) { position.z = tmpNext.z; }

            // Auto-jump: walking into a block with clear headroom bounces you onto the top.
            if (!flyMode && autoJumpEnabled && canJump && lenWish > 0.001f) {
                tmpStep.set(tmpNext.x, position.y + 1.0f, tmpNext.z);
                if (!collider.collides(tmpStep)) {
                    velocity.y = JUMP_SPEED;
                    canJump = false;
                    if (sfx != null) sfx.play(SfxSynth.Sfx.JUMP);
                }
            }
        }

        if (flyMode) {
            // Vertical flight: up input rises, down input descends; no vertical motion when neither is held.
            float vy = 0f;
            if (wantUp) vy = MOVE_SPEED;
            // Down wins when both are held because it is assigned last.
            if (wantDown) vy = -MOVE_SPEED;
            velocity.y = vy;
            tmpStep.set(position.x, position.y + velocity.y * delta, position.z);
            // The vertical step is all or nothing: if the full step would collide, the height does
            // not change.
            if (!collider.collides(tmpStep)) position.y = tmpStep.y;
            canJump = true;
        } else {
            // Gravity (skip solid fall over unloaded terrain — wait for the chunk).
            int gpcx = Math.floorDiv((int) Math.floor(position.x), CHUNK_SIZE);
            int gpcz = Math.floorDiv((int) Math.floor(position.z), CHUNK_SIZE);
            boolean chunkReady = world.hasChunk(gpcx, gpcz);
            // Only downward motion is cancelled over a missing chunk, which is treated as ground;
            // an upward jump still goes ahead.
            if (velocity.y < 0f && !chunkReady) {
                velocity.y = 0f;
                canJump = true;
            } else {
                velocity.y += GRAVITY * delta;
                velocity.y = Math.max(velocity.y, TERMINAL_VELOCITY);
                float dy = velocity.y * delta;
                // Step in small increments so we can land on surfaces
                // (avoids jumping through floors at low FPS).
                int steps = Math.max(1, (int) Math.ceil(Math.abs(dy) / MAX_Y_STEP));
                float stepDy = dy / steps;
                boolean hit = false;
                for (int s = 0; s < steps; s++) {
                    tmpStep.set(position.x, position.y + stepDy, position.z);
                    if (collider.collides(tmpStep)) {
                        hit = true;
                        break;
                    }
                    position.y = tmpStep.y;
                    canJump = false;
                }
                // On a hit the player stays at the last clear sub-step; a hit while falling counts
                // as landing and allows jumping, while a head bump only stops upward motion.
                if (hit) {
                    if (velocity.y < 0) canJump = true;
                    velocity.y = 0;
                }
            }
            // The jump is applied after gravity, so the player first moves up on the next update.
            if (canJump && wantJump) {
                velocity.y = JUMP_SPEED;
                canJump = false;
                if (sfx != null) sfx.play(SfxSynth.Sfx.JUMP);
            }
        }

        // Floor clamp (belt & suspenders)
        float feetY = position.y - EYE_HEIGHT;
        // Keeps a walking player's feet from going below y=0.
        if (!flyMode && feetY < 0) {
            position.y = EYE_HEIGHT;
            velocity.y = 0;
            canJump = true;
        }
        // Void respawn
        if (position.y < VOID_Y) { position.y = 80; velocity.y = 0; canJump = true; }

        // Footstep SFX
        boolean moving = Math.abs(wishMove.x) + Math.abs(wishMove.z) > 0.001f;
        if (moving && canJump && !flyMode) {
            stepTimer += delta;
            // Plays one step every 0.4 s of continuous grounded walking; stopping resets the
            // timer, so the next walk waits a full interval.
            if (stepTimer >= STEP_INTERVAL) {
                stepTimer = 0f;
                if (sfx != null) sfx.play(SfxSynth.Sfx.WALK);
            }
        } else stepTimer = 0f;

        if (camera != null) {
            camera.position.set(position.x, position.y, position.z);
            camera.update();
        }
    }

    /** Jump input doubles as "rise" while flying; down input descends while flying. */
    public void setMoveInputs(boolean wantJump, boolean wantDown) {
        // Jump and up share one input, so holding jump while flying makes the player rise.
        this.wantJump = wantJump; this.wantUp = wantJump; this.wantDown = wantDown;
    }

    public void setAutoJumpEnabled(boolean enabled) { this.autoJumpEnabled = enabled; }

    public static final float VOID_Y = -10f;

    private boolean wantJump = false;
    private boolean wantUp = false;
    private boolean wantDown = false;
    private boolean autoJumpEnabled = true;
    private long settleUntil = 0L;
    private float embeddedFor = 0f;
}
