/*
 * Picks the weather string for a moment in time. A local override wins, then a realm value;
 * otherwise the weather is computed deterministically from server time in 10-minute cycles, so
 * clients that share a clock get the same result. A weather string is a primary kind, optionally
 * joined to an extra with '+', and the has* helpers test it by substring. getTransitionProgress
 * gives a 0..1 fade factor near each cycle boundary.
 */
package cloud.cyritro.mycraft.weather;

/** Server-authoritative weather with optional local/realm override. */
public final class WeatherSystem {
    public static final int WEATHER_SEED = 234_232;
    public static final long WEATHER_DURATION_MS = 600_000L;

    private String override;
    /**
     * Declared volatile, so a write from any thread becomes visible to readers without locking.
     */
    public volatile String realmWeather;

    public String currentWeather(long serverTimeMs) {
        if (override != null) return override;
        if (realmWeather != null) return realmWeather;
        return weatherForTime(serverTimeMs);
    }

    public void setOverride(String weather) {
        override = weather;
    }

    public void clearOverride() {
        override = null;
    }

    public boolean hasOverride() {
        return override != null;
    }

    public static String weatherForTime(long timestampMs) {
        // For example, 1,250,000 ms falls in cycle 2; both random draws come from the cycle
        // number, so the weather stays the same for the whole cycle.
        long cycleNumber = timestampMs / WEATHER_DURATION_MS;
        double randomValue = seededRandom(cycleNumber + WEATHER_SEED);
        double secondaryRandom = seededRandom(cycleNumber + WEATHER_SEED + 1000);

        String primary;
        // randomValue is split into bands: aurora 8%, meteor shower 10%, rain 25%, snow 20% and
        // clear 37%.
        if (randomValue < 0.08) primary = "aurora";
        else if (randomValue < 0.18) primary = "meteor_shower";
        else if (randomValue < 0.43) primary = "rain";
        else if (randomValue < 0.63) primary = "snow";
        else primary = "clear";

        // The second draw adds extras: rain gets a rainbow or overcast 15% of the time each, snow
        // is overcast half the time, clear gets an aurora 10% of the time and a meteor shower 20%
        // of the time.
        if ("rain".equals(primary)) {
            if (secondaryRandom < 0.15) return "rain+rainbow";
            if (secondaryRandom < 0.30) return "rain+overcast";
            return "rain";
        }
        if ("snow".equals(primary)) {
            if (secondaryRandom < 0.50) return "snow+overcast";
            return "snow";
        }
        if ("clear".equals(primary) && secondaryRandom < 0.10) return "clear+aurora";
        if ("meteor_shower".equals(primary) && secondaryRandom < 0.20) return "meteor_shower+aurora";
        return primary;
    }

    public float getTransitionProgress(long serverTimeMs) {
        if (override != null) return 1f;
        // Ramps up over the first minute of a cycle and down over the last minute: pos 30,000
        // gives 0.5, and pos 570,000 gives (600,000 - 570,000) / 60,000 = 0.5.
        long pos = serverTimeMs % WEATHER_DURATION_MS;
        float half = 60_000f;
        if (pos < half) return pos / half;
        if (pos > WEATHER_DURATION_MS - half) return (WEATHER_DURATION_MS - pos) / half;
        return 1f;
    }

    public static boolean hasSnow(String weather) {
        // A substring test, so combined strings such as snow+overcast also match.
        return weather != null && weather.contains("snow");
    }

    public static boolean hasRain(String weather) {
        return weather != null && weather.contains("rain");
    }

    public static boolean hasOvercast(String weather) {
        return weather != null && weather.contains("overcast");
    }

    private static double seededRandom(long seed) {
        // Keeps the fractional part of sin(seed) * 10000, which always lies in [0,1); StrictMath
        // gives the same result on every JVM.
        double v = StrictMath.sin(seed) * 10000;
        return v - Math.floor(v);
    }
}
