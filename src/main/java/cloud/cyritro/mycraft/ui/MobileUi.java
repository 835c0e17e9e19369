/*
 * Computes HUD sizes from the screen size, the GUI scale setting and whether the device is mobile,
 * and holds the control help text for each input style. uiScale multiplies the percentage setting
 * by a density factor and, on mobile, by MOBILE_UI_BOOST; hotbarSlotSize and hotbarBounds build on
 * it to lay out a centred nine-slot hotbar near the bottom edge.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

/** Centralized sizing for mobile touch HUD vs desktop keyboard/mouse HUD. */
public final class MobileUi {

    /** Extra multiplier on top of {@link GameSettings#guiScalePercent} for phone/tablet builds. */
    public static final float MOBILE_UI_BOOST = 1.55f;

    /** Chat lines shown in the HUD log on desktop and mobile. */
    public static final int CHAT_VISIBLE_LINES = 10;
    /** @deprecated use {@link #CHAT_VISIBLE_LINES} */
    @Deprecated
    public static final int MOBILE_CHAT_VISIBLE_LINES = CHAT_VISIBLE_LINES;

    /**
     * Static members only; never instantiated.
     */
    private MobileUi() {}

    /**
     * Every sizing method checks this on each call, so results follow the current mobile state.
     */
    public static boolean active() {
        return MobilePerformanceProfile.isMobile();
    }

    public static float uiScale(int width, int height, GameSettings settings) {
        // Density grows only once the short side passes 1080 px: 1440 gives 1.33, anything smaller
        // gives 1.
        float dense = Math.max(1f, Math.min(width, height) / 1080f);
        // e.g. 100 percent at 1080 px on mobile yields 1.55.
        float scale = (settings.guiScalePercent / 100f) * dense;
        if (active()) {
            scale *= MOBILE_UI_BOOST;
        }
        return scale;
    }

    public static int hotbarSlotSize(int width, int height, GameSettings settings) {
        float scale = uiScale(width, height, settings);
        float base = active() ? 68f : 56f;
        // The floor keeps slots usable at small scales; desktop scale 1 gives 56 px, mobile scale
        // 1.55 gives round(105.4) = 105.
        return Math.max(active() ? 52 : 36, Math.round(base * scale));
    }

    /**
     * Writes startX, bottomY and slotSize into out[0..2], so out needs three elements; startX goes
     * negative when the screen is narrower than the nine slots.
     */
    public static void hotbarBounds(int width, int height, GameSettings settings, int[] out) {
        int slotSize = hotbarSlotSize(width, height, settings);
        int totalW = slotSize * Hotbar.SLOTS;
        int startX = (width - totalW) / 2;
        float scale = uiScale(width, height, settings);
        // The bottom margin scales too, with a floor of 8 px on desktop or 18 on mobile.
        int bottomY = Math.max(active() ? 18 : 8, Math.round((active() ? 22f : 12f) * scale));
        out[0] = startX;
        out[1] = bottomY;
        out[2] = slotSize;
    }

    /**
     * Same layout from a raw percentage, repeating the uiScale and hotbarSlotSize formulas inline;
     * a change to either overload must be mirrored in the other to keep them in step.
     */
    public static void hotbarBounds(int width, int height, int guiScalePercent, int[] out) {
        float dense = Math.max(1f, Math.min(width, height) / 1080f);
        float scale = (guiScalePercent / 100f) * dense;
        if (active()) {
            scale *= MOBILE_UI_BOOST;
        }
        int slotSize = Math.max(active() ? 52 : 36, Math.round((active() ? 68f : 56f) * scale));
        int totalW = slotSize * Hotbar.SLOTS;
        int startX = (width - totalW) / 2;
        int bottomY = Math.max(active() ? 18 : 8, Math.round((active() ? 22f : 12f) * scale));
        out[0] = startX;
        out[1] = bottomY;
        out[2] = slotSize;
    }

    /** Control help lines for keyboard/mouse play. */
    public static final String[] DESKTOP_CONTROL_HELP = {
            "WASD: Move", "Space: Jump / Fly up", "Shift: Fly down", "F: Toggle fly",
            "1-9: Select block", "Mouse wheel: Block variant",
            "Left click: Break", "Right click: Place",
            "T: Chat input", "/: Command input", "Esc: Settings menu"
    };

    /**
     * Touch counterpart of DESKTOP_CONTROL_HELP, one string per help line.
     */
    public static final String[] MOBILE_CONTROL_HELP = {
            "Joystick: Move", "Right drag: Look", "Tap left: Break", "Tap right: Place",
            "Jump button: Jump", "< > : Block type", "Fly button: Toggle fly",
            "Down button: Fly down", "Chat / Menu: Top-left buttons"
    };
}
