/*
 * Shared base for the platform input classes. It holds the look angles, the per-frame movement
 * wish and the held flags that gameplay reads, and turns yaw and pitch into a camera direction.
 * Subclasses fill these in sampleHeld and applyMouseLook and report one-shot actions through the
 * Listener. Pointer capture is driven through engage, setInputBlocked and applyCursorState.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

/**
 * Per-platform player input.
 * Gameplay reads {@link #wishMove}, {@link #getYaw()}, {@link #getPitch()},
 * {@link #wantJumpOrUp}, {@link #wantDown} each frame.
 */
public abstract class GameInput extends InputAdapter {
  /**
   * Callbacks for discrete actions; listener may be null, and every caller here checks before
   * calling.
   */
  public interface Listener {
    void onAttack();
    void onUse();
    void onSelectSlot(int slot);
    void onWheel(int direction);
    default void onJumpPressed() {}
    void onOpenChat();
    void onOpenCommandLine();
    void onEscape();
    void onToggleFly();
    default void onUnstuck() {}
    void onEngagementChanged(boolean engaged);
  }

  protected final Listener listener;
  protected final Vector3 forward = new Vector3();
  protected final Vector3 right = new Vector3();

  /**
   * Rebuilt from zero on every sampleHeld call; its y stays 0 because forward and right are
   * horizontal.
   */
  public final Vector3 wishMove = new Vector3();
  public boolean engaged;
  public boolean freeCursor;
  public boolean inputBlocked;
  public boolean wantJumpOrUp;
  public boolean wantDown;

  protected float yaw = 0f;
  protected float pitch = 0f;

  public float mouseSensitivity = 0.28f;
  /** Right-stick look sensitivity (used by {@link ControllerInput}). */
  public float controllerSensitivity = 0.65f;
  public boolean invertY = false;

  protected GameInput(Listener listener) {
    this.listener = listener;
  }

  public float getYaw() {
    return yaw;
  }

  public float getPitch() {
    return pitch;
  }

  public void engage(boolean on) {
    engaged = on;
    applyCursorState();
    if (listener != null) listener.onEngagementChanged(on);
  }

  public void applyCursorState() {
    // The pointer is captured only when engaged, not blocked and not freed; PointerLock is called
    // only on a change.
    boolean wantLock = engaged && !inputBlocked && !freeCursor;
    if (PointerLock.locked() != wantLock) PointerLock.set(wantLock);
  }

  public void setInputBlocked(boolean blocked) {
    inputBlocked = blocked;
    applyCursorState();
  }

  public void renderControls() {}

  public void dispose() {}

  protected void applyOrientationToCamera(Camera camera) {
    // Yaw 0 with pitch 0 points along +Z and yaw 90 along +X; positive pitch tilts toward +Y.
    float yawRad = (float) Math.toRadians(yaw);
    float pitchRad = (float) Math.toRadians(pitch);
    camera.direction.set(
        (float) (Math.cos(pitchRad) * Math.sin(yawRad)),
        (float) Math.sin(pitchRad),
        (float) (Math.cos(pitchRad) * Math.cos(yawRad)));
    camera.up.set(0, 1, 0);
    camera.update();
  }

  protected void prepareMoveAxes(Camera camera) {
    camera.direction.nor();
    forward.set(camera.direction.x, 0, camera.direction.z);
    // When looking almost straight up or down the horizontal part is tiny and is left unnormalized
    // rather than scaled up.
    if (forward.len2() > 1e-4f) forward.nor();
    // Forward × up: a heading of +Z gives right = (-1, 0, 0).
    right.set(forward).crs(0, 1, 0).nor();
  }

  public abstract void sampleHeld(Camera camera);

  public abstract void applyMouseLook(Camera camera, float dt);
}
