/*
 * Keyboard-and-mouse player input. sampleHeld reads WASD, space and shift into wishMove and the
 * held flags while engaged, and applyMouseLook turns the captured pointer's motion into yaw and
 * pitch. The key, click and scroll callbacks fire Listener events. Holding Alt frees the cursor
 * without disengaging, while losing pointer lock from outside during engagement drops engagement.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;

public final class DesktopInput extends GameInput {
  /**
   * Set by the first SPACE keyDown and cleared by keyUp, so auto-repeated key-downs don't fire
   * onJumpPressed again.
   */
  private boolean spaceDown;
  /**
   * Reused buffer for the per-frame pointer delta.
   */
  private final float[] look = new float[2];

  public DesktopInput(Listener listener) {
    super(listener);
  }

  @Override
  public boolean keyUp(int keycode) {
    if (keycode == Input.Keys.SPACE) spaceDown = false;
    return false;
  }

  @Override
  public void sampleHeld(Camera camera) {
    wishMove.set(0, 0, 0);

    boolean altDown = Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT)
        || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT);
    // Alt is mirrored into freeCursor only while engaged and unblocked, and the lock is reapplied
    // on each change; when not engaged, freeCursor is simply reset.
    if (engaged && !inputBlocked && altDown != freeCursor) {
      freeCursor = altDown;
      applyCursorState();
    } else if (!engaged && freeCursor) {
      freeCursor = false;
    }

    // If the pointer lock was lost while it should be held, the player is disengaged and the
    // listener told.
    if (engaged && !inputBlocked && !freeCursor && !PointerLock.locked()) {
      engaged = false;
      if (listener != null) listener.onEngagementChanged(false);
    }

    if (!engaged || inputBlocked) {
      wantJumpOrUp = false;
      wantDown = false;
      return;
    }
    prepareMoveAxes(camera);

    // Opposite keys cancel and diagonals sum to a longer vector; wishMove is left unnormalized.
    if (Gdx.input.isKeyPressed(Input.Keys.W)) wishMove.add(forward);
    if (Gdx.input.isKeyPressed(Input.Keys.S)) wishMove.sub(forward);
    if (Gdx.input.isKeyPressed(Input.Keys.A)) wishMove.sub(right);
    if (Gdx.input.isKeyPressed(Input.Keys.D)) wishMove.add(right);

    wantJumpOrUp = Gdx.input.isKeyPressed(Input.Keys.SPACE);
    wantDown = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
        || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
  }

  @Override
  public void applyMouseLook(Camera camera, float dt) {
    // The delta is drained every frame, even when unused, so motion gathered while not looking
    // can't turn the camera later.
    PointerLock.delta(look);
    if (!engaged || inputBlocked || freeCursor) return;
    float dx = look[0];
    float dy = look[1];
    // Pointer units times sensitivity give degrees: 100 units to the right at 0.28 lower yaw by 28
    // degrees.
    yaw -= dx * mouseSensitivity;
    pitch += (invertY ? 1f : -1f) * dy * mouseSensitivity;
    pitch = Math.max(-89f, Math.min(89f, pitch));
    applyOrientationToCamera(camera);
  }

  @Override
  public boolean keyDown(int keycode) {
    // While input is blocked only ESCAPE gets through, and it is still reported as unhandled.
    if (inputBlocked) {
      if (keycode == Input.Keys.ESCAPE && listener != null) listener.onEscape();
      return false;
    }
    switch (keycode) {
      case Input.Keys.T:
        if (listener != null) listener.onOpenChat();
        return true;
      case Input.Keys.SLASH:
        if (listener != null) listener.onOpenCommandLine();
        return true;
      case Input.Keys.ESCAPE:
        if (listener != null) listener.onEscape();
        return true;
      case Input.Keys.F:
        if (listener != null) listener.onToggleFly();
        return true;
      case Input.Keys.SPACE:
        // SPACE returns false so the key stays visible to later processors; holding it for jumping
        // is polled in sampleHeld.
        if (!spaceDown && listener != null) listener.onJumpPressed();
        spaceDown = true;
        return false;
      case Input.Keys.NUM_1:
        notifySlot(0);
        return true;
      case Input.Keys.NUM_2:
        notifySlot(1);
        return true;
      case Input.Keys.NUM_3:
        notifySlot(2);
        return true;
      case Input.Keys.NUM_4:
        notifySlot(3);
        return true;
      case Input.Keys.NUM_5:
        notifySlot(4);
        return true;
      case Input.Keys.NUM_6:
        notifySlot(5);
        return true;
      case Input.Keys.NUM_7:
        notifySlot(6);
        return true;
      case Input.Keys.NUM_8:
        notifySlot(7);
        return true;
      case Input.Keys.NUM_9:
        notifySlot(8);
        return true;
      default:
        return false;
    }
  }

  private void notifySlot(int slot) {
    if (listener != null) listener.onSelectSlot(slot);
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    // Clicks pass through while the cursor is freed with Alt.
    if (freeCursor) return false;
    // A click that engages or relocks the pointer is consumed and does not attack or use.
    if (!engaged || !PointerLock.locked()) {
      engage(true);
      return true;
    }
    if (inputBlocked) return false;
    if (button == Input.Buttons.LEFT && listener != null) listener.onAttack();
    if (button == Input.Buttons.RIGHT && listener != null) listener.onUse();
    return true;
  }

  @Override
  public boolean scrolled(float amountX, float amountY) {
    // Scroll is consumed but ignored until engaged; a purely horizontal scroll steps nothing.
    if (!engaged) return true;
    if (listener != null && amountY != 0) listener.onWheel(amountY > 0 ? 1 : -1);
    return true;
  }
}
