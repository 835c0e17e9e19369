/*
 * Holds the game's user-tunable options as public mutable fields and moves them to and from a
 * single JSON string stored under one key in a libGDX Preferences file. load builds a default
 * instance, overlays any stored keys with range clamping, then passes the result to
 * MobilePerformanceProfile.applyIfNeeded, which may overwrite values on Android. save writes every
 * persisted field back and flushes. snapshot and applySnapshot exchange a narrower JSON object
 * that uses the same key names and the same clamps. The transient flags carry per-launch mobile
 * state and are never written out.
 */
package cloud.cyritro.mycraft.settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * Persisted gameplay settings (graphics, audio, HUD).
 */
public final class GameSettings {
    /**
     * Values compared against lightingEffects; load and applySnapshot copy any stored string as it
     * is, so these constants matter only where other code compares with them.
     */
    public static final String LIGHTING_OFF = "off";
    public static final String LIGHTING_BASIC = "basic";
    public static final String LIGHTING_SMOOTH = "smooth";

    /**
     * Values for shadowQuality, compared by string equality; the off value has the same text as
     * LIGHTING_OFF.
     */
    public static final String SHADOW_OFF = "off";
    public static final String SHADOW_LOW = "low";
    public static final String SHADOW_HIGH = "high";

    /**
     * Values for npcComplexity; the mobile defaults and caps always set the simple one.
     */
    public static final String NPC_SIMPLE = "simple";
    public static final String NPC_COMPLEX = "complex";

    /**
     * Preferences file and key holding the whole settings object as one JSON string.
     * MobilePerformanceProfile opens the same file and keeps its one-time flags there beside this
     * key.
     */
    public static final String PREF_NAME = "mycraft_settings";
    public static final String PREF_KEY = "json";
    /**
     * Used only to parse and print JsonObject trees, with no reflective mapping of fields, so
     * every field must be listed by hand in load, save, snapshot and applySnapshot.
     */
    private static final Gson GSON = new Gson();

    /** Render distance in chunks. */
    public int renderDistance = 16;
    /**
     * Clamped to 1–4 when read back, and to 1–2 by the mobile caps.
     */
    public int syncDistance = 1;
    public String lightingEffects = LIGHTING_SMOOTH;
    public boolean reflections = true;
    public boolean clouds = true;
    public boolean distanceFog = true;
    public boolean aiOptimization = false;
    public String npcComplexity = NPC_SIMPLE;
    public boolean antialiasing = false;
    public boolean particles = true;
    public String shadowQuality = SHADOW_OFF;
    public boolean audioEnabled = true;
    public boolean musicEnabled = true;

    /** Backbuffer scale (0.5–2). */
    public float pixelRatio = 2f;
    /** Frame-rate cap; mobile defaults to 30. */
    public int maxFPS = 60;
    /** HUD tuner scale (50–300%). */
    public int guiScalePercent = 100;
    public boolean showMinimap = true;
    /**
     * Read back clamped to 16–128 blocks and 100–320 pixels; on Android the caps tighten these to
     * 16–32 and 100–160.
     */
    public int minimapRangeBlocks = 64;
    public int minimapSizePx = 180;

    /** Horizontal nametag distance in chunks (0 = match render distance). */
    public int nametagRangeChunks = 0;
    /**
     * Both sensitivities are clamped to 0.01–1 when read back, so a stored 0 becomes 0.01.
     */
    public float mouseSensitivity = 0.28f;
    public float controllerSensitivity = 0.65f;
    public boolean invertY = false;
    public boolean fullscreen = false;
    public boolean autoJump = true;
    /** Sprint trail effect id. */
    public String trailEffect = "aura_purple_blue";

    /** Set when mobile profile was just applied this launch (one-shot UI hint). */
    public transient boolean mobileProfileJustApplied;
    /** Mobile: a lighting remesh is pending. */
    public transient boolean mobileLightingRemeshPending;
    /** True when running on Android with mobile perf caps active. */
    public transient boolean mobileProfileActive;

    /**
     * Private, so instances come only from load, which always starts from the field defaults
     * above.
     */
    private GameSettings() {
    }

    /**
     * Returns a usable instance on every path: with no libGDX application, no stored JSON, a JSON
     * null or malformed JSON, it keeps the defaults or whatever was parsed before the error. Each
     * key is optional and read on its own, so an object missing some keys still loads, with
     * defaults for the missing ones. Numbers are clamped, e.g. a stored renderDistance of 200
     * becomes 128 and a maxFPS of 20 becomes 30; strings are taken as stored.
     */
    public static GameSettings load() {
        GameSettings s = new GameSettings();
        try {
            // With no libGDX application the defaults are returned as they are and no mobile
            // profile is applied.
            if (Gdx.app == null) return s;
            Preferences p = Gdx.app.getPreferences(PREF_NAME);
            String json = p.getString(PREF_KEY, null);
            // Nothing stored yet. On Android the minimum defaults are applied directly, and the
            // method returns before applyIfNeeded, so the caps, the first-apply save and the
            // remesh flags do not run on this path.
            if (json == null || json.isEmpty()) {
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    MobilePerformanceProfile.applyMinimumDefaults(s);
                    s.mobileProfileActive = true;
                }
                return s;
            }
            // Gson returns null for a literal JSON null, which the next line handles; a syntax
            // error jumps to the catch and skips all keys after the point reached.
            JsonObject o = GSON.fromJson(json, JsonObject.class);
            if (o == null) return s;
            if (o.has("renderDistance")) {
                s.renderDistance = clamp(o.get("renderDistance").getAsInt(), 1, 128);
            }
            if (o.has("syncDistance")) {
                s.syncDistance = clamp(o.get("syncDistance").getAsInt(), 1, 4);
            }
            if (o.has("lightingEffects")) s.lightingEffects = o.get("lightingEffects").getAsString();
            if (o.has("reflections")) s.reflections = o.get("reflections").getAsBoolean();
            if (o.has("clouds")) s.clouds = o.get("clouds").getAsBoolean();
            if (o.has("distanceFog")) s.distanceFog = o.get("distanceFog").getAsBoolean();
            if (o.has("aiOptimization")) s.aiOptimization = o.get("aiOptimization").getAsBoolean();
            if (o.has("npcComplexity")) s.npcComplexity = o.get("npcComplexity").getAsString();
            if (o.has("antialiasing")) s.antialiasing = o.get("antialiasing").getAsBoolean();
            if (o.has("particles")) s.particles = o.get("particles").getAsBoolean();
            if (o.has("shadowQuality")) s.shadowQuality = o.get("shadowQuality").getAsString();
            if (o.has("audioEnabled")) s.audioEnabled = o.get("audioEnabled").getAsBoolean();
            if (o.has("musicEnabled")) s.musicEnabled = o.get("musicEnabled").getAsBoolean();
            if (o.has("pixelRatio")) s.pixelRatio = clampF(o.get("pixelRatio").getAsFloat(), 0.5f, 2f);
            if (o.has("maxFPS")) s.maxFPS = clamp(o.get("maxFPS").getAsInt(), 30, 240);
            if (o.has("guiScalePercent")) s.guiScalePercent = clamp(o.get("guiScalePercent").getAsInt(), 50, 300);
            if (o.has("showMinimap")) s.showMinimap = o.get("showMinimap").getAsBoolean();
            if (o.has("minimapRangeBlocks")) s.minimapRangeBlocks = clamp(o.get("minimapRangeBlocks").getAsInt(), 16, 128);
            if (o.has("minimapSizePx")) s.minimapSizePx = clamp(o.get("minimapSizePx").getAsInt(), 100, 320);
            if (o.has("nametagRangeChunks")) {
                s.nametagRangeChunks = clamp(o.get("nametagRangeChunks").getAsInt(), 0, 60);
            }
            if (o.has("mouseSensitivity")) s.mouseSensitivity = clampF(o.get("mouseSensitivity").getAsFloat(), 0.01f, 1f);
            if (o.has("controllerSensitivity")) {
                s.controllerSensitivity = clampF(o.get("controllerSensitivity").getAsFloat(), 0.01f, 1f);
            }
            if (o.has("invertY")) s.invertY = o.get("invertY").getAsBoolean();
            if (o.has("fullscreen")) s.fullscreen = o.get("fullscreen").getAsBoolean();
            if (o.has("autoJump")) s.autoJump = o.get("autoJump").getAsBoolean();
            if (o.has("trailEffect")) {
                s.trailEffect = o.get("trailEffect").getAsString();
            }
        } catch (JsonSyntaxException ignored) {
        }
        // Runs after both successful and failed parsing; on Android it replaces much of what was
        // just read with mobile defaults and caps.
        MobilePerformanceProfile.applyIfNeeded(s);
        return s;
    }

    /**
     * Writes every persisted field as one JSON string and flushes at once; the transient mobile
     * flags are left out. Without a libGDX application it does nothing.
     */
    public void save() {
        if (Gdx.app == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("renderDistance", renderDistance);
        o.addProperty("syncDistance", syncDistance);
        o.addProperty("lightingEffects", lightingEffects);
        o.addProperty("reflections", reflections);
        o.addProperty("clouds", clouds);
        o.addProperty("distanceFog", distanceFog);
        o.addProperty("aiOptimization", aiOptimization);
        o.addProperty("npcComplexity", npcComplexity);
        o.addProperty("antialiasing", antialiasing);
        o.addProperty("particles", particles);
        o.addProperty("shadowQuality", shadowQuality);
        o.addProperty("audioEnabled", audioEnabled);
        o.addProperty("musicEnabled", musicEnabled);
        o.addProperty("pixelRatio", pixelRatio);
        o.addProperty("maxFPS", maxFPS);
        o.addProperty("guiScalePercent", guiScalePercent);
        o.addProperty("showMinimap", showMinimap);
        o.addProperty("minimapRangeBlocks", minimapRangeBlocks);
        o.addProperty("minimapSizePx", minimapSizePx);
        o.addProperty("nametagRangeChunks", nametagRangeChunks);
        o.addProperty("mouseSensitivity", mouseSensitivity);
        o.addProperty("controllerSensitivity", controllerSensitivity);
        o.addProperty("invertY", invertY);
        o.addProperty("fullscreen", fullscreen);
        o.addProperty("autoJump", autoJump);
        o.addProperty("trailEffect", trailEffect);
        Preferences p = Gdx.app.getPreferences(PREF_NAME);
        p.putString(PREF_KEY, GSON.toJson(o));
        p.flush();
    }

    /** Subset of the settings as JSON (without AI, audio and FPS fields). */
    public JsonObject snapshot() {
        // Uses the same key names as save, so the object has the same shape as the stored JSON;
        // aiOptimization, the audio flags and maxFPS are left out.
        JsonObject o = new JsonObject();
        o.addProperty("renderDistance", renderDistance);
        o.addProperty("syncDistance", syncDistance);
        o.addProperty("lightingEffects", lightingEffects);
        o.addProperty("reflections", reflections);
        o.addProperty("clouds", clouds);
        o.addProperty("distanceFog", distanceFog);
        o.addProperty("npcComplexity", npcComplexity);
        o.addProperty("antialiasing", antialiasing);
        o.addProperty("particles", particles);
        o.addProperty("shadowQuality", shadowQuality);
        o.addProperty("pixelRatio", pixelRatio);
        o.addProperty("guiScalePercent", guiScalePercent);
        o.addProperty("showMinimap", showMinimap);
        o.addProperty("minimapRangeBlocks", minimapRangeBlocks);
        o.addProperty("minimapSizePx", minimapSizePx);
        o.addProperty("nametagRangeChunks", nametagRangeChunks);
        o.addProperty("mouseSensitivity", mouseSensitivity);
        o.addProperty("controllerSensitivity", controllerSensitivity);
        o.addProperty("invertY", invertY);
        o.addProperty("fullscreen", fullscreen);
        o.addProperty("autoJump", autoJump);
        o.addProperty("trailEffect", trailEffect);
        return o;
    }

    /**
     * Overlays only the keys present in o, with the same clamps as load. It neither saves nor
     * re-runs the mobile caps. It also applies maxFPS when that key is present, although snapshot
     * never writes it.
     */
    public void applySnapshot(JsonObject o) {
        if (o.has("renderDistance")) {
            renderDistance = clamp(o.get("renderDistance").getAsInt(), 1, 128);
        }
        if (o.has("syncDistance")) {
            syncDistance = clamp(o.get("syncDistance").getAsInt(), 1, 4);
        }
        if (o.has("lightingEffects")) lightingEffects = o.get("lightingEffects").getAsString();
        if (o.has("reflections")) reflections = o.get("reflections").getAsBoolean();
        if (o.has("clouds")) clouds = o.get("clouds").getAsBoolean();
        if (o.has("distanceFog")) distanceFog = o.get("distanceFog").getAsBoolean();
        if (o.has("npcComplexity")) npcComplexity = o.get("npcComplexity").getAsString();
        if (o.has("antialiasing")) antialiasing = o.get("antialiasing").getAsBoolean();
        if (o.has("particles")) particles = o.get("particles").getAsBoolean();
        if (o.has("shadowQuality")) shadowQuality = o.get("shadowQuality").getAsString();
        if (o.has("pixelRatio")) pixelRatio = clampF(o.get("pixelRatio").getAsFloat(), 0.5f, 2f);
        if (o.has("maxFPS")) maxFPS = clamp(o.get("maxFPS").getAsInt(), 30, 240);
        if (o.has("guiScalePercent")) guiScalePercent = clamp(o.get("guiScalePercent").getAsInt(), 50, 300);
        if (o.has("showMinimap")) showMinimap = o.get("showMinimap").getAsBoolean();
        if (o.has("minimapRangeBlocks")) minimapRangeBlocks = clamp(o.get("minimapRangeBlocks").getAsInt(), 16, 128);
        if (o.has("minimapSizePx")) minimapSizePx = clamp(o.get("minimapSizePx").getAsInt(), 100, 320);
        if (o.has("nametagRangeChunks")) {
            nametagRangeChunks = clamp(o.get("nametagRangeChunks").getAsInt(), 0, 60);
        }
        if (o.has("mouseSensitivity")) mouseSensitivity = clampF(o.get("mouseSensitivity").getAsFloat(), 0.01f, 1f);
        if (o.has("controllerSensitivity")) {
            controllerSensitivity = clampF(o.get("controllerSensitivity").getAsFloat(), 0.01f, 1f);
        }
        if (o.has("invertY")) invertY = o.get("invertY").getAsBoolean();
        if (o.has("fullscreen")) fullscreen = o.get("fullscreen").getAsBoolean();
        if (o.has("autoJump")) autoJump = o.get("autoJump").getAsBoolean();
        if (o.has("trailEffect")) trailEffect = o.get("trailEffect").getAsString();
    }

    /**
     * Resolves the 0 sentinel to the render distance and limits the result to 1–60 chunks. For
     * example, 0 with renderDistance 16 gives 16; 0 with renderDistance 100 gives 60; a stored 8
     * gives 8 whatever the render distance.
     */
    public int effectiveNametagRangeChunks() {
        int r = nametagRangeChunks > 0 ? nametagRangeChunks : renderDistance;
        return clamp(r, 1, 60);
    }

    /**
     * Returns lo below the range and hi above it; this relies on lo <= hi. For example, clamp(0,
     * 1, 128) is 1.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Same bounds rule for floats, e.g. a pixelRatio of 3.0 becomes 2.0 and one of 0.25 becomes
     * 0.5.
     */
    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
