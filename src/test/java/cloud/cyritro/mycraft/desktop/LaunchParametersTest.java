/*
 * Launches the game with a server URL, a session cookie and world id 2, and checks that it lands
 * in world 2 without a login. A watcher thread waits for the first ready frame. It then polls the
 * server through a second client until the player's state shows world 2 and the player appears in
 * the player list, or until 60 s pass. Finally it asks the game to exit so main returns.
 */
package cloud.cyritro.mycraft.desktop;

import static cloud.cyritro.mycraft.StandIn.get;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.StandIn;
import cloud.cyritro.mycraft.net.ApiClient;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class LaunchParametersTest {
    @Test
    public void aSessionAndWorldSkipTheLoginAndLandInThatWorld() throws Exception {
        StandIn standIn = new StandIn();
        ApiClient api = standIn.signedIn("nina");
        // The game is given this client's session, and the loop below treats
        // api.session().playerId as the game's player.
        String sid = api.sessionCookie();
        AtomicBoolean playing = new AtomicBoolean();
        // The watcher's own requests wait until the game has signed in: this test's client and the
        // game share the process-wide cookie handler.
        CountDownLatch started = new CountDownLatch(1);
        Mycraft.readyHook = started::countDown;
        Thread watcher = new Thread(() -> {
            try {
                started.await();
                long end = System.currentTimeMillis() + 60_000;
                while (System.currentTimeMillis() < end && !playing.get()) {
                    Thread.sleep(500);
                    // The player list is skipped until the server reports world 2 as the current
                    // world.
                    if (get(api.getPlayerState()).getAsJsonObject("state").get("current_world_id").getAsInt() != 2) continue;
                    // The game's own position updates show it is playing in that world.
                    for (JsonElement p : get(api.getPlayers()).getAsJsonArray("players")) {
                        if (p.getAsJsonObject().get("id").getAsInt() == api.session().playerId) playing.set(true);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Posted to the render thread from finally, so it runs on success, timeout or
                // error; main then returns and join completes.
                Gdx.app.postRunnable(Gdx.app::exit);
            }
        });
        watcher.start();
        DesktopLauncher.main(new String[]{standIn.server.baseUrl(), sid, "2"});
        watcher.join();
        standIn.stop();
        assertTrue(playing.get());
    }
}
