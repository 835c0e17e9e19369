/*
 * Builds the parts of a browser sign-in handoff: a random token, a short numeric code derived from
 * that token for display, and the start URL that carries the token and provider. Every method is
 * static and keeps no state apart from the shared SecureRandom. The code is a pure function of the
 * token with letter case ignored, so anyone holding the token computes the same code.
 */
package cloud.cyritro.mycraft.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Google/Steam sign-in handoff. The desktop opens a browser URL carrying a
 * random handoff token; the user is shown a six-digit code derived from that
 * token.
 */
public final class LinkedSignIn {

    public static final String[] PROVIDERS = {"google", "steam"};

    /** Desktop poll cadence. */
    public static final long POLL_MS = 2000;

    public static final long TIMEOUT_MS = 9 * 60 * 1000;

    private static final SecureRandom RNG = new SecureRandom();

    private LinkedSignIn() {}

    public static String label(String provider) {
        // Any provider other than "google", null included, gets the second label.
        return "google".equals(provider) ? "Google" : "Steam";
    }

    /** 32 random bytes as 64 hex chars. */
    public static String newToken() {
        byte[] b = new byte[32];
        RNG.nextBytes(b);
        return hex(b);
    }

    /**
     * The shared six-digit code: first eight hex chars of
     * {@code sha256("cloudos-handoff|" + lowercase token)} read as an integer mod 10^6,
     * so the same token always yields the same code.
     */
    public static String code(String token) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("cloudos-handoff|" + token.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            // Eight hex digits are at most 0xFFFFFFFF = 4294967295, which fits in a long; mod 10^6
            // and %06d then zero-pad, so a remainder of 1234 becomes "001234".
            long v = Long.parseLong(hex(d).substring(0, 8), 16);
            return String.format("%06d", v % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "385 001" — the display shape. */
    public static String prettyCode(String token) {
        String c = code(token);
        // Splits the six digits after the third: "001234" becomes "001 234".
        return c.substring(0, 3) + " " + c.substring(3);
    }

    /** Browser start URL for the given provider and handoff token. */
    public static String startUrl(String base, String provider, String token, String appName) {
        String b = base.endsWith("/") ? base : base + "/";
        String app = "CloudOS";
        try {
            // If encoding throws, the fallback app name stays; provider and token are appended as
            // given.
            app = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return b + "?oauth_start=" + provider + "&mode=app&handoff=" + token + "&app=" + app;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Character.forDigit yields lowercase digits, high nibble first, so byte -1 (0xFF)
            // gives "ff" and 32 bytes give 64 characters.
            s.append(Character.forDigit((x >> 4) & 0xF, 16))
             .append(Character.forDigit(x & 0xF, 16));
        }
        return s.toString();
    }
}
