/*
 * Turns the first connected gamepad into the shared player input. Each frame sampleHeld polls
 * sticks and buttons into wishMove and the jump/down flags, and fires Listener events on press
 * edges. applyMouseLook turns the right stick into yaw and pitch and points the camera. Press
 * edges are found by comparing against the last polled state in btnPrev and the trigger flags,
 * which are reset when a pad connects or the active one leaves. The pad is re-chosen lazily
 * through isActive, and buttonDown adopts whichever pad reported a press and dispatches it at
 * once.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;

import java.util.HashMap;

/**
 * Gamepad layout (typical mapping):
 * <ul>
 *   <li>A — jump / up</li>
 *   <li>B — down</li>
 *   <li>X — attack</li>
 *   <li>Y — use</li>
 *   <li>Left stick — move</li>
 *   <li>Right stick — look</li>
 *   <li>L2 / R2 — previous / next hotbar slot</li>
 *   <li>L1 / R1 — previous / next hotbar slot</li>
 *   <li>L3 — toggle fly</li>
 *   <li>Start — chat</li>
 *   <li>Back — escape</li>
 *   <li>D-pad — hotbar slots 1–4</li>
 * </ul>
 */
public final class ControllerInput extends GameInput {
  /**
   * Stick readings with magnitude below this count as zero, so a resting stick neither walks nor
   * turns.
   */
  private static final float DEADZONE = 0.18f;
  /**
   * Scaled by sensitivity and frame time: full right-stick deflection at the default 0.65
   * sensitivity turns 0.65 × 600 = 390 degrees per second.
   */
  private static final float LOOK_SPEED = 600f; // degrees / sec
  /**
   * A trigger level above this counts as pressed; the level comes from triggerLevel or is forced
   * to 1 by the digital L2/R2 button.
   */
  private static final float TRIGGER_THRESHOLD = 0.55f;

  private Controller controller;

  /**
   * Last polled state per button code, read and updated only by buttonEdge; a missing entry counts
   * as released.
   */
  private final HashMap<Integer, Boolean> btnPrev = new HashMap<>();
  /**
   * Whether each trigger was over the threshold on the previous poll, so a hotbar step fires once
   * per pull.
   */
  private boolean ltPrev;
  private boolean rtPrev;
  /**
   * Seconds until a held X fires another attack; counts down on every sampleHeld call, even while
   * X is released.
   */
  private float attackRepeat;
  /**
   * True while X was held on the previous poll; a fresh press fires at once regardless of
   * attackRepeat.
   */
  private boolean attackHeld;

  public ControllerInput(Listener listener) {
    super(listener);
    refreshController();
  }

  /** True while a pad is connected and should drive the player. */
  public boolean isActive() {
    refreshController();
    return controller != null;
  }

  /**
   * Keeps the current pad while it is still connected; otherwise takes the first connected one in
   * Controllers order and logs its mapping, or leaves the field null when none is connected.
   */
  private void refreshController() {
    if (controller != null && controller.isConnected()) return;
    controller = null;
    for (Controller c : Controllers.getControllers()) {
      if (c.isConnected()) {
        controller = c;
        logMapping(c);
        return;
      }
    }
  }

  /**
   * Switches only to a non-null, connected pad, otherwise the current choice stays; btnPrev is not
   * cleared here.
   */
  private void adoptController(Controller c) {
    if (c != null && c.isConnected()) {
      controller = c;
      logMapping(c);
    }
  }

  /**
   * Writes the pad name and its button and axis codes to the app log.
   */
  private static void logMapping(Controller c) {
    ControllerMapping m = c.getMapping();
    Gdx.app.log(
        "ControllerInput",
        String.format(
            "pad=%s A=%d B=%d X=%d Y=%d LB=%d RB=%d L2=%d R2=%d LS=%d RS=%d "
                + "Start=%d Back=%d DPad U=%d D=%d L=%d R=%d axis LX=%d LY=%d RX=%d RY=%d",
            c.getName(),
            m.buttonA, m.buttonB, m.buttonX, m.buttonY,
            m.buttonL1, m.buttonR1, m.buttonL2, m.buttonR2,
            m.buttonLeftStick, m.buttonRightStick,
            m.buttonStart, m.buttonBack,
            m.buttonDpadUp, m.buttonDpadDown, m.buttonDpadLeft, m.buttonDpadRight,
            m.axisLeftX, m.axisLeftY, m.axisRightX, m.axisRightY));
  }

  @Override
  public void sampleHeld(Camera camera) {
    // Movement and held flags are cleared first so a missing pad or blocked input leaves the
    // player standing still.
    wishMove.set(0, 0, 0);
    wantJumpOrUp = false;
    wantDown = false;
    if (!isActive() || inputBlocked) return;

    ControllerMapping m = controller.getMapping();
    // Fills forward and right from the camera's horizontal heading before the stick is projected
    // onto them.
    prepareMoveAxes(camera);

    float lx = stickAxis(controller, m.axisLeftX);
    float ly = stickAxis(controller, m.axisLeftY);
    // Stick X scales right and stick Y scales forward, with Y negated so a negative reading moves
    // ahead; the two add up, so a full diagonal gives a vector longer than one.
    if (Math.abs(lx) > DEADZONE) wishMove.add(right.x * lx, 0f, right.z * lx);
    if (Math.abs(ly) > DEADZONE) wishMove.add(forward.x * -ly, 0f, forward.z * -ly);

    wantJumpOrUp = pressed(m.buttonA);
    // Held A drives wantJumpOrUp every frame, while onJumpPressed fires only on the poll where A
    // goes down.
    if (buttonEdge(m.buttonA) && listener != null) listener.onJumpPressed();

    wantDown = pressed(m.buttonB);

    // Auto-repeat: a new press attacks at once and sets a 0.18 s delay; while X stays held another
    // attack fires each time the countdown reaches zero, about every 11 frames at 60 fps.
    attackRepeat -= Gdx.graphics.getDeltaTime();
    if (pressed(m.buttonX)) {
      if (!attackHeld || attackRepeat <= 0f) {
        if (listener != null) listener.onAttack();
        attackRepeat = 0.18f;
      }
      attackHeld = true;
    } else {
      attackHeld = false;
    }
    // Y, L1, R1, L3, Start, Back and the D-pad are one-shot actions that arrive as buttonDown
    // events (handleButton); polling them here as well would fire each press twice.

    // Both calls pass -1 as the mapped axis, so the levels always come from axes 4 and 5.
    float lt = triggerLevel(controller, -1, 4);
    float rt = triggerLevel(controller, -1, 5);
    // Pads that report the triggers only as buttons still register: a pressed L2 or R2 forces the
    // level to 1.
    if (lt <= TRIGGER_THRESHOLD && pressed(m.buttonL2)) lt = 1f;
    if (rt <= TRIGGER_THRESHOLD && pressed(m.buttonR2)) rt = 1f;
    // A step fires only when the level crosses above the threshold; holding a trigger does not
    // repeat.
    if (lt > TRIGGER_THRESHOLD && !ltPrev && listener != null) listener.onWheel(-1);
    if (rt > TRIGGER_THRESHOLD && !rtPrev && listener != null) listener.onWheel(1);
    ltPrev = lt > TRIGGER_THRESHOLD;
    rtPrev = rt > TRIGGER_THRESHOLD;
  }

  @Override
  public void applyMouseLook(Camera camera, float dt) {
    if (!isActive() || inputBlocked) return;

    ControllerMapping m = controller.getMapping();
    // Falls back to mouseSensitivity when controllerSensitivity is zero or negative.
    float sens = controllerSensitivity > 0f ? controllerSensitivity : mouseSensitivity;
    float rx = stickAxis(controller, m.axisRightX);
    float ry = stickAxis(controller, m.axisRightY);
    if (Math.abs(rx) > DEADZONE) yaw -= rx * sens * LOOK_SPEED * dt;
    // invertY flips the sign; by default a negative stick Y raises pitch.
    if (Math.abs(ry) > DEADZONE) pitch += (invertY ? 1f : -1f) * ry * sens * LOOK_SPEED * dt;
    // Pitch stays within ±89 degrees so the look direction never lines up with the fixed up vector
    // set in applyOrientationToCamera.
    pitch = MathUtils.clamp(pitch, -89f, 89f);

    applyOrientationToCamera(camera);
  }

  /**
   * Event-driven entry: adopts the pad that reported the press, then dispatches the code; returns
   * true only when handleButton knows the code, and false while input is blocked or no pad is
   * active.
   */
  public boolean buttonDown(Controller controller, int buttonCode) {
    if (inputBlocked) return false;
    adoptController(controller);
    if (!isActive()) return false;
    return handleButton(buttonCode);
  }

  /**
   * Only the one-shot actions are handled here; A, B, X and the triggers are read by polling in
   * sampleHeld, so their codes fall through to false.
   */
  private boolean handleButton(int buttonCode) {
    ControllerMapping m = controller.getMapping();
    if (buttonCode == m.buttonY) {
      if (listener != null) listener.onUse();
      return true;
    }
    if (buttonCode == m.buttonL1) {
      if (listener != null) listener.onWheel(-1);
      return true;
    }
    if (buttonCode == m.buttonR1) {
      if (listener != null) listener.onWheel(1);
      return true;
    }
    if (buttonCode == m.buttonStart) {
      if (listener != null) listener.onOpenChat();
      return true;
    }
    if (buttonCode == m.buttonBack) {
      if (listener != null) listener.onEscape();
      return true;
    }
    if (buttonCode == m.buttonLeftStick) {
      if (listener != null) listener.onToggleFly();
      return true;
    }
    if (buttonCode == m.buttonDpadUp) {
      notifySlot(0);
      return true;
    }
    if (buttonCode == m.buttonDpadDown) {
      notifySlot(1);
      return true;
    }
    if (buttonCode == m.buttonDpadLeft) {
      notifySlot(2);
      return true;
    }
    if (buttonCode == m.buttonDpadRight) {
      notifySlot(3);
      return true;
    }
    return false;
  }

  /**
   * True only on the poll where a mapped button goes from released to pressed; the current state
   * is stored for the next call, and unmapped codes never trigger and leave btnPrev untouched.
   */
  private boolean buttonEdge(int code) {
    if (!mapped(code)) return false;
    boolean now = controller.getButton(code);
    boolean prev = Boolean.TRUE.equals(btnPrev.get(code));
    btnPrev.put(code, now);
    return now && !prev;
  }

  /**
   * A code of -1 or any other negative value means the mapping has no such button or axis.
   */
  private static boolean mapped(int code) {
    return code != -1 && code >= 0;
  }

  private static boolean pressed(Controller c, int code) {
    return mapped(code) && c.getButton(code);
  }

  private boolean pressed(int code) {
    return pressed(controller, code);
  }

  /**
   * Returns 0 for an unmapped axis or a reading inside the deadzone, else the raw value: 0.1
   * becomes 0 and -0.6 stays -0.6.
   */
  private static float stickAxis(Controller c, int axis) {
    if (!mapped(axis)) return 0f;
    float v = c.getAxis(axis);
    return Math.abs(v) < DEADZONE ? 0f : v;
  }

  /**
   * Uses the mapped axis when it is non-negative, else the fallback.
   */
  private static float triggerLevel(Controller c, int mapped, int fallback) {
    int axis = mapped(mapped) ? mapped : fallback;
    float v = c.getAxis(axis);
    // Negative readings are remapped into 0..1, so -1 becomes 0 and -0.2 becomes 0.4; readings of
    // zero or above are returned unchanged.
    if (v < 0f) v = (1f + v) * 0.5f; // XInput-style -1..1 → 0..1
    return v;
  }

  private void notifySlot(int slot) {
    if (listener != null) listener.onSelectSlot(slot);
  }

  public void onControllerConnected(Controller c) {
    // Edge state is reset so nothing recorded for the previous pad carries over.
    adoptController(c);
    clearButtonState();
  }

  public void onControllerDisconnected(Controller c) {
    // Edge state is cleared only when the active pad is the one leaving; a replacement is then
    // sought among the remaining connected pads.
    if (controller == c) {
      controller = null;
      clearButtonState();
    }
    refreshController();
  }

  private void clearButtonState() {
    btnPrev.clear();
    ltPrev = false;
    rtPrev = false;
    attackHeld = false;
  }

  @Override
  public void dispose() {
    // Only drops the pad reference; the next isActive call picks a connected pad again.
    controller = null;
  }
}
