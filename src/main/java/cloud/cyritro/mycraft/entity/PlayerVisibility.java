/*
 * Decides whether another player's model is near enough to draw by comparing squared horizontal
 * distance to the camera, avoiding a square root; height difference never hides a player.
 */
package cloud.cyritro.mycraft.entity;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

/**
 * Distance helper for gating the rendering of another player's model.
 */
public final class PlayerVisibility {

    private PlayerVisibility() {}

    /**
     * True if horizontal distance from {@code pos} to the camera is at most {@code maxDistBlocks}
     * (x/z plane only; y ignored).
     */
    public static boolean withinHorizontalDistance(PerspectiveCamera cam, Vector3 pos, float maxDistBlocks) {
        // Compared as squares with an inclusive bound: dx 3, dz 4 and max 5 give 25 <= 25, so
        // visible.
        float maxSq = maxDistBlocks * maxDistBlocks;
        float dx = pos.x - cam.position.x;
        float dz = pos.z - cam.position.z;
        return dx * dx + dz * dz <= maxSq;
    }
}
