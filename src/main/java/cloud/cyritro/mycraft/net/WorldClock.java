/*
 * Supplies the sky state: each getter works out the game hour and passes it to SkyEnvironment.
 * That hour is either the fixed one a realm set or one derived from local time plus the session's
 * server offset. update runs each frame and calls sync while no sync has succeeded or the last
 * success is RESYNC_INTERVAL_MS old. sync uses an atomic flag so at most one getServerTime request
 * is outstanding. Only a successful reply records the sync time, so after a failure a later frame
 * tries again; a clock built without an ApiClient never syncs and uses the local clock.
 */
package cloud.cyritro.mycraft.net;

import cloud.cyritro.mycraft.render.SkyEnvironment;

import com.badlogic.gdx.graphics.Color;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Day/night driver. Sun/moon are computed locally from server time.
 *
 * <p>The server clock is re-synced every {@link #RESYNC_INTERVAL_MS}
 * (coalesced: only one request in flight). It never disables itself; a failed
 * sync is simply retried on the next interval.
 */
public final class WorldClock {

    /** Live-clock re-check cadence. */
    public static final long RESYNC_INTERVAL_MS = 60_000L;

    private final ApiClient api;

    /** Non-null while a realm fixes the cycle: the fixed 0..48 hour. */
    public volatile Float realmHour48;

    /**
     * 0 means never synced; written only after a successful reply.
     */
    private final AtomicLong lastSyncWallMs = new AtomicLong(0);
    private final AtomicBoolean syncInFlight = new AtomicBoolean(false);
    private float accumSec = 0f;

    public WorldClock(ApiClient api) { this.api = api; }

    /** A clock that only ever uses the local offset (no API). */
    public static WorldClock localOnly() { return new WorldClock(null); }

    /** Request the server time unless a request is already in flight. */
    public void sync() {
        if (api == null) return;
        // compareAndSet lets exactly one caller claim the flag; the others return until the
        // completion callback clears it.
        if (!syncInFlight.compareAndSet(false, true)) return;

        long sentAt = System.currentTimeMillis();
        ApiClient.onGl(api.getServerTime(sentAt), (result, err) -> {
            // Cleared before the success test, so a failed or rejected reply also frees the slot.
            syncInFlight.set(false);
            if (err == null && result != null && result.has("success")
                    && result.get("success").getAsBoolean()) {
                lastSyncWallMs.set(System.currentTimeMillis());
            }
        });
    }

    /** Per-frame tick. */
    public void update(float deltaSeconds) {
        accumSec += deltaSeconds;

        // Sync when never synced or the interval has passed since the last success.
        long nowMs = System.currentTimeMillis();
        long sinceSync = nowMs - lastSyncWallMs.get();
        if (lastSyncWallMs.get() == 0 || sinceSync >= RESYNC_INTERVAL_MS) {
            sync();
        }
    }

    /** Server time in ms (local + offset), or local time if no API. */
    public long serverTimeMs() {
        return api == null ? System.currentTimeMillis()
                : System.currentTimeMillis() + api.session().serverTimeOffset;
    }

    /** The game hour (0..48): a realm's fixed clock if set, else derived from server time. */
    public float gameHour48() {
        Float fixed = realmHour48;
        return fixed != null ? fixed : SkyEnvironment.gameHour48(serverTimeMs());
    }

    /**
     * Apply a realm's time mode. Known modes freeze the sky at a fixed point;
     * any other mode clears the fixed time so the live clock is used.
     */
    public void setRealmTime(String mode, int hour) {
        // For "fixed", the hour maps onto a day fraction with hour 6 at 0, wrapping negatives:
        // hour 18 gives 0.5, and hour 0 gives (-0.25 + 1) % 1 = 0.75.
        Double frac; // fraction of a day at which to freeze the sky
        if ("day".equals(mode)) frac = 0.25;              // noon
        else if ("night".equals(mode)) frac = 0.75;       // midnight
        else if ("sunrise".equals(mode)) frac = 0.02;     // just after dawn
        else if ("sunset".equals(mode)) frac = 0.48;      // just before dusk
        else if ("fixed".equals(mode)) frac = (((hour - 6) / 24.0) % 1 + 1) % 1;
        else frac = null;                                 // undefined/unknown: live
        // An unknown or null mode clears the fixed hour, so gameHour48 returns to server time.
        if (frac == null) { realmHour48 = null; return; }
        // The fraction counts from 06:00 and the one-hour cycle from 00:00, so a quarter day is
        // added before scaling by 3.6E06: day (0.25) passes 1800000, 12:00 of the cycle.
        realmHour48 = SkyEnvironment.hour48FromWebTime(
                SkyEnvironment.webTimeOfDay((long) (((frac + 0.25) % 1) * 3.6E06)));
    }

    /**
     * Each getter reads gameHour48 afresh, so a realm change or offset update takes effect on the
     * next call.
     */
    public Color skyColor()        { return SkyEnvironment.skyColor(gameHour48()); }
    public float sunIntensity()    { return SkyEnvironment.sunIntensity(gameHour48()); }
    public float moonIntensity()   { return SkyEnvironment.moonIntensity(gameHour48()); }
    public float ambientIntensity(){ return SkyEnvironment.ambientIntensity(gameHour48()); }
}
