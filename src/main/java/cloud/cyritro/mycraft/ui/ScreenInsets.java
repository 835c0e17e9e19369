/*
 * Holds the four safe-area insets as shared static state. set clamps each value to zero or more,
 * and the accessors return them as stored. safeTop and safeBottom raise the stored top or bottom
 * inset to a density-scaled minimum only while MobileUi.active() is true.
 */
package cloud.cyritro.mycraft.ui;

/**
 * Safe-area insets (in pixels) exposed to the UI layer. Values are pushed in through
 * {@link #set(int, int, int, int)} and read by layout code to keep content inside the safe rectangle.
 */
public final class ScreenInsets {
    private static int top, bottom, left, right;

    private ScreenInsets() {}

    /**
     * Negative inputs become 0, so readers never see a negative inset.
     */
    public static void set(int top, int bottom, int left, int right) {
        ScreenInsets.top = Math.max(0, top);
        ScreenInsets.bottom = Math.max(0, bottom);
        ScreenInsets.left = Math.max(0, left);
        ScreenInsets.right = Math.max(0, right);
    }

    public static int top() { return top; }
    public static int bottom() { return bottom; }
    public static int left() { return left; }
    public static int right() { return right; }

    /**
     * Convenience: returns the larger of an estimate and the actual inset, on mobile only.
     * On other platforms the stored inset is returned unchanged.
     */
    public static int safeTop(float density) {
        if (!MobileUi.active()) return top;
        // Density below 1 counts as 1, so the minimum is never under 28 px. For example, density
        // 2.5 gives round(70) = 70, so a stored top of 40 returns 70.
        int estimate = Math.round(28f * Math.max(1f, density));
        return Math.max(top, estimate);
    }

    public static int safeBottom(float density) {
        if (!MobileUi.active()) return bottom;
        // The same rule with a 20 px base: density 3 gives 60, which beats any smaller stored
        // bottom.
        int estimate = Math.round(20f * Math.max(1f, density));
        return Math.max(bottom, estimate);
    }
}
