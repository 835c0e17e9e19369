package cloud.cyritro.mycraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.ai.AiOptimizer;
import cloud.cyritro.mycraft.audio.ServerMusic;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.physics.Collider;
import cloud.cyritro.mycraft.physics.PlayerController;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.weather.WeatherSystem;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.math.Vector3;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs that run inside the client: movement, settings, the optimizer, weather, music caching. */
public class LocalJobsTest {
    private static HeadlessApplication app;

    @BeforeClass public static void start() throws Exception {
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // A new temporary directory each run, so the reload in settingsAreSavedAndReloaded sees
        // only what this run saved.
        config.preferencesDirectory = Files.createTempDirectory("cloudlife-prefs").toString() + "/";
        // The empty adapter only supplies Gdx.app, Gdx.files and a loop for postRunnable.
        app = new HeadlessApplication(new ApplicationAdapter() { }, config);
    }

    @AfterClass public static void stop() { app.exit(); }

    @Test
    public void thePlayerFallsCollidesFliesAndGetsUnstuck() {
        // Only chunk (0, 0) is put into the world, so every position used below must stay within x
        // and z of 0 to 16.
        World world = new World(null, GameSettings.load(), null);
        Chunk c = new Chunk(0, 0);
        // Builds a stone floor at y = 64 across the whole chunk, plus a wall three blocks high at
        // x = 10, from y = 65 to 67.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                c.setType(x, 64, z, BlockType.STONE);
                for (int y = 65; y < 68; y++) if (x == 10) c.setType(x, y, z, BlockType.STONE);
            }
        }
        world.chunks.put(World.key(0, 0), c);
        PlayerController player = new PlayerController(world, new Collider(world), null);
        player.flyMode = false;
        player.position.set(5.5f, 70f, 8.5f);
        Vector3 still = new Vector3(), east = new Vector3(1, 0, 0);
        // 100 steps of 0.05 s is 5 seconds with no input: enough to fall from 70 and come to rest
        // with the eye at EYE_HEIGHT above the floor top, 65.
        for (int i = 0; i < 100; i++) player.update(0.05f, still, null);
        assertEquals(65 + Collider.EYE_HEIGHT, player.position.y, 0.06f);
        for (int i = 0; i < 60; i++) player.update(0.05f, east, null);
        // The wall's face is at x = 10, so the player's centre must stop a radius short of it;
        // 0.01 is slack for float steps.
        assertTrue("stopped by the wall at " + player.position.x, player.position.x < 10 - Collider.PLAYER_RADIUS + 0.01f);

        // After toggleFly and with no input, the height is expected to hold at 75 for 20 steps
        // instead of falling.
        player.toggleFly();
        player.position.y = 75f;
        for (int i = 0; i < 20; i++) player.update(0.05f, still, null);
        assertEquals(75f, player.position.y, 0.01f);

        // (10.5, 66.6, 8.5) lies inside the wall column, so unstuck must move the player to a spot
        // a fresh Collider reports as free.
        player.position.set(10.5f, 66.6f, 8.5f);
        player.unstuck();
        assertFalse(new Collider(world).collides(player.position));
    }

    @Test
    public void settingsAreSavedAndReloaded() {
        GameSettings s = GameSettings.load();
        s.renderDistance = 5;
        s.lightingEffects = GameSettings.LIGHTING_SMOOTH;
        s.fullscreen = true;
        s.save();
        GameSettings again = GameSettings.load();
        assertEquals(5, again.renderDistance);
        assertEquals(GameSettings.LIGHTING_SMOOTH, again.lightingEffects);
        assertTrue(again.fullscreen);
    }

    @Test
    public void theOptimizerLowersASettingWhileFpsStaysLow() {
        GameSettings s = GameSettings.load();
        s.aiOptimization = true;
        List<String> said = new ArrayList<>();
        AiOptimizer ai = new AiOptimizer(s);
        ai.setNotifier(said::add);
        // MIN_SAMPLES samples of 12 fps must produce exactly one notice, starting with "AI: ".
        for (int i = 0; i < AiOptimizer.MIN_SAMPLES; i++) ai.addSample(12f);
        assertEquals(1, said.size());
        assertTrue(said.get(0), said.get(0).startsWith("AI: "));
    }

    @Test
    public void weatherFollowsCommandsThenTheRealmThenTheClock() {
        WeatherSystem weather = new WeatherSystem();
        weather.realmWeather = "snow";
        // Priority under test: an override beats the realm's weather, and the realm's weather
        // beats the clock.
        weather.setOverride("rain");
        assertEquals("rain", weather.currentWeather(0));
        weather.clearOverride();
        assertEquals("snow", weather.currentWeather(0));
        weather.realmWeather = null;
        // With neither an override nor realm weather, the result must equal weatherForTime for the
        // same time.
        assertEquals(WeatherSystem.weatherForTime(1_250_000), weather.currentWeather(1_250_000));
    }

    @Test
    public void serverMusicIsFetchedIntoTheCache() throws Exception {
        StandIn standIn = new StandIn();
        ApiClient api = standIn.signedIn("olga");
        GameSettings s = GameSettings.load();
        s.musicEnabled = true;
        ServerMusic music = new ServerMusic(s, api);
        music.setClock(System::currentTimeMillis);
        music.start();
        JsonObject info = StandIn.assertOk(api.heartbeat()).getAsJsonObject("cb").getAsJsonObject("music");
        // onInfo is posted to run on the application's own loop thread rather than on the test
        // thread.
        Gdx.app.postRunnable(() -> music.onInfo(info));
        // The cache file name is the music key with each run of non-alphanumeric characters turned
        // into one underscore, plus ".mp3"; for example "a/b c" becomes "a_b_c.mp3".
        String file = info.get("key").getAsString().replaceAll("[^A-Za-z0-9]+", "_") + ".mp3";
        long end = System.currentTimeMillis() + 10_000;
        while (!Gdx.files.local("music-cache").child(file).exists() && System.currentTimeMillis() < end) Thread.sleep(100);
        // At least 1024 bytes, so an empty or truncated file fails.
        assertTrue(Gdx.files.local("music-cache").child(file).length() >= 1024);
        // Deletes the cache so a later run must fetch the file again.
        Gdx.files.local("music-cache").deleteDirectory();
        standIn.stop();
    }
}
