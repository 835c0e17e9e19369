/*
 * Turns raw touch events into movement, look, jumping, hotbar selection and attack/use for the
 * mobile scheme, and draws the on-screen controls. touchDown routes each new finger to the hotbar,
 * a button, the floating joystick or the look zone, and may also start a world tap. touchDragged
 * feeds the joystick offset or the look accumulators. The per-frame sampleHeld and applyMouseLook
 * calls consume that state. All positions use a bottom-left origin via toAy, and recomputeLayout
 * rebuilds button geometry from the current screen size before hit tests and drawing.
 */
package cloud.cyritro.mycraft.input;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.ui.Fonts;
import cloud.cyritro.mycraft.ui.MobileUi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;

/** Mobile scheme: left thumbstick + on-screen action buttons, taps in the world attack or use. */
public final class TouchInput extends GameInput {
    /**
     * Dead zone as a fraction of the joystick radius; smaller deflections on either axis count as
     * zero.
     */
    private static final float JOY_DEAD = 0.12f;
    /**
     * Movement allowed before a world tap is cancelled, in unscaled pixels; multiplied by uiScale
     * when checked.
     */
    private static final float TAP_SLOP_BASE = 18f;
    private static final long TAP_MAX_MS = 280L;
    /**
     * Button indices address the parallel btnX/btnY/btnR/btnHeld arrays and the label array in
     * renderControls, so their order must match.
     */
    private static final int BTN_JUMP = 0;
    private static final int BTN_DOWN = 1;
    private static final int BTN_FLY = 2;
    private static final int BTN_BLOCK_PREV = 3;
    private static final int BTN_BLOCK_NEXT = 4;
    private static final int BTN_CHAT = 5;
    private static final int BTN_MENU = 6;
    private static final int BTN_COUNT = 7;

    private final ShapeRenderer shapes = new ShapeRenderer();
    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();
    private final GameSettings settings;
    /**
     * Scratch output for MobileUi.hotbarBounds as x, y and slot size; both recomputeLayout and
     * hotbarSlotAt overwrite it.
     */
    private final int[] hbBounds = new int[3];
    private final float[] btnX = new float[BTN_COUNT];
    private final float[] btnY = new float[BTN_COUNT];
    private final float[] btnR = new float[BTN_COUNT];
    private final boolean[] btnHeld = new boolean[BTN_COUNT];
    /** The finger that holds each button, so its lift releases the button wherever it ends. */
    private final int[] btnPointer = new int[BTN_COUNT];

    private float screenW;
    private float screenH;
    /**
     * Pointer ids owning the joystick and the look drag; -1 means no finger holds that role.
     */
    private int movePointer = -1;
    private int lookPointer = -1;
    private float joyCenterX;
    private float joyCenterY;
    private float joyRadius;
    private float joyKnobX;
    private float joyKnobY;
    private float moveX;
    private float moveZ;
    /**
     * Look drag in pixels gathered between frames and consumed by applyMouseLook.
     */
    private float lookAccumX;
    private float lookAccumY;
    private float uiScale = 1f;

    private int worldTapPointer = -1;
    private float worldTapX;
    private float worldTapY;
    private long worldTapTimeMs;
    private boolean worldTapCancelled;

    /**
     * Touch has no cursor to capture, so input starts engaged and applyCursorState does nothing.
     */
    public TouchInput(Listener listener, GameSettings settings) {
        super(listener);
        this.settings = settings;
        this.engaged = true;
    }

    @Override
    public void applyCursorState() {}

    @Override
    public void sampleHeld(Camera camera) {
        wishMove.set(0f, 0f, 0f);
        if (!engaged || inputBlocked) {
            wantJumpOrUp = false;
            wantDown = false;
            return;
        }
        prepareMoveAxes(camera);
        // Diagonal full deflection (1, 1) gives a squared length of 2, so the vector is normalized
        // to keep diagonal speed equal to straight speed.
        if (Math.abs(moveX) > JOY_DEAD || Math.abs(moveZ) > JOY_DEAD) {
            // moveZ is positive when the knob is above centre (bottom-left origin), which maps to
            // forward.
            wishMove.add(forward.x * moveZ + right.x * moveX, 0f, forward.z * moveZ + right.z * moveX);
            if (wishMove.len2() > 1f) wishMove.nor();
        }
        wantJumpOrUp = btnHeld[BTN_JUMP];
        wantDown = btnHeld[BTN_DOWN];
    }

    @Override
    public void applyMouseLook(Camera camera, float dt) {
        // Dropping accumulated drag while blocked keeps the view from jumping once input resumes.
        if (!engaged || inputBlocked) {
            lookAccumX = 0f;
            lookAccumY = 0f;
            return;
        }
        if (lookAccumX != 0f || lookAccumY != 0f) {
            yaw -= lookAccumX * mouseSensitivity;
            pitch += (invertY ? 1f : -1f) * lookAccumY * mouseSensitivity;
            // Pitch is held within ±89 degrees so the view never flips past straight up or down.
            pitch = Math.max(-89f, Math.min(89f, pitch));
            lookAccumX = 0f;
            lookAccumY = 0f;
            applyOrientationToCamera(camera);
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Layout is rebuilt before hit testing because a touch can arrive before the first render
        // or after a resize.
        if (inputBlocked) return false;
        float ay = toAy(screenY);
        recomputeLayout();
        int hbSlot = hotbarSlotAt(screenX, ay);
        if (hbSlot >= 0) {
            if (listener != null) listener.onSelectSlot(hbSlot);
            return true;
        }
        int btn = buttonAt(screenX, ay);
        if (btn >= 0) {
            btnHeld[btn] = true;
            btnPointer[btn] = pointer;
            if (btn == BTN_JUMP && listener != null) listener.onJumpPressed();
            if (btn == BTN_FLY && listener != null) listener.onToggleFly();
            else if (btn == BTN_BLOCK_PREV && listener != null) listener.onWheel(-1);
            else if (btn == BTN_BLOCK_NEXT && listener != null) listener.onWheel(1);
            else if (btn == BTN_CHAT && listener != null) listener.onOpenChat();
            else if (btn == BTN_MENU && listener != null) listener.onEscape();
            return true;
        }
        // The joystick zone covers the left 40% of the width and the lower half of the screen; the
        // joystick then recentres on the touch point rather than its home position.
        boolean inJoyZone = screenX < screenW * 0.4f && ay < screenH * 0.5f;
        if (inJoyZone && movePointer < 0) {
            movePointer = pointer;
            joyCenterX = screenX;
            joyCenterY = ay;
            joyKnobX = screenX;
            joyKnobY = ay;
            updateJoystick(screenX, ay);
        }
        // The look zone starts at 45% of the width, so it never overlaps the joystick zone;
        // touches in the strip between them only start a world tap.
        if (screenX >= screenW * 0.45f && lookPointer < 0) {
            lookPointer = pointer;
        }
        // Every touch not taken by the hotbar or a button starts a candidate tap, replacing any
        // earlier candidate from another finger.
        beginWorldTap(pointer, screenX, ay);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (inputBlocked) return false;
        float ay = toAy(screenY);
        if (pointer == movePointer) {
            updateJoystick(screenX, ay);
            cancelWorldTap(pointer, screenX, ay);
            return true;
        }
        if (pointer == lookPointer) {
            // Per-pointer deltas from Gdx are used rather than differences of screenX, so other
            // fingers cannot disturb this one.
            lookAccumX += Gdx.input.getDeltaX(pointer);
            lookAccumY += Gdx.input.getDeltaY(pointer);
            cancelWorldTap(pointer, screenX, ay);
            return true;
        }
        cancelWorldTap(pointer, screenX, ay);
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Read before the ids below are reset to -1.
        boolean handled = pointer == movePointer || pointer == lookPointer || pointer == worldTapPointer;
        if (pointer == movePointer) {
            movePointer = -1;
            moveX = 0f;
            moveZ = 0f;
            joyKnobX = joyCenterX;
            joyKnobY = joyCenterY;
        }
        if (pointer == lookPointer) lookPointer = -1;
        // The tap is resolved before the buttons are released below, using the lift x to choose
        // attack or use.
        finishWorldTap(pointer, screenX);
        for (int btn = 0; btn < BTN_COUNT; btn++) {
            if (btnHeld[btn] && btnPointer[btn] == pointer) btnHeld[btn] = false;
        }
        return handled;
    }

    @Override
    public void renderControls() {
        if (inputBlocked) return;
        recomputeLayout();
        // Projections match the bottom-left coordinate system produced by toAy, so layout values
        // are drawn as they are hit-tested.
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, screenW, screenH);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, screenW, screenH);
        font.getData().setScale(uiScale * 0.72f);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(1f, 1f, 1f, 0.28f);
        shapes.circle(joyCenterX, joyCenterY, joyRadius);
        shapes.setColor(1f, 1f, 1f, 0.32f);
        shapes.circle(joyKnobX, joyKnobY, joyRadius * 0.36f);
        String[] labels = {"Jump", "Down", "Fly", "<", ">", "Chat", "Menu"};
        for (int i = 0; i < BTN_COUNT; i++) {
            // A held button is drawn darker and its inner ring brighter (alpha 0.72 plus 0.12
            // instead of 0.42 plus 0.12).
            float a = btnHeld[i] ? 0.72f : 0.42f;
            shapes.setColor(0.08f, 0.08f, 0.1f, a);
            shapes.circle(btnX[i], btnY[i], btnR[i]);
            shapes.setColor(0.35f, 0.82f, 1f, 0.12f + a);
            shapes.circle(btnX[i], btnY[i], btnR[i] * 0.9f);
        }
        shapes.end();
        batch.begin();
        font.setColor(Color.WHITE);
        for (int i = 0; i < BTN_COUNT; i++) {
            layout.setText(font, labels[i]);
            font.draw(batch, labels[i], btnX[i] - layout.width / 2f, btnY[i] + layout.height / 2f);
        }
        batch.end();
    }

    @Override
    public void dispose() {
        shapes.dispose();
        batch.dispose();
        font.dispose();
    }

    private void beginWorldTap(int pointer, float x, float y) {
        worldTapPointer = pointer;
        worldTapX = x;
        worldTapY = y;
        worldTapTimeMs = System.currentTimeMillis();
        worldTapCancelled = false;
    }

    private void cancelWorldTap(int pointer, float x, float y) {
        if (pointer != worldTapPointer || worldTapCancelled) return;
        // With uiScale 2 the slop is 36 px; a move of (30, 30) gives 1800 > 1296, so the tap is
        // cancelled.
        float slop = TAP_SLOP_BASE * uiScale;
        float dx = x - worldTapX;
        float dy = y - worldTapY;
        if (dx * dx + dy * dy > slop * slop) worldTapCancelled = true;
    }

    private void finishWorldTap(int pointer, float x) {
        // Any release of the tracking finger clears worldTapPointer, even when no action fires.
        if (pointer != worldTapPointer || worldTapCancelled || listener == null) {
            if (pointer == worldTapPointer) worldTapPointer = -1;
            return;
        }
        long dt = System.currentTimeMillis() - worldTapTimeMs;
        // A tap counts only if it ends within 280 ms and started outside the enlarged joystick
        // circle, the hotbar and every button.
        if (dt <= TAP_MAX_MS
                && !inJoystickArea(worldTapX, worldTapY)
                && hotbarSlotAt(worldTapX, worldTapY) < 0
                && buttonAt(worldTapX, worldTapY) < 0) {
            // The side is chosen by the lift position: on a 1000 px wide screen, lifting at x =
            // 700 gives onUse and at x = 300 gives onAttack.
            if (x < screenW * 0.5f) listener.onAttack();
            else listener.onUse();
        }
        worldTapPointer = -1;
    }

    private boolean inJoystickArea(float x, float y) {
        float dx = x - joyCenterX;
        float dy = y - joyCenterY;
        // The circle is 15% larger than the drawn joystick, so taps just beside its rim are also
        // ignored.
        float r = joyRadius * 1.15f;
        return dx * dx + dy * dy <= r * r;
    }

    private void recomputeLayout() {
        screenW = Gdx.graphics.getWidth();
        screenH = Gdx.graphics.getHeight();
        uiScale = MobileUi.uiScale((int) screenW, (int) screenH, settings);
        joyRadius = 88f * uiScale;
        // The joystick returns to its home corner only while no finger owns it; during a drag it
        // stays where the touch began.
        if (movePointer < 0) {
            // At uiScale 1 the radius is 88 and the home centre is (116, 116).
            joyCenterX = joyRadius + 28f * uiScale;
            joyCenterY = joyRadius + 28f * uiScale;
            joyKnobX = joyCenterX;
            joyKnobY = joyCenterY;
        }
        float mainR = 54f * uiScale;
        float subR = 40f * uiScale;
        float smallR = 34f * uiScale;
        float pad = 16f * uiScale;
        float rightX = screenW - mainR - pad;
        float bottomY = mainR + pad;
        btnR[BTN_JUMP] = mainR;
        btnX[BTN_JUMP] = rightX;
        btnY[BTN_JUMP] = bottomY;

        btnR[BTN_DOWN] = smallR;
        btnX[BTN_DOWN] = rightX;
        // Jump, Down and Fly stack upward in the bottom-right corner; at uiScale 1 and pad 16,
        // Jump sits at y 70, Down at y 138.4 and Fly at y 193.2.
        btnY[BTN_DOWN] = bottomY + mainR + pad * 0.9f;

        btnR[BTN_FLY] = subR;
        btnX[BTN_FLY] = rightX;
        btnY[BTN_FLY] = bottomY + mainR + smallR + pad * 2.2f;

        btnR[BTN_MENU] = smallR;
        btnX[BTN_MENU] = pad + smallR;
        btnY[BTN_MENU] = screenH - smallR - pad;

        btnR[BTN_CHAT] = smallR;
        btnX[BTN_CHAT] = pad + smallR + (smallR + pad) * 1.6f;
        btnY[BTN_CHAT] = screenH - smallR - pad;

        MobileUi.hotbarBounds((int) screenW, (int) screenH, settings, hbBounds);
        int hbX = hbBounds[0];
        int hbY = hbBounds[1];
        int slot = hbBounds[2];
        // The block-cycle buttons flank the nine-slot hotbar and are at least subR in radius,
        // growing with slot size.
        float cycleR = Math.max(subR, slot * 0.42f);
        btnR[BTN_BLOCK_PREV] = cycleR;
        btnX[BTN_BLOCK_PREV] = hbX - cycleR - pad;
        btnY[BTN_BLOCK_PREV] = hbY + slot * 0.5f;
        btnR[BTN_BLOCK_NEXT] = cycleR;
        btnX[BTN_BLOCK_NEXT] = hbX + slot * Hotbar.SLOTS + cycleR + pad;
        btnY[BTN_BLOCK_NEXT] = hbY + slot * 0.5f;
    }

    private void updateJoystick(int screenX, float ay) {
        float dx = screenX - joyCenterX;
        float dy = ay - joyCenterY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float max = joyRadius;
        // Drags past the rim are scaled back onto it: with radius 88 and an offset of (176, 0),
        // the knob rests at the rim and moveX is 1.
        if (dist > max) {
            float s = max / dist;
            dx *= s;
            dy *= s;
        }
        joyKnobX = joyCenterX + dx;
        joyKnobY = joyCenterY + dy;
        moveX = MathUtils.clamp(dx / max, -1f, 1f);
        moveZ = MathUtils.clamp(dy / max, -1f, 1f);
        // An offset of 8 px on a radius of 88 gives 0.09, below 0.12, so that axis reads zero.
        if (Math.abs(moveX) < JOY_DEAD) moveX = 0f;
        if (Math.abs(moveZ) < JOY_DEAD) moveZ = 0f;
    }

    private int buttonAt(float x, float y) {
        for (int i = 0; i < BTN_COUNT; i++) {
            float dx = x - btnX[i];
            float dy = y - btnY[i];
            float r = btnR[i];
            // The first matching index wins, so if buttons overlap the lower index takes the
            // touch.
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    private int hotbarSlotAt(float x, float y) {
        MobileUi.hotbarBounds((int) screenW, (int) screenH, settings, hbBounds);
        int hbX = hbBounds[0];
        int hbY = hbBounds[1];
        int slot = hbBounds[2];
        float pad = 8f * uiScale;
        // The hit box extends 8·uiScale past the bar on each side; the int cast truncates toward
        // zero, so a touch slightly left of hbX maps to slot 0, while one just past the right edge
        // yields 9 and is rejected.
        if (x < hbX - pad || x > hbX + slot * Hotbar.SLOTS + pad) return -1;
        if (y < hbY - pad || y > hbY + slot + pad) return -1;
        int idx = (int) ((x - hbX) / slot);
        if (idx >= 0 && idx < Hotbar.SLOTS) return idx;
        return -1;
    }

    private static float toAy(int screenY) {
        // Flips libGDX's top-down touch y into the bottom-up space used by layout and rendering.
        return Gdx.graphics.getHeight() - screenY;
    }
}
