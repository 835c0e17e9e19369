/*
 * Holds the client's connection state in one mutable object created only through load. load reads
 * the stored server URL and login from libGDX Preferences and falls back to defaults when no
 * application is running. save writes the same keys back, storing an empty password unless
 * rememberPassword is set. Fields read across threads are volatile, and serverTimeOffset turns
 * local time into server time in getServerTime.
 */
package cloud.cyritro.mycraft.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Mutable application/session state: server URL, connection status, auth
 * token, and the remembered login.
 *
 * Persisted via libGDX Preferences under {@code cloudlife_session}.
 */
public final class Session {

    private static final String PREF_NAME = "cloudlife_session";
    public static final String DEFAULT_BASE_URL = "https://game-server.example/";

    /** Base server URL (endpoints are appended to this). */
    public String baseUrl;

    public volatile String gameToken;

    public volatile boolean connected;
    public volatile int playerId;

    public volatile String signature;

    /** Remembered username + password (stored in Preferences only when rememberPassword is set). */
    public boolean rememberPassword;
    public String lastUsername;
    public String lastPassword;

    /** Server clock offset in ms (serverTimeMs - localTimeMs). */
    public volatile long serverTimeOffset;

    private Session() {}

    public static Session load() {
        Session s = new Session();
        Preferences p = Gdx.app != null ? Gdx.app.getPreferences(PREF_NAME) : null;
        if (p != null) {
            s.baseUrl = p.getString("baseUrl", DEFAULT_BASE_URL);
            s.lastUsername = p.getString("lastUsername", "");
            s.rememberPassword = p.getBoolean("rememberPassword", false);
            // The stored password is read only when the remember flag is set, so a leftover value
            // is not loaded.
            s.lastPassword = s.rememberPassword ? p.getString("lastPassword", "") : "";
        } else {
            s.baseUrl = DEFAULT_BASE_URL;
            s.lastUsername = "";
            s.lastPassword = "";
        }
        return s;
    }

    public void save() {
        if (Gdx.app == null) return;
        Preferences p = Gdx.app.getPreferences(PREF_NAME);
        // Nulls are replaced with defaults so the stored values are never null.
        p.putString("baseUrl", baseUrl != null ? baseUrl : DEFAULT_BASE_URL);
        p.putString("lastUsername", lastUsername != null ? lastUsername : "");
        p.putBoolean("rememberPassword", rememberPassword);
        p.putString("lastPassword",
                (rememberPassword && lastPassword != null) ? lastPassword : "");
        p.flush();
    }

    public long getServerTime() {
        // An offset of -2500 reports server time 2.5 s behind the local clock.
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /** baseUrl joined with an endpoint path, normalising the trailing slash. */
    public String resolveUrl(String path) {
        String base = baseUrl != null ? baseUrl : DEFAULT_BASE_URL;
        if (!base.endsWith("/")) base = base + "/";
        if (path == null || path.isEmpty()) return base;
        // Exactly one slash joins the parts: a base without a trailing slash gains one and a
        // leading slash on path is dropped, so a base ending "api" with "/status" gives
        // "api/status".
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }
}
