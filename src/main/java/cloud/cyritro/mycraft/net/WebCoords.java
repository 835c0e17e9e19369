/*
 * Shifts coordinates by half a block between world/server values and render space; in and out are
 * inverses, so in(3) = 3.5 and out(3.5) = 3.0.
 */
package cloud.cyritro.mycraft.net;

/**
 * Converts between world/server coordinates and render-space coordinates,
 * which are offset by half a block.
 */
public final class WebCoords {
    public static final float OFFSET = 0.5f;
    private WebCoords() {}
    /** World/server -> render-space float. */
    public static float in(float v) { return v + OFFSET; }
    /** Render-space -> world/server. */
    public static double out(double v) { return v - OFFSET; }
}
