package cloud.cyritro.mycraft.audio;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonObject;

import java.util.function.LongSupplier;

/**
 * Plays the world's music from the server. Receives info messages (key/url/duration_ms),
 * downloads and caches the MP3, and plays it in sync across devices:
 *
 *   offset = server-time-ms mod duration  →  seek the track there after starting it.
 *
 * A track loops until the next info; on a change the old track fades out
 * while the new one fades in (two Music instances crossfading).
 */
public final class ServerMusic implements Disposable {
    private static final float FADE = 2.5f;
    private static final float VOLUME = 0.55f;

    private final GameSettings settings;
    private final ApiClient api;
    private LongSupplier serverTime = System::currentTimeMillis;
    private boolean running;

    private Music cur, prev;          // current vs outgoing track
    private String curKey;            // key currently playing
    private long curDuration;
    private float fade = 1f;          // 0 before-incoming → 1 fully cur

    private String wantKey;           // latest desired track (drives change / stop)
    private String loadingKey;        // download in flight

    public ServerMusic(GameSettings settings, ApiClient api) {
        this.settings = settings;
        this.api = api;
    }

    /** Server-time clock (ms) for seek math. */
    public void setClock(LongSupplier serverTimeMs) {
        this.serverTime = serverTimeMs;
    }

    public void start() { running = true; }

    public void stop() {
        running = false;
        wantKey = null;
        if (cur != null) { try { cur.stop(); cur.dispose(); } catch (Exception ignored) {} cur = null; }
        if (prev != null) { try { prev.stop(); prev.dispose(); } catch (Exception ignored) {} prev = null; }
        curKey = null;
    }

    private FileHandle cacheDir() {
        FileHandle d = Gdx.app.getType() == Application.ApplicationType.Desktop
            ? Gdx.files.external(".cloudos/music-cache")
            : Gdx.files.local("music-cache");
        d.mkdirs();
        return d;
    }

    /** A music info message arrived. */
    public void onInfo(JsonObject m) {
        if (m == null || !m.has("key")) return;
        String key = m.get("key").getAsString();
        String url = m.has("url") && !m.get("url").isJsonNull() ? m.get("url").getAsString() : null;
        long dur = m.has("duration_ms") && !m.get("duration_ms").isJsonNull() ? m.get("duration_ms").getAsLong() : 0L;
        // A message without a usable url or a positive duration leaves wantKey unchanged.
        if (url == null || dur <= 0) return;                    // no track for this world
        wantKey = key;
        // wantKey is recorded before this check, so it holds the latest request even while music
        // is off.
        if (!running || !settings.musicEnabled) return;
        if (key.equals(curKey) || key.equals(loadingKey)) return; // current or in flight

        // Non-alphanumeric runs are replaced with '_' so the key is usable as a file name;
        // distinct keys can map to the same file.
        FileHandle f = cacheDir().child(key.replaceAll("[^A-Za-z0-9]+", "_") + ".mp3");
        // Files of 1024 bytes or fewer count as broken and are downloaded again.
        if (f.exists() && f.length() > 1024) { play(f, key, dur); return; }

        loadingKey = key;
        // The callback is posted to the render thread, so the fields are only touched from one
        // thread.
        api.getBytes(url).whenComplete((bytes, t) -> Gdx.app.postRunnable(() -> {
            // The in-flight marker is cleared only if a later request has not replaced it.
            if (key.equals(loadingKey)) loadingKey = null;
            if (bytes == null || bytes.length < 1024) return;
            try {
                FileHandle tmp = cacheDir().child(f.name() + ".part");
                tmp.writeBytes(bytes, false);
                // The download is written to a .part file and then moved, so a partial file never
                // takes the cached name.
                tmp.moveTo(f);
            } catch (Exception e) { return; }
            // Skipped if another track was requested while this one was downloading.
            if (key.equals(wantKey)) play(f, key, dur);   // still the desired track
        }));
    }

    private void play(FileHandle f, String key, long durationMs) {
        if (!running || !settings.musicEnabled) return;
        Music m;
        try { m = Gdx.audio.newMusic(f); } catch (Throwable t) {
            Gdx.app.error("ServerMusic", "Can't play " + f.name() + ": " + t.getMessage());
            return;
        }
        m.setLooping(true);
        m.setVolume(0f);
        m.play();
        // Sync start: where on the server-wide clock we should be in the loop.
        float offset = (float) (Math.floorMod(serverTime.getAsLong(), durationMs) / 1000.0);
        try { m.setPosition(offset); } catch (Throwable ignored) {}

        // Old track (if any) fades out while the new one fades in.
        if (prev != null) { try { prev.stop(); prev.dispose(); } catch (Exception ignored) {} }
        prev = cur;
        cur = m;
        curKey = key;
        curDuration = durationMs;
        // Restarting the fade at zero makes update() ramp cur up while prev ramps down over FADE
        // seconds.
        fade = 0f;
    }

    public void update(float dt) {
        if (!running || !settings.musicEnabled) {
            // stop() also clears running, which is put back so playback resumes when re-enabled.
            if (cur != null || prev != null) { boolean wasRunning = running; stop(); running = wasRunning; }
            // Forget the current key so playback resumes fresh when re-enabled.
            if (running) curKey = null;
            return;
        }
        if (fade < 1f) {
            fade = Math.min(1f, fade + dt / FADE);
            if (cur != null) cur.setVolume(fade * VOLUME);
            if (prev != null) prev.setVolume((1f - fade) * VOLUME);
            if (fade >= 1f && prev != null) {
                try { prev.stop(); prev.dispose(); } catch (Exception ignored) {}
                prev = null;
            }
        }
    }

    @Override public void dispose() { stop(); }
}
