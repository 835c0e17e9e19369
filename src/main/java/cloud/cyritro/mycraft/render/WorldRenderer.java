/*
 * Drives each frame of the 3D view: advances the world clock, derives sky colour and sun, moon and
 * ambient strength from game time, weather and camera altitude, then writes them into one shared
 * Environment that the sun/moon, chunks and clouds are drawn with. The frame runs in a fixed
 * order: clear to the sky colour, sky dome, stars and sun/moon, opaque then transparent chunk
 * passes, clouds, then weather particles, each pass opening and closing the batch itself. Light
 * panels are added to the Environment once in the constructor and afterwards only their values
 * change. Point lights come from a rate-limited scan of nearby emissive blocks that the world can
 * force through a hook.
 */
package cloud.cyritro.mycraft.render;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.weather.WeatherRenderer;
import cloud.cyritro.mycraft.weather.WeatherSystem;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the 3D world render pipeline: environment setup + sky + chunks +
 * clouds + weather particles. Called once per frame with the player's
 * camera and a ModelBatch that is not yet begun; each pass begins and
 * ends the batch itself.
 */
public final class WorldRenderer implements Disposable {

    public final SkyRenderer sky = new SkyRenderer();
    public final SunMoonRenderer sunMoon = new SunMoonRenderer();
    // One SkyRandom shared by the star and cloud renderers.
    private final SkyRandom skyRandom = new SkyRandom();
    public final StarRenderer stars = new StarRenderer(skyRandom);
    public final CloudRenderer clouds = new CloudRenderer(skyRandom);
    /**
     * weather chooses the current weather type and transition progress from server time; weatherFx
     * only draws the particles for that choice.
     */
    public final WeatherSystem weather = new WeatherSystem();
    public final WeatherRenderer weatherFx;

    /**
     * Shared by every pass in a frame; render rewrites its ambient colour, fog and light values
     * before any model is drawn, so the sky bodies, chunks and clouds all see the same lighting.
     */
    public final Environment env = new Environment();
    private final DirectionalLight sunLight = new DirectionalLight();
    private final DirectionalLight moonLight = new DirectionalLight();

    /** Max simultaneous dynamic point lights (currently-nearest emissives).
     *  Held as persistent panels in {@link #env} so we can update values in
     *  place rather than mutating the env's panel set every frame. */
    public static final int MAX_POINT_LIGHTS = 2;
    /**
     * Holds exactly MAX_POINT_LIGHTS panels, all added to env once; slot i receives the i-th
     * nearest emissive after the sort in updatePointLights.
     */
    private final List<PointLight> pointLights = new ArrayList<>();

    // ── Sun/moon balance ──────────────────────────────────────────────────
    // Each body's directional light contributes only while that body is the
    // active one (sunLight during SUN phase, moonLight during MOON), scaled
    // by these factors.
    private static final float SUN_DIR_SCALE  = 0.35f;
    /**
     * Multiplied by the body's current intensity. Example: sunI = 1 gives the sun colour times
     * 0.35; moonI = 0.5 gives the moon colour times 0.325.
     */
    private static final float MOON_DIR_SCALE = 0.65f;
    // Minimum ambient light, so open terrain at night is not pure black.
    private static final float AMBIENT_FLOOR = 0.12f;
    // Each point light's colour is scaled by this.
    private static final float POINT_LIGHT_SCALE = 0.15f;
    // Max distance (blocks) from the camera for an emissive block to become a point light.
    private static final float MAX_LIGHT_DIST = 128f;

    // Set by World.emissivesChangedHook → forces an on-demand light re-scan
    // (rate-limiting bypass) when any chunk's emissive set mutates. Without
    // this, placing a torch wouldn't show up as a light until your camera
    // moved more than 1m or 250ms elapsed.
    public boolean emissivesDirty = true;

    // Whether the point-light panels are active. The unlit-terrain path
    // zeroes them once and clears this; the lit path sets it again.
    private boolean pointLightsAttached = true;

    private final Session session;
    private final GameSettings settings;
    private final World world;
    private final WorldClock clock;

    public WorldRenderer(Session session, GameSettings settings, World world, WorldClock clock) {
        this.session = session;
        this.settings = settings;
        this.world = world;
        this.clock = clock;
        // Particle count comes from the same MobilePerformanceProfile
        // helper everything else uses, so the cap is in one place.
        this.weatherFx = new WeatherRenderer(MobilePerformanceProfile.weatherParticleCount());

        // Environment starts at a dim ambient level; render() replaces it
        // every frame. The light panels persist across the session and are
        // added once.
        env.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.08f, 0.08f, 0.08f, 1f));
        env.add(sunLight);
        env.add(moonLight);
        for (int i = 0; i < MAX_POINT_LIGHTS; i++) {
            // Start every panel disabled (intensity 0). The update walks
            // `pointLights` and rewrites the values of the panels in place.
            PointLight pl = new PointLight();
            // Arguments are colour (r,g,b), position (x,y,z) and intensity, so an all-zero panel
            // adds no light.
            pl.set(0, 0, 0, 0, 0, 0, 0);
            pointLights.add(pl);
            env.add(pl);
        }
        // Mark point lights dirty whenever the world reports an emissive change.
        world.emissivesChangedHook = () -> emissivesDirty = true;
    }

    /**
     * Clears the framebuffer, renders sky + sun/moon + world chunks, clouds
     * and weather particles. The batch must not be begun by the caller;
     * each pass calls {@code batch.begin(camera)} and {@code batch.end()}.
     */
    public void render(PerspectiveCamera camera, ModelBatch batch) {
        // The clock is advanced before gameHour48 is read, so the whole frame uses a single
        // updated time.
        float dt = Gdx.graphics.getDeltaTime();
        clock.update(dt);
        float gametime = clock.gameHour48();

        // ── Sky / environment ────────────────────────────────────────────────
        long serverTime = clock.serverTimeMs();
        String currentWeather = weather.currentWeather(serverTime);
        float weatherT = weather.getTransitionProgress(serverTime);
        Color skyColor = SkyEnvironment.skyColor(gametime);
        applyWeatherSkyTint(skyColor, currentWeather, weatherT);
        // Thin, dark sky at altitude.
        float alt = MathUtils.clamp((camera.position.y - 200f) / 100f, 0f, 1f);
        skyColor.lerp(new Color(0.04f, 0.04f, 0.16f, 1f), alt);

        // Sun strength fades with altitude.
        float sunPeak = SkyEnvironment.sunIntensity(gametime);
        // Example: sunPeak 0.8 at alt 0.5 gives 0.8 × 0.75 = 0.6; at full altitude the sun is
        // halved.
        float sunI = sunPeak * (1f - 0.50f * alt);
        float moonI = SkyEnvironment.moonIntensity(gametime);
        // The floor wins whenever the altitude-scaled ambient drops below 0.12, so night terrain
        // never goes fully black.
        float ambient = Math.max(AMBIENT_FLOOR, SkyEnvironment.ambientIntensity(gametime) * (1f - 0.30f * alt));

        // Unlit terrain: lights are neutralised and fog is removed below.
        boolean unlitTerrain = MobilePerformanceProfile.useUnlitTerrain(settings);

        // The world's skylight level follows the brighter of sun and moon.
        int sunSky  = Math.round(15.0f * sunI);
        int moonSky = Math.round(36.0f * moonI);
        // On the unlit path the skylight level is not touched and keeps its last value.
        if (!unlitTerrain) {
            world.setMaxSkylightLevel(Math.max(sunSky, moonSky));
        }

        // The clear alpha is fixed at 1 and depth is cleared together with colour, so every pass
        // below starts from a fresh depth buffer.
        Gdx.gl.glClearColor(skyColor.r, skyColor.g, skyColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        sky.render(skyColor);

        if (unlitTerrain) {
            // Full-bright ambient with zeroed directional lights so vertex
            // colours pass through unchanged.
            env.set(new ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f));
            // Only the zero colour matters on this path; the direction is whatever tmpLightDir
            // last held.
            sunLight.set(0f, 0f, 0f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            moonLight.set(0f, 0f, 0f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            // No distance fog on this path.
            env.remove(ColorAttribute.Fog);
            if (pointLightsAttached) {
                // Runs once on the transition into this path: zero every
                // panel so it can't linger with a stale colour, then mark
                // detached so subsequent frames skip this. The panels stay
                // in env.
                for (PointLight p : pointLights) p.set(0f, 0f, 0f, 0f, 0f, 0f, 0f);
                pointLightsAttached = false;
            }
        } else {
            // Lit path: ambient from the sky, plus one directional light for
            // the active body. Both directional lights stay in env; the
            // inactive body's contribution is zeroed.
            env.set(new ColorAttribute(ColorAttribute.AmbientLight, ambient, ambient, ambient, 1f));
            // One direction vector serves both lights; only the active body's light gets a
            // non-zero colour below.
            SkyEnvironment.lightDirection(gametime, tmpLightDir);
            if (SkyEnvironment.isSunPhase(gametime)) {
                sunLight.set(1.0f, 0.97f, 0.86f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
                // Example: sunI 0.6 gives factor 0.21 and a colour of about (0.21, 0.20, 0.18).
                sunLight.color.mul(SUN_DIR_SCALE * sunI);
                moonLight.set(0f, 0f, 0f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            } else {
                moonLight.set(0.50f, 0.55f, 0.70f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
                // Example: moonI 0.5 gives factor 0.325 and a colour of about (0.16, 0.18, 0.23).
                moonLight.color.mul(MOON_DIR_SCALE * moonI);
                sunLight.set(0f, 0f, 0f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            }
            // Distance fog: toggle off → remove the fog attribute; on → set
            // it to the sky colour.
            if (settings.distanceFog) {
                applyDistanceFog(skyColor);
            } else {
                clearFog();
            }
            // Point lights are active again on this path.
            pointLightsAttached = true;
            // Runs only on the lit path, so the unlit path never rescans emissives.
            updatePointLights(camera.position);
        }

        // Stars fade out as the sun gets stronger, but stay visible at
        // high altitude.
        float starOpacity = Math.max(
                Math.max(0f, 1f - 1.5f * sunI),
                alt);
        // Example: sunI 0.4 gives 1 − 0.6 = 0.4 from the sun term; at alt 1 the opacity is 1
        // whatever the sun does.
        batch.begin(camera);
        // Near-invisible stars below 0.02 are skipped rather than drawn.
        if (starOpacity > 0.02f) stars.render(camera, starOpacity);
        sunMoon.render(batch, env, camera.position, gametime);
        batch.end();

        // ── World ────────────────────────────────────────────────────────────
        // Chunks beyond the render distance or outside the camera frustum
        // are skipped.
        float reach = settings.renderDistance * CHUNK_SIZE + CHUNK_SIZE;
        // Example: renderDistance 8 gives reach 8 × 16 + 16 = 144 and a squared limit of 20736,
        // compared against squared XZ distance to the chunk centre.
        float maxRenderDistSq = reach * reach;
        // Two passes: opaque chunk instances first, then transparent ones.
        batch.begin(camera);
        // Opaque chunks are drawn first so the transparent pass blends over terrain that has
        // already written depth.
        for (Chunk c : world.chunks.values()) {
            if (c.opaqueInstance == null) continue;
            // Chunk centre in world XZ; height is ignored for the distance cut.
            float cx = c.cx * CHUNK_SIZE + 8, cz = c.cz * CHUNK_SIZE + 8;
            float ddx = cx - camera.position.x, ddz = cz - camera.position.z;
            if (ddx * ddx + ddz * ddz > maxRenderDistSq) continue;
            // The box spans the whole column height 0–256, so a chunk is culled only when its
            // entire column is outside the frustum.
            tmpBB.set(tmpMin.set(c.cx * CHUNK_SIZE, 0, c.cz * CHUNK_SIZE),
                      tmpMax.set(c.cx * CHUNK_SIZE + CHUNK_SIZE, WORLD_HEIGHT, c.cz * CHUNK_SIZE + CHUNK_SIZE));
            if (!camera.frustum.boundsInFrustum(tmpBB)) continue;
            batch.render(c.opaqueInstance, env);
        }
        // Same distance and frustum tests as the opaque pass, applied to each chunk's transparent
        // instance.
        for (Chunk c : world.chunks.values()) {
            if (c.transparentInstance == null) continue;
            float cx = c.cx * CHUNK_SIZE + 8, cz = c.cz * CHUNK_SIZE + 8;
            float ddx = cx - camera.position.x, ddz = cz - camera.position.z;
            if (ddx * ddx + ddz * ddz > maxRenderDistSq) continue;
            tmpBB.set(tmpMin.set(c.cx * CHUNK_SIZE, 0, c.cz * CHUNK_SIZE),
                      tmpMax.set(c.cx * CHUNK_SIZE + CHUNK_SIZE, WORLD_HEIGHT, c.cz * CHUNK_SIZE + CHUNK_SIZE));
            if (!camera.frustum.boundsInFrustum(tmpBB)) continue;
            batch.render(c.transparentInstance, env);
        }
        batch.end();

        // Cloud layer, drawn with the same environment.
        if (settings.clouds) {
            // Clouds are updated from server time and camera position before the batch opens for
            // their pass.
            clouds.update(clock.serverTimeMs(), camera.position);
            batch.begin(camera);
            // sunI is passed so the clouds follow the same altitude-adjusted sun strength as the
            // terrain lighting.
            clouds.render(batch, env, sunI);
            batch.end();
        }

        // Rain / snow particles.
        if (settings.particles && (WeatherSystem.hasRain(currentWeather) || WeatherSystem.hasSnow(currentWeather))) {
            // true selects snow; weather that has only rain passes false.
            weatherFx.setMode(WeatherSystem.hasSnow(currentWeather));
            // Particles use a fresh delta-time read instead of dt from the top of the frame.
            weatherFx.update(Gdx.graphics.getDeltaTime(), camera);
            weatherFx.render(camera, weatherT);
        }
    }

    /** Reusable scratch objects to avoid per-frame allocation. */
    private final BoundingBox tmpBB = new BoundingBox();
    private final Vector3 tmpMin = new Vector3();
    private final Vector3 tmpMax = new Vector3();
    private final Vector3 tmpLightDir = new Vector3();

    /** Writes the sky colour into the env's distance-fog attribute so chunks
     *  fade to the horizon in the same palette. */
    private void applyDistanceFog(Color skyColour) {
        // Fog alpha is fixed at 1, and fog matches the clear colour so distant chunks blend into
        // the background.
        env.set(ColorAttribute.createFog(skyColour.r, skyColour.g, skyColour.b, 1f));
    }

    /** Clears distance fog from the env so subsequent renders are crisp. */
    private void clearFog() {
        // Removing the attribute, rather than setting zero fog, is how fog is turned off.
        env.remove(ColorAttribute.Fog);
    }

    // ── Weather rendering ────────────────────────────────────────────────────
    // Tints the sky grey for rain, snow and overcast weather, scaled by the
    // weather transition progress.
    private static void applyWeatherSkyTint(Color sky, String typeId, float alpha) {
        // Both tints can apply in sequence. Example: rain at alpha 1 moves the sky 55% toward
        // grey, and snow or overcast then adds a 45% step toward a lighter grey.
        if (WeatherSystem.hasRain(typeId))
            sky.lerp(new Color(0.45f, 0.48f, 0.52f, 1f), 0.55f * alpha);
        if (WeatherSystem.hasSnow(typeId) || WeatherSystem.hasOvercast(typeId))
            sky.lerp(new Color(0.62f, 0.65f, 0.7f, 1f), 0.45f * alpha);
    }

    // ── Dynamic point lights (torches) ───────────────────────────────────────
    private final List<float[]> lightScratch = new ArrayList<>();
    /**
     * Zero timestamp and NaN camera coordinates make the first call always scan.
     */
    private long lastLightUpdateNs = 0;
    private float lastLightCamX = Float.NaN, lastLightCamZ = Float.NaN;

    private void updatePointLights(Vector3 camPos) {
        // Re-resolve only when the camera moves > 1m, an emissive block
        // changed, or 250ms passed. The chunk emissive scan is
        // O(loaded_chunks × emissives-per-chunk), so there is no need to
        // redo it every frame.
        long now = System.nanoTime();
        // Only horizontal movement counts; moving vertically alone does not trigger a rescan.
        boolean moved = Float.isNaN(lastLightCamX) ||
                Math.abs(camPos.x - lastLightCamX) > 1f || Math.abs(camPos.z - lastLightCamZ) > 1f;
        // 250_000_000 ns is 250 ms; all three conditions must fail for the previous panel values
        // to be kept.
        if (!moved && !emissivesDirty && now - lastLightUpdateNs < 250_000_000L) return;
        lastLightUpdateNs = now;
        lastLightCamX = camPos.x; lastLightCamZ = camPos.z;
        // The flag is cleared before scanning, so a hook firing during the scan marks it dirty
        // again for the next call.
        emissivesDirty = false;

        lightScratch.clear();
        // Cached values array, so the lookups below don't copy it.
        BlockType[] allTypes = BlockType.VALUES;
        for (Chunk c : world.chunks.values()) {
            if (c.emissives.isEmpty()) continue;
            float ccx = c.cx * CHUNK_SIZE + 8, ccz = c.cz * CHUNK_SIZE + 8;
            float ddx = ccx - camPos.x, ddz = ccz - camPos.z;
            // Coarse cut on chunk-centre XZ distance; the exact three-dimensional distance test
            // per block follows.
            if (ddx*ddx + ddz*ddz > 144f * 144f) continue; // chunk well outside max range
            // Index loop; if the list shrinks while we walk it, an
            // out-of-range index ends this chunk's scan.
            int n = c.emissives.size();
            for (int i = 0; i < n; i++) {
                int[] e;
                // The emissives list may shrink during the walk; the exception ends this chunk's
                // scan instead of failing the frame.
                try { e = c.emissives.get(i); } catch (IndexOutOfBoundsException ex) { break; }
                if (e == null) continue;
                // Entries hold chunk-local x, y, z; adding the chunk origin and 0.5 puts the light
                // at the block centre.
                float wx = c.cx * CHUNK_SIZE + e[0] + 0.5f;
                float wy = e[1] + 0.5f;
                float wz = c.cz * CHUNK_SIZE + e[2] + 0.5f;
                float dx = wx - camPos.x, dy = wy - camPos.y, dz = wz - camPos.z;
                float d2 = dx*dx + dy*dy + dz*dz;
                // Compared squared: 128² = 16384, so no square root is taken per block.
                if (d2 > MAX_LIGHT_DIST * MAX_LIGHT_DIST) continue;
                // Skip entries whose block is no longer emissive.
                int v = c.blocks[Chunk.idx(e[0], e[1], e[2])] & 0xFF;
                // `v < allTypes.length` guards against block ids this
                // BlockType table doesn't know.
                if (v != 0 && v < allTypes.length && allTypes[v].emissive) {
                    // Stores position, squared distance and block id as floats; the id is cast
                    // back to an index when the panels are filled.
                    lightScratch.add(new float[]{ wx, wy, wz, d2, v });
                }
            }
        }
        // Ascending squared distance, so the nearest emissives take the first panel slots.
        lightScratch.sort((a, b) -> Float.compare(a[3], b[3]));
        for (int i = 0; i < pointLights.size(); i++) {
            PointLight pl = pointLights.get(i);
            if (i < lightScratch.size()) {
                float[] e = lightScratch.get(i);
                BlockType t = allTypes[(int) e[4]];
                Color tint = BlockTextures.tint(t);
                float intensity = t.lightIntensity() * POINT_LIGHT_SCALE;
                // Colour is the block tint scaled by lightIntensity × 0.15; the last argument, the
                // panel's intensity, comes from lightRange × 0.35.
                pl.set(tint.r * intensity, tint.g * intensity, tint.b * intensity,
                        e[0], e[1], e[2], t.lightRange() * 0.35f);
            } else {
                // Slots with no emissive left are zeroed, so a light that moved out of range
                // cannot linger.
                pl.set(0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Disposes the owned sky, sun/moon, star, cloud and weather-particle renderers.
     */
    @Override public void dispose() {
        sky.dispose();
        sunMoon.dispose();
        stars.dispose();
        clouds.dispose();
        weatherFx.dispose();
    }
}
