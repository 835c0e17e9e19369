/*
 * Yields a repeatable sequence of doubles in [0, 1); every instance starts from the same fixed
 * seed.
 */
package cloud.cyritro.mycraft.render;

/** Seeded deterministic RNG returning values in {@code [0, 1)}. */
final class SkyRandom {
    private int seed = 0x6c0d51f3;

    double next() {
        seed = seed + 0x6d2b79f5;
        int t = (seed ^ (seed >>> 15)) * (seed | 1);
        t ^= t + ((t ^ (t >>> 7)) * (t | 61));
        // Masks to unsigned 32 bits, then divides by 2^32.
        return ((t ^ (t >>> 14)) & 0xffffffffL) / 4294967296.0;
    }
}
