/*
 * Supplies Android-only defaults, hard caps and workload limits, checking the libGDX application
 * type each time it is called. applyIfNeeded runs at the end of GameSettings.load. It replaces the
 * settings with mobile defaults, clamps them, and uses one-time flags in the same preferences file
 * to trigger a save and a lighting remesh. The remaining getters return a smaller number on
 * Android and a larger one elsewhere. Several public methods call enforceCaps first, so even
 * reading a status string rewrites the settings.
 */
package cloud.cyritro.mycraft.settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/** Android-only caps and defaults. */
public final class MobilePerformanceProfile {
    /** Displayed in status line / perf monitor. */
    public static final String BUILD_TAG = "mobile-v25";

    /**
     * Keys of the one-time flags in the settings preferences file; changing a key's text makes
     * every device treat that flag as unset again. The text of PREF_APPLIED is also the value
     * stored under PREF_ANNOUNCED_VERSION.
     */
    public static final String PREF_APPLIED = "mobile_profile_v9_applied";
    public static final String PREF_LIGHTING_REMESH = "mobile_light_remesh_v9";
    public static final String PREF_ANNOUNCED_VERSION = "mobile_profile_announced_version";

    /**
     * Android render distance range: enforceCaps clamps to it and applyMinimumDefaults starts at
     * the minimum.
     */
    public static final int MIN_RENDER_DISTANCE = 3;
    public static final int MAX_RENDER_DISTANCE = 6;

    public static final int MOBILE_WEATHER_PARTICLES = 100;
    public static final int DESKTOP_WEATHER_PARTICLES = 800;

    private MobilePerformanceProfile() {
    }

    /**
     * Checked on every call rather than cached, so every method reports desktop values when no
     * libGDX application exists.
     */
    public static boolean isMobile() {
        return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android;
    }

    /** Unlit terrain when lighting is turned off. */
    public static boolean useUnlitTerrain(GameSettings settings) {
        // The constant comes first, so a null lightingEffects counts as lit instead of throwing.
        return GameSettings.LIGHTING_OFF.equals(settings.lightingEffects);
    }

    /**
     * On Android, force mobile defaults and caps. The first application saves the settings
     * and requests a lighting remesh.
     */
    public static void applyIfNeeded(GameSettings s) {
        // Defaults come first and caps second, so the values loaded from storage are replaced
        // before the flags are checked.
        if (!isMobile()) return;
        s.mobileProfileActive = true;
        applyMinimumDefaults(s);
        enforceCaps(s);
        Preferences p = Gdx.app.getPreferences(GameSettings.PREF_NAME);
        boolean firstApply = !p.getBoolean(PREF_APPLIED, false);
        // On the first apply both flags are raised and the applied mark is flushed before s.save()
        // writes the capped settings into the same file.
        if (firstApply) {
            s.mobileProfileJustApplied = true;
            s.mobileLightingRemeshPending = true;
            p.putBoolean(PREF_APPLIED, true);
            p.flush();
            s.save();
        }
        // Checked apart from the first-apply flag, so a remesh is requested once per remesh key
        // even on devices that already carry PREF_APPLIED.
        if (!p.getBoolean(PREF_LIGHTING_REMESH, false)) {
            s.mobileLightingRemeshPending = true;
            p.putBoolean(PREF_LIGHTING_REMESH, true);
            p.flush();
        }
    }

    /**
     * Overwrites graphics and HUD values without reading them first; audio, sensitivity, input and
     * trail fields are left alone.
     */
    public static void applyMinimumDefaults(GameSettings s) {
        s.renderDistance = MIN_RENDER_DISTANCE;
        s.syncDistance = 1;
        s.lightingEffects = "smooth";
        s.reflections = false;
        s.clouds = true;
        s.distanceFog = true;
        s.aiOptimization = true;
        s.particles = false;
        s.antialiasing = false;
        s.npcComplexity = "simple";
        s.shadowQuality = "off";
        s.maxFPS = 30;
        s.pixelRatio = 2f;
        s.nametagRangeChunks = 2;
        s.minimapRangeBlocks = 16;
        s.minimapSizePx = 100;
        s.showMinimap = true;
        s.guiScalePercent = 130;
    }

    /** Re-apply caps (render distance 3–6, particles off, minimap limits). */
    public static void enforceCaps(GameSettings s) {
        // Does nothing off Android, so callers on any platform can use it.
        if (!isMobile()) return;
        s.renderDistance = clamp(s.renderDistance, MIN_RENDER_DISTANCE, MAX_RENDER_DISTANCE);
        s.syncDistance = clamp(s.syncDistance, 1, 2);
        s.pixelRatio = clampF(s.pixelRatio, 1.5f, 2.5f);
        // Here the 0 sentinel becomes 2 instead of meaning the render distance, and other values
        // fall in 1–4, e.g. 10 becomes 4.
        s.nametagRangeChunks = s.nametagRangeChunks > 0 ? clamp(s.nametagRangeChunks, 1, 4) : 2;
        s.minimapRangeBlocks = clamp(s.minimapRangeBlocks, 16, 32);
        s.minimapSizePx = clamp(s.minimapSizePx, 100, 160);
        s.maxFPS = clamp(s.maxFPS, 30, 60);
        // Lighting may stay basic or smooth; only off is changed, to smooth.
        if (GameSettings.LIGHTING_OFF.equals(s.lightingEffects)) {
            s.lightingEffects = "smooth";
        }
        s.reflections = false;
        if (!s.clouds) {
            s.clouds = true;
        }
        if (!s.distanceFog) {
            s.distanceFog = true;
        }
        s.particles = false;
        s.aiOptimization = true;
        s.shadowQuality = "off";
        s.npcComplexity = "simple";
    }

    public static int weatherParticleCount() {
        return isMobile() ? MOBILE_WEATHER_PARTICLES : DESKTOP_WEATHER_PARTICLES;
    }

    public static int trailMaxPointsPerPlayer() {
        return isMobile() ? 24 : 64;
    }

    public static int trailMaxPlayers() {
        return isMobile() ? 8 : 32;
    }

    /**
     * Desktop always uses 1 whatever the setting; Android uses the capped ratio with a floor of 1.
     */
    public static float effectivePixelRatio(GameSettings s) {
        if (!isMobile()) return 1f;
        return Math.max(1f, s.pixelRatio);
    }

    public static int maxInflightMeshBuilds() {
        return isMobile() ? 2 : 8;
    }

    public static int maxMeshUploadsPerFrame() {
        return isMobile() ? 4 : 4;
    }

    public static int maxPointLights(GameSettings s) {
        // Unlit terrain turns point lights off on every platform; otherwise Android allows one and
        // desktop two.
        if (useUnlitTerrain(s)) return 0;
        return isMobile() ? 1 : 2;
    }

    public static int workerThreadCount() {
        // Desktop leaves one core free, with at least two workers: 8 cores give 7 and 2 cores give
        // 2.
        if (!isMobile()) return Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
        return 2;
    }

    public static int maxChunkLoadsPerUpdate() {
        return isMobile() ? 2 : 3;
    }

    /** Returns a status line once; later calls return null. */
    public static String consumeStatusAnnouncement(GameSettings s) {
        // Returns null off Android, and also once the current PREF_APPLIED text is stored as
        // announced, so the line appears once per device per key. The caps are applied first, so
        // the numbers in the line match the settings.
        if (!isMobile()) return null;
        enforceCaps(s);
        Preferences p = Gdx.app.getPreferences(GameSettings.PREF_NAME);
        String announced = p.getString(PREF_ANNOUNCED_VERSION, "");
        if (PREF_APPLIED.equals(announced)) return null;
        p.putString(PREF_ANNOUNCED_VERSION, PREF_APPLIED);
        p.flush();
        return "Mobile mode ON — " + BUILD_TAG + ", render " + s.renderDistance
            + " chunks, lit+fog, " + s.maxFPS + " FPS";
    }

    /** Short suffix for the perf monitor line. */
    public static String perfMonitorSuffix(GameSettings s) {
        // Returns an empty string off Android, so callers can always append the result; each call
        // also applies the caps to s again.
        if (!isMobile()) return "";
        enforceCaps(s);
        return String.format("  %s rd=%d lit %dfps", BUILD_TAG, s.renderDistance, s.maxFPS);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
