package cloud.cyritro.mycraft;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.GameServerStandIn;

/** The stand-in server on a free port, and clients signed in to it the way the login screen does. */
public final class StandIn {
    public final GameServerStandIn server;

    public StandIn() throws Exception {
        server = GameServerStandIn.start(0);
    }

    public ApiClient client() {
        Session session = Session.load();
        session.baseUrl = server.baseUrl();
        return new ApiClient(session);
    }

    /** A new account, registered, logged in and authenticated for the game. */
    public ApiClient signedIn(String name) throws Exception {
        ApiClient api = client();
        assertOk(api.register(name, name + "@example.org", "password1", "password1"));
        assertOk(api.login(name, "password1"));
        assertOk(api.authExisting());
        api.session().lastUsername = name;
        return api;
    }

    public static JsonObject get(CompletableFuture<JsonObject> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    public static JsonObject assertOk(CompletableFuture<JsonObject> f) throws Exception {
        JsonObject o = get(f);
        if (!o.has("success") || !o.get("success").getAsBoolean()) throw new AssertionError("refused: " + o);
        return o;
    }

    /** The message of a refused call, whether it failed its future (cb) or answered success:false. */
    public static String refusal(CompletableFuture<JsonObject> f) throws Exception {
        try {
            JsonObject o = get(f);
            if (o.get("success").getAsBoolean()) throw new AssertionError("not refused: " + o);
            return o.has("message") ? o.get("message").getAsString() : o.get("error").getAsString();
        } catch (java.util.concurrent.ExecutionException e) {
            return ApiClient.errorText(e.getCause());
        }
    }

    public void stop() {
        server.stop();
    }
}
