/*
 * Acts as one GameInput that forwards each call to the primary or the pad, chosen per call by
 * pad.isActive(), and copies the chosen source's results back into its own fields for callers.
 * Before every sample it pushes its own sensitivity and invert settings onto both sources, then
 * passes yaw and pitch across when the active source changes. Keyboard and mouse events always go
 * to primary, while controller callbacks come through the listener registered in the constructor
 * and removed in dispose.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Camera;

/**
 * Routes input to either the primary {@link GameInput} or the {@link ControllerInput},
 * depending on whether the controller is active.
 *
 * <p>When the active source changes, yaw and pitch are carried over so the view does not jump.</p>
 */
public final class CompositeInput extends GameInput implements ControllerListener {
    private final GameInput primary;
    private final ControllerInput pad;
    /**
     * Which source was active at the last sync, used to detect the frame on which the source
     * switches.
     */
    private boolean wasPadActive;

    public CompositeInput(GameInput primary, ControllerInput pad) {
        super(primary.listener);
        this.primary = primary;
        this.pad = pad;
        Controllers.addListener(this);
    }

    public boolean isControllerActive() { return pad.isActive(); }

    private GameInput active() { return pad.isActive() ? pad : primary; }

    private void syncOrientationToActive() {
        GameInput a = active();
        // Copying happens only on the switch: the pad takes primary's yaw and pitch once, and
        // later frames leave each source's orientation alone.
        if (a == pad && !wasPadActive) {
            pad.yaw = primary.yaw;
            pad.pitch = primary.pitch;
        } else if (a == primary && wasPadActive) {
            primary.yaw = pad.yaw;
            primary.pitch = pad.pitch;
        }
        // Updated on every call, so the second sync in the same frame sees no change and copies
        // nothing.
        wasPadActive = (a == pad);
    }

    // ---- camera: delegate to the active source ----
    @Override public void sampleHeld(Camera camera) {
        // Mirror settings onto both inputs so switching keeps the same feel.
        pad.mouseSensitivity = this.mouseSensitivity;
        // controllerSensitivity goes only to the pad; primary receives just the mouse sensitivity
        // and invertY.
        pad.controllerSensitivity = this.controllerSensitivity;
        pad.invertY = this.invertY;
        primary.mouseSensitivity = this.mouseSensitivity;
        primary.invertY = this.invertY;

        // Syncing must come before delegating so a newly active source starts from the previous
        // view angles.
        syncOrientationToActive();
        active().sampleHeld(camera);
        // Cursor state always comes from primary, even while the pad drives movement.
        this.engaged = primary.engaged;
        this.freeCursor = primary.freeCursor;
        this.wishMove.set(active().wishMove);
        this.wantJumpOrUp = active().wantJumpOrUp;
        this.wantDown = active().wantDown;
    }

    @Override public void applyMouseLook(Camera camera, float deltaTimeSeconds) {
        pad.mouseSensitivity = this.mouseSensitivity;
        pad.controllerSensitivity = this.controllerSensitivity;
        pad.invertY = this.invertY;
        primary.mouseSensitivity = this.mouseSensitivity;
        primary.invertY = this.invertY;

        syncOrientationToActive();
        active().applyMouseLook(camera, deltaTimeSeconds);
        // Stored so code reading the composite's own fields sees the angles just applied.
        this.yaw = active().getYaw();
        this.pitch = active().getPitch();
    }

    @Override public float getYaw() { return active().getYaw(); }
    @Override public float getPitch() { return active().getPitch(); }
    /**
     * Only primary is engaged; the pad's state is left untouched.
     */
    @Override public void engage(boolean e) { primary.engage(e); this.engaged = primary.engaged; }

    @Override public void setInputBlocked(boolean b) {
        this.inputBlocked = b;
        primary.setInputBlocked(b);
        // Both sources are blocked, so switching source cannot get past the block.
        pad.setInputBlocked(b);
    }

    @Override public void applyCursorState() { primary.applyCursorState(); }
    @Override public void renderControls() { if (!pad.isActive()) primary.renderControls(); }

    // ---- route keyboard/mouse/touch events to primary; touches are ignored while the pad is active ----
    @Override public boolean keyDown(int k) { return primary.keyDown(k); }
    @Override public boolean keyUp(int k) { return primary.keyUp(k); }
    @Override public boolean keyTyped(char c) { return primary.keyTyped(c); }
    /**
     * While the pad is active, touches are reported as not handled and never reach primary.
     */
    @Override public boolean touchDown(int x, int y, int p, int b) { return pad.isActive() ? false : primary.touchDown(x, y, p, b); }
    @Override public boolean touchUp(int x, int y, int p, int b) { return pad.isActive() ? false : primary.touchUp(x, y, p, b); }
    @Override public boolean touchDragged(int x, int y, int p) { return pad.isActive() ? false : primary.touchDragged(x, y, p); }
    @Override public boolean mouseMoved(int x, int y) { return primary.mouseMoved(x, y); }
    @Override public boolean scrolled(float ax, float ay) { return primary.scrolled(ax, ay); }

    // ---- controller: button presses and connection changes go to the pad ----
    @Override public boolean buttonDown(Controller c, int buttonCode) { return pad.buttonDown(c, buttonCode); }
    /**
     * Button releases and axis motion are reported as unhandled.
     */
    @Override public boolean buttonUp(Controller c, int buttonCode) { return false; }
    @Override public boolean axisMoved(Controller c, int axis, float v) { return false; }
    @Override public void connected(Controller c) { pad.onControllerConnected(c); }
    @Override public void disconnected(Controller c) { pad.onControllerDisconnected(c); }

    @Override public void dispose() {
        // The listener is removed first so no controller callback reaches the pad after it is
        // disposed.
        Controllers.removeListener(this);
        primary.dispose();
        pad.dispose();
    }
}
