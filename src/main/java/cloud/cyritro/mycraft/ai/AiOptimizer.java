/*
 * Keeps a rolling window of per-frame FPS samples. Once the window is full enough and the cooldown
 * has run out, it moves one graphics setting down a fixed ladder when FPS is low or falling, or,
 * on desktop only, one step up when FPS is high. Each run saves a score together with a settings
 * snapshot in a bounded history, and the best snapshot there can later be reapplied. The game loop
 * must call addSample() every frame and update() every tick so the cooldown counts down. Messages
 * go to the optional Notifier.
 */
package cloud.cyritro.mycraft.ai;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class AiOptimizer {
  /**
   * The window holds at most MAX_SAMPLES values, and no decision is made until it holds at least
   * MIN_SAMPLES.
   */
  public static final int MIN_SAMPLES = 30;
  public static final int MAX_SAMPLES = 60;
  public static final float TARGET_FPS = 55f;
  public static final float MIN_FPS = 45f;
  public static final int MAX_HISTORY = 20;
  /**
   * Counted in calls to update(), not in samples.
   */
  public static final int COOLDOWN_FRAMES = 120;

  private final GameSettings settings;
  private final Deque<Float> samples = new ArrayDeque<>();
  private final List<HistoryEntry> history = new ArrayList<>();
  private int adjustmentCooldown;
  private Notifier notifier;
  public boolean learningEnabled = true;

  public interface Notifier {
    void notify(String msg);
  }

  public AiOptimizer(GameSettings settings) {
    this.settings = settings;
  }

  public void setNotifier(Notifier n) {
    this.notifier = n;
  }

  private void notify(String msg) {
    if (notifier != null) {
      notifier.notify(msg);
    }
  }

  private static final class HistoryEntry {
    final float score;
    final float fps;
    final JsonObject config;

    HistoryEntry(float score, float fps, JsonObject config) {
      this.score = score;
      this.fps = fps;
      this.config = config;
    }
  }

  /**
   * Minimum acceptable FPS: a lower floor when the mobile profile is active,
   * MIN_FPS otherwise.
   */
  public static float minFpsTarget(GameSettings settings) {
    // Gives 24 when the mobile profile is active and 45 otherwise. A null settings object gives
    // 45.
    return settings != null && settings.mobileProfileActive ? 24f : MIN_FPS;
  }

  /** Game loop calls this once per frame with current FPS. */
  public void addSample(float fps) {
    // While optimization is off, no samples are added, but the window keeps its old samples.
    if (settings == null || !settings.aiOptimization) {
      return;
    }
    samples.addLast(fps);
    while (samples.size() > MAX_SAMPLES) {
      samples.removeFirst();
    }
    // Only the downscale and desktop upscale branches set the cooldown. While FPS is in the band
    // between them, optimize() runs again on every new sample.
    if (samples.size() >= MIN_SAMPLES && adjustmentCooldown <= 0) {
      optimize();
    }
  }

  /** Decrements the adjustment cooldown; call once per game tick. */
  public void update() {
    if (adjustmentCooldown > 0) {
      adjustmentCooldown--;
    }
  }

  private float average() {
    if (samples.isEmpty()) {
      return 0f;
    }
    float s = 0f;
    for (Float f : samples) {
      s += f;
    }
    return s / samples.size();
  }

  private float scoreCurrent() {
    if (samples.isEmpty()) {
      return 0f;
    }
    float avg = average();

    float min = Float.POSITIVE_INFINITY;
    float max = Float.NEGATIVE_INFINITY;
    for (Float f : samples) {
      if (f < min) {
        min = f;
      }
      if (f > max) {
        max = f;
      }
    }
    // Example: avg 60, min 50, max 70 gives stability 1 - 20/60 ≈ 0.667 and fpsScore 60/55 ≈ 1.09,
    // so the score is about 0.764 + 0.2 = 0.964. Math.max(1, avg) prevents dividing by an average
    // below 1.
    float stability = Math.max(0f, 1f - (max - min) / Math.max(1f, avg));

    // The cap means anything above 110 FPS scores the same.
    float fpsScore = Math.min(avg / TARGET_FPS, 2f);
    return fpsScore * 0.7f + stability * 0.3f;
  }

  private JsonObject snapshotConfig() {
    return settings.snapshot();
  }

  private void optimize() {
    float avg = average();

    // Detect trend: are the last 10 samples worse than the overall average?
    boolean trendingDown = false;
    // The counter skips every sample except the last 10; with 60 samples the first 50 are skipped.
    // Example: overall average 58 and last-10 average 52 counts as trending down, because 52 < 53.
    if (samples.size() >= 10) {
      float sum = 0f;
      int i = 0;
      for (Float f : samples) {
        if (i++ < samples.size() - 10) {
          continue;
        }
        sum += f;
      }
      float last10 = sum / 10;
      trendingDown = last10 < avg - 5;
    }

    if (learningEnabled) {
      // The snapshot is taken before this run changes anything, so each score is stored with the
      // config that produced it.
      HistoryEntry he = new HistoryEntry(scoreCurrent(), avg, snapshotConfig());
      history.add(he);
      if (history.size() > MAX_HISTORY) {
        history.remove(0);
      }
    }

    if (avg < minFpsTarget(settings) || trendingDown) {
      // Downscale: reduce one setting per step, cheapest first.
      if (settings.syncDistance > 1) {
        settings.syncDistance--;
        notify("AI: Reduced sync distance to " + settings.syncDistance);
      } else if (settings.antialiasing) {
        settings.antialiasing = false;
        notify("AI: Disabled antialiasing");
      } else if (settings.pixelRatio > (settings.mobileProfileActive ? 1.05f : 0.75f)) {
        float floor = settings.mobileProfileActive ? 1.0f : 0.75f;
        settings.pixelRatio = Math.max(floor, settings.pixelRatio - 0.25f);
        notify(String.format("AI: Reduced pixel ratio to %.2f", settings.pixelRatio));
      } else if (settings.particles) {
        settings.particles = false;
        notify("AI: Disabled particles");
      } else if (!"off".equals(settings.shadowQuality)) {
        settings.shadowQuality = "off";
        notify("AI: Disabled shadows");
      } else if ("complex".equals(settings.npcComplexity)) {
        settings.npcComplexity = "simple";
        notify("AI: Simplified NPC animations");
      } else if ("smooth".equals(settings.lightingEffects)) {
        settings.lightingEffects = "basic";
        notify("AI: Reduced lighting to basic");
      } else if ("basic".equals(settings.lightingEffects)) {
        settings.lightingEffects = "off";
        // Chunks must be remeshed for the lighting change to take effect.
        settings.mobileLightingRemeshPending = true;
        notify("AI: Disabled block-light meshing");
      } else if (settings.reflections) {
        settings.reflections = false;
        notify("AI: Disabled reflections");
      } else if (settings.clouds) {
        settings.clouds = false;
        notify("AI: Disabled clouds");
      } else if (settings.renderDistance > 1) {
        settings.renderDistance--;
        notify("AI: Reduced render distance to " + settings.renderDistance);
      }
      adjustmentCooldown = COOLDOWN_FRAMES;
      return;
    }

    // Mobile never upscales. Upscaling needs an average above 70 FPS, so FPS between the minimum
    // target and 70 leaves everything unchanged.
    if (avg > 70f && !settings.mobileProfileActive) {
      // Upscale (desktop only): replay the best learned config 30% of the
      // time, else raise one setting per step.
      JsonObject best = findBestConfig();
      // The learned config can only be used when history holds at least one entry. With
      // probability 0.3 it replaces the whole settings state in a single step.
      if (best != null && learningEnabled && Math.random() < 0.3) {
        settings.applySnapshot(best);
        notify("AI: Applied learned optimal config");
      } else if (settings.renderDistance < 128) {
        settings.renderDistance++;
        notify("AI: Increased render distance to " + settings.renderDistance);
      } else if (settings.syncDistance < 4 && settings.syncDistance < settings.renderDistance) {
        settings.syncDistance++;
        notify("AI: Increased sync distance to " + settings.syncDistance);
      } else if (!settings.clouds) {
        settings.clouds = true;
        notify("AI: Enabled clouds");
      } else if (!settings.reflections) {
        settings.reflections = true;
        notify("AI: Enabled reflections");
      } else if ("off".equals(settings.lightingEffects)) {
        settings.lightingEffects = "basic";
        // Chunks must be remeshed for the lighting change to take effect.
        settings.mobileLightingRemeshPending = true;
        notify("AI: Enabled basic lighting");
      } else if ("basic".equals(settings.lightingEffects) && !settings.mobileProfileActive) {
        settings.lightingEffects = "smooth";
        notify("AI: Upgraded to smooth lighting");
      } else if ("simple".equals(settings.npcComplexity)) {
        settings.npcComplexity = "complex";
        notify("AI: Enabled complex NPC animations");
      } else if (!settings.particles) {
        settings.particles = true;
        notify("AI: Enabled particles");
      } else if ("off".equals(settings.shadowQuality)) {
        settings.shadowQuality = "low";
        notify("AI: Enabled low shadows");
      } else if (settings.pixelRatio < 1.5f) {
        // Steps by 0.25 and is clamped at 1.5, so 1.4 becomes 1.5.
        settings.pixelRatio = Math.min(1.5f, settings.pixelRatio + 0.25f);
        notify(String.format("AI: Increased pixel ratio to %.2f", settings.pixelRatio));
      } else if (!settings.antialiasing) {
        settings.antialiasing = true;
        notify("AI: Enabled antialiasing");
      }
      adjustmentCooldown = COOLDOWN_FRAMES;
    }
  }

  /**
   * Returns the stored snapshot with the highest score. On a tie the earliest entry wins, because
   * only a strictly greater score replaces it.
   */
  private JsonObject findBestConfig() {
    if (history.isEmpty()) {
      return null;
    }
    HistoryEntry best = history.get(0);
    for (HistoryEntry he : history) {
      if (he.score > best.score) {
        best = he;
      }
    }
    return best.config;
  }
}
