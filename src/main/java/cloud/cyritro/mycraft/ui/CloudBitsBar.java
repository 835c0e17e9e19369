/*
 * Draws a rounded, semi-transparent strip centered at the top of the screen. It holds the world
 * name, the CB balance and four shortcut buttons, laid out left to right after their total width
 * is summed for centering. render also records how tall the strip is, including a desktop hint
 * line when the bar isn't interactive. Touches only act while the bar is visible and interactive,
 * and a press runs the action bound to the hit region. Mouse moves are recorded for the OverlayKit
 * helpers and never consumed.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * HUD strip: world name, CB balance and shortcut buttons.
 * When not interactive on desktop, a hint tells the player to hold Alt to click.
 */
public final class CloudBitsBar extends OverlayKit {
    public boolean interactive = true;
    /**
     * A negative value means the balance isn't known yet and is shown as "... CB".
     */
    public long balance = -1;
    public String worldName = "";

    /**
     * The callbacks default to no-ops, so they are never null unless reassigned.
     */
    public Runnable onBlocks = () -> {};
    public Runnable onStore = () -> {};
    public Runnable onWorlds = () -> {};
    public Runnable onBuild = () -> {};

    /**
     * Vertical space used by the bar on the last render. It is 0 when hidden.
     */
    public float height;
    private final boolean mobile = MobileUi.active();

    public CloudBitsBar(GameSettings settings) {
        super(settings);
        visible = true;
    }

    public void render() {
        if (!visible) {
            height = 0;
            return;
        }
        beginFrame();
        float bh = 32 * s;
        float pad = 6 * s;
        float gap = 6 * s;
        // The world name is cut to 200*s of width. A null or empty name shows "CloudLife".
        String name = ellipsize(small, worldName == null || worldName.isEmpty() ? "CloudLife" : worldName, 200 * s);
        String bal = balance >= 0 ? fmt(balance) + " CB" : "... CB";
        // Desktop labels carry their keyboard shortcuts, while mobile shows the bare names.
        String blocks = mobile ? "Blocks" : "Blocks (E)";
        String store = mobile ? "Store" : "Store (B)";
        String worlds = mobile ? "Worlds" : "Worlds (M)";
        String build = mobile ? "Build" : "Build (G)";

        float ww = textWidth(small, name) + 20 * s;
        float bw = buttonWidth(bal);
        float kw = buttonWidth(blocks);
        float sw = buttonWidth(store);
        float rw = buttonWidth(worlds);
        float bldw = buttonWidth(build);
        // Six items, five gaps and two outer pads. The order here must match the draw order below.
        float total = ww + bw + kw + bldw + sw + rw + gap * 5 + pad * 2;
        float x = (w - total) / 2;
        // The strip's bottom edge sits below the top of the screen by the bar height, both pads
        // and a 6*s margin.
        float y = h - bh - pad * 2 - 6 * s;
        fill();
        round(x, y, total, bh + pad * 2, 12 * s, new Color(0, 0, 0, 0.45f));
        // Ends the shape pass used for the background before text and buttons are drawn.
        shapes.end();

        float cx = x + pad;
        float cy = y + pad;
        text(small, name, cx + 10 * s, cy + bh / 2 + 6 * s, Color.WHITE);
        cx += ww + gap;
        // The balance button also opens the store. Passing a null action when not interactive
        // leaves its hit region without an action.
        button(cx, cy, bw, bh, bal, new Color(0.3f, 0.24f, 0.05f, 0.9f), interactive ? onStore : null);
        cx += bw + gap;
        button(cx, cy, kw, bh, blocks, interactive ? null : BTN, interactive ? onBlocks : null);
        cx += kw + gap;
        button(cx, cy, bldw, bh, build, interactive ? null : BTN, interactive ? onBuild : null);
        cx += bldw + gap;
        button(cx, cy, sw, bh, store, interactive ? null : BTN, interactive ? onStore : null);
        cx += sw + gap;
        button(cx, cy, rw, bh, worlds, interactive ? null : BTN, interactive ? onWorlds : null);

        if (!interactive && !mobile) {
            String hint = "Hold Alt to click";
            float hw = textWidth(small, hint);
            text(small, hint, (w - hw) / 2, y - 6 * s, new Color(1, 1, 1, 0.55f));
        }
        // Example at s=1: 32+12+12 = 56, or 72 with the desktop hint.
        height = bh + pad * 2 + 12 * s + (interactive || mobile ? 0 : 16 * s);
    }

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible || !interactive) return false;
        Hit hit = hitAt(sx, uiY(sy));
        if (hit != null && hit.action != null) {
            hit.action.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        if (!visible || !interactive) return false;
        // Reports true over any hit region so the release is consumed along with the press. No
        // action runs here.
        return hitAt(sx, uiY(sy)) != null;
    }

    @Override
    public boolean mouseMoved(int sx, int sy) {
        mouseX = sx;
        // The y value is stored after uiY conversion so hover tests use the same coordinates as
        // hitAt.
        mouseY = uiY(sy);
        // Returns false so other input processors still receive mouse moves.
        return false;
    }
}
