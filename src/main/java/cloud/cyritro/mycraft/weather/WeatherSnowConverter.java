/*
 * Every 10 seconds of accumulated frame time, turns up to 20 grass blocks into snow while the
 * weather string contains snow, or up to 20 snow blocks back into grass while it contains neither
 * snow nor overcast. Only blocks within 48 blocks of the player on each horizontal axis are
 * affected. Each change is applied to the local world at once and then sent to the server through
 * ApiClient. The reply is handled on the libGDX render thread: success clears the local mutation
 * record, and failure retries twice before restoring the previous block.
 */
package cloud.cyritro.mycraft.weather;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Timer;

/** Converts grass↔snow near the player on a 10‑second schedule. */
public final class WeatherSnowConverter {
    private static final long INTERVAL_MS = 10_000L;
    private static final int MAX_PER_TICK = 20;
    /** Horizontal radius around player (blocks). */
    private static final int SEARCH_RADIUS = 48;
    private static final long RETRY_DELAY_MS = 300L;

    private final World world;
    private final ApiClient api;
    private float snowConversionTimerSec;
    private String lastWeather;

    public WeatherSnowConverter(World world, ApiClient api) {
        this.world = world;
        this.api = api;
    }

    /** @param deltaSec frame delta in seconds; @param playerPos player position. */
    public void update(float deltaSec, String weather, Vector3 playerPos) {
        // A new non-null weather string restarts the 10-second wait; null leaves both the timer
        // and lastWeather unchanged.
        if (weather != null && !weather.equals(lastWeather)) {
            lastWeather = weather;
            snowConversionTimerSec = 0f;
        }
        snowConversionTimerSec += deltaSec;
        if (snowConversionTimerSec < INTERVAL_MS / 1000f) return;

        boolean accumulating = WeatherSystem.hasSnow(weather);
        // Null weather counts as melting, since it contains neither snow nor overcast. Overcast
        // without snow changes nothing and leaves the timer past the interval, so each later call
        // checks again immediately.
        boolean melting = !accumulating && !WeatherSystem.hasOvercast(weather);
        if (!accumulating && !melting) return;

        snowConversionTimerSec = 0f;
        int px = (int) Math.floor(playerPos.x);
        int pz = (int) Math.floor(playerPos.z);
        int converted = 0;

        // Chunks are visited in map iteration order, so the order of the map, not distance from
        // the player, decides which blocks fill the 20 slots.
        for (Chunk chunk : world.chunks.values()) {
            if (converted >= MAX_PER_TICK) break;
            int baseWx = chunk.cx * CHUNK_SIZE;
            int baseWz = chunk.cz * CHUNK_SIZE;
            for (int lx = 0; lx < CHUNK_SIZE && converted < MAX_PER_TICK; lx++) {
                for (int lz = 0; lz < CHUNK_SIZE && converted < MAX_PER_TICK; lz++) {
                    int wx = baseWx + lx;
                    int wz = baseWz + lz;
                    // The area is a square, not a circle: columns up to 48 blocks away on each
                    // axis are included.
                    if (Math.abs(wx - px) > SEARCH_RADIUS || Math.abs(wz - pz) > SEARCH_RADIUS) continue;
                    // Every height from 0 to 255 in the column is checked, so buried grass or snow
                    // is converted as well as the top block.
                    for (int wy = 0; wy < WORLD_HEIGHT && converted < MAX_PER_TICK; wy++) {
                        BlockType surface = chunk.getType(lx, wy, lz);
                        if (accumulating) {
                            if (surface == BlockType.GRASS) {
                                tryConvert(wx, wy, wz, BlockType.SNOW);
                                converted++;
                            }
                        } else if (surface == BlockType.SNOW) {
                            tryConvert(wx, wy, wz, BlockType.GRASS);
                            converted++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips blocks that already match the target; otherwise it sets the block locally first and
     * keeps prev so the change can be rolled back.
     */
    private void tryConvert(int wx, int wy, int wz, BlockType target) {
        BlockType prev = world.getBlockWorld(wx, wy, wz);
        if (prev == target) return;
        world.setBlockWorld(wx, wy, wz, target);
        placeWithRetry(wx, wy, wz, target, prev, 0);
    }

    private void placeWithRetry(int wx, int wy, int wz, BlockType target, BlockType prev, int attempt) {
        // The reply is posted to the render thread before the world is touched.
        api.placeBlock(wx, wy, wz, target.id, null).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            boolean ok = t == null && o != null && o.has("success") && o.get("success").getAsBoolean();
            if (ok) {
                world.mutationCache.clearMutation(wx, wy, wz);
                world.invalidateChunkCache(wx, wy, wz);
                return;
            }
            // Attempts 0, 1 and 2 make three requests in total, spaced 0.3 seconds apart, since
            // Timer takes its delay in seconds.
            if (attempt < 2) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        placeWithRetry(wx, wy, wz, target, prev, attempt + 1);
                    }
                }, RETRY_DELAY_MS / 1000f);
            } else {
                // After the third failure the local block is restored to what it was before the
                // conversion.
                world.setBlockWorld(wx, wy, wz, prev);
                world.mutationCache.clearMutation(wx, wy, wz);
            }
        }));
    }
}
