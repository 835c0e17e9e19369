/*
 * Converts a server timestamp into a 48-hour game clock, and from that clock derives sky colour,
 * light intensities, HUD time and sun/moon geometry. Server time wraps every CYCLE_DURATION_MS
 * into a 24-hour clock, which is mapped to web timeOfDay and then to gameHour48. The colour, light
 * and clock methods convert back to timeOfDay through webTime, while the orbit methods use
 * gameHour48 directly. All methods are static and stateless, and each colour result is a new
 * Color.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

/**
 * Server-wide day/night clock and orbital sun/moon.
 *
 * <p><b>Sun phase</b> — {@code gameHour48} {@code 0…24} corresponds to web {@code timeOfDay} {@code 0.25…0.75}
 * (dawn → noon → dusk).</p>
 *
 * <p><b>Moon phase</b> — {@code gameHour48} {@code 24…48} corresponds to web {@code timeOfDay} {@code 0.75…1.25}
 * (dusk → night → dawn).</p>
 */
public final class SkyEnvironment {

    private SkyEnvironment() {
    }

    /** Full server cycle in wall-clock milliseconds. */
    public static final long CYCLE_DURATION_MS = 3_600_000L;

    /** Radius of each body's orbit around the camera. */
    public static final float ORBIT_RADIUS = 400f;

    /** Base height of the sun/moon orbit. */
    public static final float ORBIT_HEIGHT = 200f;

    /**
     * Example: 1 800 000 ms is hour 12 of the cycle, which gives web time about 0.464 and game
     * hour about 10.3.
     */
    public static float gameHour48(long serverTimeMs) {
        return hour48FromWebTime(webTimeOfDay(serverTimeMs));
    }

    /** Web-style {@code timeOfDay} in {@code [0, 1)} for the current server clock. */
    public static double webTimeOfDay(long serverTimeMs) {
        // The double modulo keeps negative timestamps in [0, CYCLE_DURATION_MS).
        long mod = ((serverTimeMs % CYCLE_DURATION_MS) + CYCLE_DURATION_MS) % CYCLE_DURATION_MS;
        double h = (mod / (double) CYCLE_DURATION_MS) * 24.0;
        // Piecewise map of the 24-hour clock: 0–6 h goes onto 0.10–0.25, 6–20 h onto 0.25–0.75,
        // and 20–24 h onto 0.75–0.85.
        if (h < 6.0) {
            return (4.0 + h) / 10.0 * 0.25;
        }
        if (h < 20.0) {
            return (h - 6.0) / 14.0 * 0.5 + 0.25;
        }
        return (h - 20.0) / 10.0 * 0.25 + 0.75;
    }

    /** Maps a web-style {@code timeOfDay} onto the 48-hour game clock. */
    public static float hour48FromWebTime(double tod) {
        float g;
        // Day half: tod 0.5 gives game hour 12.
        if (tod >= 0.25 && tod < 0.75) {
            g = (float) ((tod - 0.25) / 0.5 * 24.0);
        } else {
            // The night half wraps past 1: tod 0.0 gives wrap 0.25 and game hour 36.
            double wrap = ((tod - 0.75) % 1.0 + 1.0) % 1.0;
            g = (float) (wrap / 0.5 * 24.0 + 24.0);
        }
        // Clamped below 48 so callers never see the start of the next cycle.
        return Math.max(0f, Math.min(47.999f, g));
    }

    public static float normalizedTime(float gameHour48) {
        // Example: hour 24 gives 0.5.
        return gameHour48 / 48f;
    }

    public static boolean isSunPhase(float gameHour48) {
        return gameHour48 < 24f;
    }

    /** Web client {@code timeOfDay} in {@code [0,1]-ish} for colour / intensity / clock-face lookups. */
    private static float webTime(float gameHour48) {
        // Inverse of hour48FromWebTime: hour 36 gives 0.75 + 0.25 = 1.0, which wraps to 0.
        if (gameHour48 < 24f) {
            return gameHour48 / 24f * 0.5f + 0.25f; // dawn → noon → dusk
        }
        float n = (gameHour48 - 24f) / 24f;
        n *= 0.5f;
        n += 0.75f; // dusk → night → dawn
        if (n >= 1f) {
            n -= 1f;
        }
        return n;
    }

    /** Horizon / sky clear colour blend. */
    public static Color skyColor(float gameHour48) {
        final float t = webTime(gameHour48);

        final Color NIGHT = rgb(0x0A0A2A);
        final Color EARLY_MORNING = rgb(0x3A4A6A);
        final Color SUNRISE = rgb(0xFF6B35);
        final Color MORNING = rgb(0x87CEEB);
        final Color DAY = rgb(0x87CEEB);
        final Color EVENING = rgb(0xFFA866);
        final Color SUNSET = rgb(0xFF4500);
        final Color DUSK = rgb(0x4A3A8A);
        final Color TWILIGHT = rgb(0x2F1B69);

        // Each band of t blends two neighbouring key colours, and mix clamps its factor. Bands
        // with factor 0 hold one colour: night below 0.10 and day from 0.35 to 0.65.
        if (t < 0.10f) {
            return mix(NIGHT, NIGHT, 0f);
        }
        if (t < 0.20f) {
            return mix(NIGHT, EARLY_MORNING, (t - 0.10f) / 0.10f);
        }
        if (t < 0.25f) {
            return mix(EARLY_MORNING, TWILIGHT, (t - 0.20f) / 0.05f);
        }
        if (t < 0.28f) {
            return mix(TWILIGHT, SUNRISE, (t - 0.25f) / 0.03f);
        }
        if (t < 0.32f) {
            return mix(SUNRISE, MORNING, (t - 0.28f) / 0.04f);
        }
        if (t < 0.35f) {
            return mix(MORNING, DAY, (t - 0.32f) / 0.03f);
        }
        if (t < 0.65f) {
            return mix(DAY, DAY, 0f);
        }
        if (t < 0.68f) {
            return mix(DAY, EVENING, (t - 0.65f) / 0.03f);
        }
        if (t < 0.72f) {
            return mix(EVENING, SUNSET, (t - 0.68f) / 0.04f);
        }
        if (t < 0.75f) {
            return mix(SUNSET, DUSK, (t - 0.72f) / 0.03f);
        }
        if (t < 0.80f) {
            return mix(DUSK, TWILIGHT, (t - 0.75f) / 0.05f);
        }
        if (t < 0.90f) {
            return mix(TWILIGHT, EARLY_MORNING, (t - 0.80f) / 0.10f);
        }
        // From 0.90 the colour fades back toward NIGHT, reaching it as t approaches 1.
        return mix(EARLY_MORNING, NIGHT, (t - 0.90f) / 0.10f);
    }

    /** Sun directional light intensity. */
    public static float sunIntensity(float gameHour48) {
        float t = webTime(gameHour48);
        // Sine arc over the day: t 0.5 gives p 0.5 and intensity 0.15 + 0.85 = 1.0.
        if (t >= 0.28f && t <= 0.72f) {
            float p = (t - 0.28f) / 0.44f;
            return 0.15f + (float) Math.sin(p * Math.PI) * 0.85f;
        }
        // Short linear ramps cover dawn and dusk; outside 0.25–0.75 the sun gives no light.
        if (t >= 0.25f && t < 0.28f) {
            return ((t - 0.25f) / 0.03f) * 0.3f;
        }
        if (t > 0.72f && t <= 0.75f) {
            return (1f - (t - 0.72f) / 0.03f) * 0.3f;
        }
        return 0f;
    }

    public static float moonIntensity(float gameHour48) {
        float t = webTime(gameHour48);
        // The moon is off through the day and ramps opposite the sun in the dawn and dusk bands.
        if (t >= 0.28f && t <= 0.72f) {
            return 0f;
        }
        if (t >= 0.25f && t < 0.28f) {
            return (1f - (t - 0.25f) / 0.03f) * 0.15f;
        }
        if (t > 0.72f && t <= 0.75f) {
            return ((t - 0.72f) / 0.03f) * 0.15f;
        }
        float night;
        // Night progress runs 0–1 from dusk to dawn across the wrap: t 0 gives 0.5, the peak of
        // 0.25.
        if (t < 0.25f) {
            night = (0.25f + t) / 0.5f;
        } else {
            night = (t - 0.75f) / 0.5f;
        }
        return 0.15f + (float) Math.sin(night * Math.PI) * 0.1f;
    }

    public static float ambientIntensity(float gameHour48) {
        float t = webTime(gameHour48);
        // A plateau of 0.7 by day, linear ramps through the dawn and dusk bands, and a floor of
        // 0.2 otherwise.
        if (t >= 0.35f && t <= 0.65f) {
            return 0.7f;
        }
        if (t >= 0.28f && t < 0.35f) {
            return 0.3f + ((t - 0.28f) / 0.07f) * 0.4f;
        }
        if (t > 0.65f && t <= 0.72f) {
            return 0.7f - ((t - 0.65f) / 0.07f) * 0.4f;
        }
        if (t >= 0.25f && t < 0.28f) {
            return 0.2f + ((t - 0.25f) / 0.03f) * 0.1f;
        }
        if (t > 0.72f && t <= 0.75f) {
            return 0.3f - ((t - 0.72f) / 0.03f) * 0.1f;
        }
        return 0.2f;
    }

    /** 12-hour clock for HUD. */
    public static String formatTime12h(float gameHour48) {
        float t = webTime(gameHour48);
        // Web time 0.5 is noon, when the sun peaks: t 0.1 gives floor(2.4) = 2 and minutes
        // floor(144 mod 60) = 24, shown as 02:24 AM.
        int hours24 = (int) Math.floor(t * 24f);
        int minutes = (int) Math.floor((t * 24f * 60f) % 60f);
        // Hour 0 shows as 12 AM, and 13–23 show as 1–11 PM.
        int h12 = hours24 == 0 ? 12 : (hours24 > 12 ? hours24 - 12 : hours24);
        String ap = hours24 < 12 ? "AM" : "PM";
        return String.format("%02d:%02d %s", h12, minutes, ap);
    }

    /**
     * Orbit angle on the marker circle (radians): the sun travels sunrise → noon → sunset during the sun phase and
     * the moon the night arc during the moon phase.
     */
    public static float orbitAngle(float gameHour48) {
        // Hour 0 and hour 24 both give −π/2, and hour 12 gives π/2.
        float progress;
        if (isSunPhase(gameHour48)) {
            progress = gameHour48 / 24f;
        } else {
            progress = (gameHour48 - 24f) / 24f;
        }
        // One full lap per 24 game hours, so two laps over the 48-hour cycle.
        return (float) Math.PI * 2f * progress - (float) Math.PI / 2f;
    }

    /**
     * Writes into out without allocating. x and z circle the camera, while y ignores it and bobs
     * 50 around ORBIT_HEIGHT at half the angle. At −π/2 the body sits at cameraPos.z − 400 with y
     * ≈ 164.6.
     */
    public static void bodyPosition(float gameHour48, Vector3 cameraPos, Vector3 out) {
        float angle = orbitAngle(gameHour48);
        out.set(
                cameraPos.x + (float) Math.cos(angle) * ORBIT_RADIUS,
                ORBIT_HEIGHT + (float) Math.sin(angle * 0.5f) * 50f,
                cameraPos.z + (float) Math.sin(angle) * ORBIT_RADIUS);
    }

    /** Scene light direction pointing from the sky body toward the origin (for diffuse shading). */
    public static void lightDirection(float gameHour48, Vector3 out) {
        float angle = orbitAngle(gameHour48);
        float dx = -(float) Math.cos(angle);
        // Over the angle range orbitAngle returns, the half-angle sine plus one keeps dy between
        // about −2 and −0.29, so the light always points downward.
        float dy = -((float) Math.sin(angle * 0.5f) + 1f);
        float dz = -(float) Math.sin(angle);
        out.set(dx, dy, dz).nor();
    }

    private static Color rgb(int hex) {
        // Unpacks 0xRRGGBB into 0–1 channels with full alpha.
        float r = ((hex >> 16) & 0xFF) / 255f;
        float g = ((hex >> 8) & 0xFF) / 255f;
        float b = (hex & 0xFF) / 255f;
        return new Color(r, g, b, 1f);
    }

    private static Color mix(Color a, Color b, float t) {
        // The factor is clamped to [0, 1], so out-of-band input never extrapolates.
        t = Math.max(0f, Math.min(1f, t));
        return new Color(
                a.r + (b.r - a.r) * t,
                a.g + (b.g - a.g) * t,
                a.b + (b.b - a.b) * t,
                1f);
    }
}
