/*
 * Keeps a static string-keyed map of trail particle specs, seeded with the default aura by the
 * static initializer. register adds or replaces an entry, get looks one up and falls back to the
 * default spec for any id not present, and all exposes a read-only view.
 */
package cloud.cyritro.mycraft.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of trail particle effects. Each entry defines a start and an
 * end colour plus a point size; add a new id + register its Spec here to
 * introduce a new aura.
 */
public final class TrailEffectRegistry {

    /** Per-effect particle parameters. */
    public static final class Spec {
        public final float r1, g1, b1;   // start colour
        public final float r2, g2, b2;   // end colour
        public final float pointSize;
        public Spec(float r1, float g1, float b1, float r2, float g2, float b2, float pointSize) {
            this.r1 = r1; this.g1 = g1; this.b1 = b1;
            this.r2 = r2; this.g2 = g2; this.b2 = b2;
            this.pointSize = pointSize;
        }
    }

    /**
     * Key of the fallback entry; get depends on it being present, which the static block
     * guarantees unless it is later replaced.
     */
    public static final String DEFAULT = "aura_purple_blue";

    private static final Map<String, Spec> REGISTRY = new HashMap<>();
    static {
        // Default aura — also used as the fallback for unknown ids.
        register(DEFAULT, 0.6f, 0.4f, 1.0f, 0.4f, 0.6f, 1.0f, 5.0f);
    }

    private TrailEffectRegistry() {}

    public static void register(String id, float r1, float g1, float b1, float r2, float g2, float b2, float pointSize) {
        // A repeated id overwrites the earlier spec, including DEFAULT itself.
        REGISTRY.put(id, new Spec(r1, g1, b1, r2, g2, b2, pointSize));
    }

    public static Spec get(String id) {
        Spec s = REGISTRY.get(id);
        // Unknown ids, and null when no null key was registered, return the default spec.
        return s != null ? s : REGISTRY.get(DEFAULT);
    }

    /**
     * Read-only view over the live map, so later register calls show through it.
     */
    public static Map<String, Spec> all() { return Collections.unmodifiableMap(REGISTRY); }
}
