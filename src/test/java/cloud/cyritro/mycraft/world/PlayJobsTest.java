/*
 * Plays the client's server-facing jobs against a server started once for the whole class. A
 * headless libGDX application supplies the application thread. onApp posts work to that thread and
 * waits for it, and awaitBlock polls a World there until a block shows up, repeating a request on
 * each try. The server's state lasts across tests, so each test signs in under its own name and
 * builds at its own coordinates. New tests should keep to that.
 */
package cloud.cyritro.mycraft.world;

import static cloud.cyritro.mycraft.StandIn.assertOk;
import static cloud.cyritro.mycraft.StandIn.get;
import static cloud.cyritro.mycraft.StandIn.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.StandIn;
import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.ChunkSync;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The in-game jobs that talk to the server, through World, ChunkSync and ApiClient. */
public class PlayJobsTest {
    /**
     * Shared by every test. Accounts, blocks and land made by one test are still there for the
     * next.
     */
    private static StandIn standIn;
    private static HeadlessApplication app;

    @BeforeClass public static void start() throws Exception {
        standIn = new StandIn();
        // The empty adapter draws nothing. It only gives Gdx.app a loop that runs the runnables
        // posted by onApp.
        app = new HeadlessApplication(new ApplicationAdapter() { });
    }

    @AfterClass public static void stop() {
        // The application is shut down before the server it was talking to.
        app.exit();
        standIn.stop();
    }

    /** Runs on the application thread, where World and ChunkSync live. */
    private static <T> T onApp(Callable<T> body) throws Exception {
        // The future carries either the body's result or its exception back to the test thread. An
        // exception then surfaces from get wrapped in an ExecutionException.
        CompletableFuture<T> f = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                f.complete(body.call());
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        // The 10-second limit turns a stalled application thread into a TimeoutException rather
        // than a test that hangs.
        return f.get(10, TimeUnit.SECONDS);
    }

    /** Waits until the block at (x, y, z) of the world reads as the given type. */
    private static void awaitBlock(World world, int x, int y, int z, BlockType type, Runnable eachTry) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // eachTry runs on the application thread just before each read, so a request such as
        // requestChunk or sync.update is sent again on every 100 ms poll. The type is compared by
        // reference, which is how enum values compare.
        while (onApp(() -> { eachTry.run(); return world.getBlockWorld(x, y, z); }) != type) {
            // After 10 seconds without a match, the error names the type and the position that
            // never appeared.
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + type + " at " + x + "," + y + "," + z);
            Thread.sleep(100);
        }
    }

    private static World world(ApiClient api) {
        // The third argument is null here. Only the test that also checks streaming through
        // ChunkSync builds its World with a ChunkMesher.
        return new World(api, GameSettings.load(), null);
    }

    /**
     * Builds a one-property JSON body for the cbPost calls.
     */
    private static JsonObject body(String key, int value) {
        JsonObject b = new JsonObject();
        b.addProperty(key, value);
        return b;
    }

    @Test
    public void terrainStreamsInAndOthersEditsArrive() throws Exception {
        ApiClient alice = standIn.signedIn("alice");
        World mine = world(alice);
        // Keeps requesting chunk (0, 0) until the cell 100 up at the origin reads AIR, the test's
        // sign that the chunk has arrived.
        awaitBlock(mine, 0, 100, 0, BlockType.AIR, () -> mine.requestChunk(0, 0, false));
        int ground = 0;
        // ground ends as the highest non-air y below 100 in the origin column; the assertion
        // expects it between 58 and 72.
        for (int y = 0; y < 100; y++) if (onAppBlock(mine, 0, y, 0) != BlockType.AIR) ground = y;
        assertTrue("ground at " + ground, ground >= 58 && ground <= 72);

        ApiClient bob = standIn.signedIn("bob");
        World theirs = new World(bob, GameSettings.load(), new ChunkMesher(null, GameSettings.load()));
        // The World is built first because ChunkSync takes it. attachChunkSync then links it back,
        // so the two point at each other.
        ChunkSync sync = new ChunkSync(bob, GameSettings.load(), theirs);
        theirs.attachChunkSync(sync);
        // A rollback to air that lands before its chunk is loaded must not keep the terrain from streaming in.
        onApp(() -> { theirs.setBlockWorld(1, 100, 1, BlockType.AIR); return null; });
        // The expected type is read once from the first player's world. The second world is polled
        // until its ground cell matches.
        awaitBlock(theirs, 0, ground, 0, onAppBlock(mine, 0, ground, 0), () -> theirs.requestChunk(0, 0, false));

        assertOk(alice.placeBlock(3, 90, 3, "bricks", null));
        // (8, 90, 8) lies in chunk (0, 0), the same chunk as (3, 90, 3), so each sync.update is
        // made from inside the chunk that was edited.
        awaitBlock(theirs, 3, 90, 3, BlockType.BRICKS, () -> sync.update(8, 90, 8, null));
        assertOk(alice.breakBlock(3, 90, 3));
        awaitBlock(theirs, 3, 90, 3, BlockType.AIR, () -> sync.update(8, 90, 8, null));
    }

    private static BlockType onAppBlock(World w, int x, int y, int z) throws Exception {
        return onApp(() -> w.getBlockWorld(x, y, z));
    }

    @Test
    public void placedBlocksKeepTheirMetadataAndDoorsToggle() throws Exception {
        ApiClient api = standIn.signedIn("carl");
        assertOk(api.placeBlock(20, 80, 20, "stairs_stone", "{\"facing\":1}"));
        assertOk(api.placeBlock(21, 80, 20, "door_bottom", "{\"facing\":0}"));
        assertOk(api.placeBlock(21, 81, 20, "door_top", "{\"facing\":0}"));
        // Toggling the bottom half should leave the door stored as open, which isOpenDoor checks
        // below.
        assertOk(api.toggleDoor(21, 80, 20));
        World w = world(api);
        // With 16-block chunks, x 20 and 21 at z 20 fall in chunk (1, 1), since floorDiv(20, 16) =
        // 1.
        awaitBlock(w, 21, 80, 20, BlockType.DOOR_BOTTOM, () -> w.requestChunk(1, 1, false));
        // The metadata facing 1 given at placement comes back as one quarter turn.
        assertEquals(1, (int) onApp(() -> w.getMetaWorld(20, 80, 20).quarterTurns()));
        assertTrue(onApp(() -> w.getMetaWorld(21, 80, 20).isOpenDoor()));
    }

    @Test
    public void landRefusesBuildingAndIsNoticed() throws Exception {
        ApiClient api = standIn.signedIn("dora");
        // Radius 0 asks only about chunk (3, 3), so the first entry is the land there.
        JsonArray near = get(api.cb("land_near", Map.of("world_id", "1", "chunk_x", "3", "chunk_z", "3", "r", "0"))).getAsJsonArray("land");
        JsonObject square = near.get(0).getAsJsonObject();
        assertEquals("Mayor", square.get("owner").getAsString());
        assertFalse(square.getAsJsonObject("can").get("build").getAsBoolean());
        // (50, 80, 50) is in chunk (3, 3), since floorDiv(50, 16) = 3. That is the claimed square
        // the player may not build on, so the reply carries land_denied.
        JsonObject refused = get(api.placeBlock(50, 80, 50, "stone", null));
        assertTrue(refused.get("land_denied").getAsBoolean());
    }

    @Test
    public void aPortalTakesThePlayerToAnotherWorld() throws Exception {
        ApiClient api = standIn.signedIn("emil");
        assertOk(api.placeBlock(2, 80, -2, "portal", null));
        JsonObject o = assertOk(api.usePortal(2, 80, -2));
        assertEquals("teleport", o.get("action").getAsString());
        assertEquals(2, o.get("world_id").getAsInt());
        // The player's stored state follows the portal into world 2, not just the teleport reply.
        assertEquals(2, get(api.getPlayerState()).getAsJsonObject("state").get("current_world_id").getAsInt());
    }

    @Test
    public void aTardisIsCreatedEnteredAndTravels() throws Exception {
        ApiClient api = standIn.signedIn("fay");
        assertOk(api.placeBlock(-5, 80, -5, "tardis", null));
        // Placing the block alone does not make a TARDIS. Entering before createTardis is refused.
        assertTrue(refusal(api.enterTardis(-5, 80, -5)).toLowerCase().contains("no tardis found"));
        assertOk(api.createTardis(-5, 80, -5));
        JsonObject in = assertOk(api.enterTardis(-5, 80, -5));
        // TARDIS interiors are expected at world ids of 1000 and up, flagged tardis_interior.
        assertTrue(in.get("world_id").getAsInt() >= 1000);
        assertTrue(in.getAsJsonObject("world_flags").get("tardis_interior").getAsBoolean());

        assertOk(api.tardisWaypointSave("Home"));
        assertEquals("Home", get(api.tardisWaypointsList()).getAsJsonArray("waypoints").get(0).getAsJsonObject().get("name").getAsString());
        assertOk(api.tardisTravel("1"));
        // The selector is one-based: "1" is the only saved waypoint, and "2" is refused.
        assertTrue(refusal(api.tardisTravel("2")).contains("No such waypoint"));

        // Toggling the door at (6, 65, 2) from inside is expected to take the player out to world
        // 1, where the interior flag is false.
        JsonObject out = assertOk(api.toggleDoor(6, 65, 2));
        assertEquals(1, out.get("world_id").getAsInt());
        assertFalse(out.getAsJsonObject("world_flags").get("tardis_interior").getAsBoolean());
    }

    @Test
    public void buyingSpendsTheBalanceAndIsRefusedWhenShort() throws Exception {
        ApiClient api = standIn.signedIn("gus");
        JsonArray blocks = get(api.cb("market_browse", Map.of("kind", "block", "q", "", "sort", "popular", "page", "0"))).getAsJsonArray("items");
        assertTrue(blocks.size() >= 3);
        // A new account starts at 1000 (see the build test), so buying item 101 for 50 leaves 950.
        assertEquals(950, assertOk(api.cbPost("market_buy", body("id", 101))).get("balance").getAsLong());
        assertEquals(101, get(api.cb("locker", Map.of("kind", "block"))).getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsInt());
        assertTrue(refusal(api.cbPost("market_buy", body("id", 104))).startsWith("Not enough CloudBits"));
        // The refused purchase left the balance at 950; nothing was charged.
        assertEquals(950, get(api.cb("balance")).get("balance").getAsLong());

        Hotbar hotbar = new Hotbar();
        hotbar.loadWeb(get(api.cb("prefs")).getAsJsonObject("prefs"));
        // A new account's web prefs put GRASS as the hotbar's current type.
        assertEquals(BlockType.GRASS, hotbar.currentType());
    }

    @Test
    public void buildModeQuotesBuildsAndRepricesAPrefabAndAWall() throws Exception {
        ApiClient api = standIn.signedIn("hana");
        Prefabs.load(get(api.cb("build_prefabs")));
        assertEquals(5, Prefabs.get("prefab_hut").width(1));

        JsonObject hut = new JsonObject();
        hut.addProperty("world_id", 1);
        hut.addProperty("prefab", "hut");
        hut.addProperty("x", 40);
        hut.addProperty("y", 80);
        hut.addProperty("z", 40);
        hut.addProperty("rot", 0);
        JsonObject quote = get(api.cbPost("build_quote", hut));
        // The quote is the 120 prefab price plus 250 for one chunk of land. The 5-wide hut at x
        // and z 40 to 44 stays inside chunk (2, 2), since floorDiv(44, 16) = 2.
        assertEquals(120 + 250, quote.get("total").getAsLong());
        hut.addProperty("expect_total", 1);
        // A wrong expect_total only returns repriced, with nothing built or charged. That is why
        // the next apply still sees 1000 - 370 = 630.
        assertTrue(get(api.cbPost("build_apply", hut)).get("repriced").getAsBoolean());
        hut.addProperty("expect_total", 370);
        assertEquals(1000 - 370, get(api.cbPost("build_apply", hut)).get("balance").getAsLong());

        JsonObject wall = new JsonObject();
        wall.addProperty("world_id", 1);
        wall.addProperty("tool", "wall");
        JsonArray palette = new JsonArray();
        palette.add("stone");
        wall.add("palette", palette);
        JsonArray cells = new JsonArray();
        // Three cells stacked at (46, 80..82, 40), each using palette entry 0, which is stone.
        for (int y = 80; y < 83; y++) {
            JsonArray c = new JsonArray();
            c.add(46);
            c.add(y);
            c.add(40);
            c.add(0);
            cells.add(c);
        }
        wall.add("cells", cells);
        // Three blocks at 1 each, with no land cost: x 46 is still in chunk (2, 2), which the
        // hut's build already bought.
        assertEquals(3, get(api.cbPost("build_quote", wall)).get("total").getAsLong());
        wall.addProperty("expect_total", 3);
        get(api.cbPost("build_apply", wall));
        World w = world(api);
        awaitBlock(w, 46, 82, 40, BlockType.STONE, () -> w.requestChunk(2, 2, false));
        // The hut's door should stand at its origin x 40 plus 2, in the front wall at z 40.
        assertEquals(BlockType.DOOR_BOTTOM, onAppBlock(w, 42, 80, 40));
    }

    @Test
    public void chatAndCommandsAreAnswered() throws Exception {
        ApiClient api = standIn.signedIn("ivan");
        ApiClient iris = standIn.signedIn("iris");
        assertOk(api.textCommand("/say hello there"));
        JsonObject last = null;
        // Reads the whole global feed from id 0 and keeps its newest message.
        for (JsonElement m : get(iris.getGlobalChat(0)).getAsJsonArray("messages")) last = m.getAsJsonObject();
        assertEquals("hello there", last.get("message").getAsString());
        assertEquals("ivan", last.get("username").getAsString());
        // ivan's own line is shown by his client as he sends it, so his feed leaves it out.
        for (JsonElement m : get(api.getGlobalChat(0)).getAsJsonArray("messages")) {
            assertNotEquals("ivan", m.getAsJsonObject().get("username").getAsString());
        }
        JsonObject tp = assertOk(api.textCommand("/tp 10 80 -4"));
        assertEquals("teleport", tp.get("action").getAsString());
        // The teleport reply echoes the requested position, so z comes back as -4.
        assertEquals(-4, tp.getAsJsonObject("position").get("z").getAsInt());
        assertTrue(assertOk(api.textCommand("/fly")).get("fly_enabled").getAsBoolean());
        assertEquals("rain", assertOk(api.textCommand("/weather rain")).get("weather").getAsString());
        assertEquals("gamemode", assertOk(api.textCommand("/gamemode creative")).get("action").getAsString());
    }

    @Test
    public void otherPlayersAreSeenWithTheirChat() throws Exception {
        ApiClient jo = standIn.signedIn("joan");
        ApiClient kim = standIn.signedIn("kim");
        assertOk(jo.updatePosition(5, 70, 5));
        assertOk(jo.textCommand("/say hi kim"));
        assertOk(kim.updatePosition(0, 70, 0));
        JsonObject seen = null;
        for (JsonElement p : get(kim.getPlayers()).getAsJsonArray("players")) {
            // The player is picked out of the list by session player id, not by name.
            if (p.getAsJsonObject().get("id").getAsInt() == jo.session().playerId) seen = p.getAsJsonObject();
        }
        assertEquals("joan", seen.get("username").getAsString());
        // The listing also carries the player's recent chat line, here the /say sent just before.
        assertEquals("hi kim", seen.get("last_message").getAsString());
    }

    @Test
    public void realmNpcsTalkAndTheRealmFixesSkyAndWeather() throws Exception {
        ApiClient api = standIn.signedIn("lea");
        assertOk(api.cbPost("join_world", body("world_id", 2)));
        JsonObject config = get(api.cb("world_config", Map.of("world_id", "2"))).getAsJsonObject("config");
        assertEquals("snow", config.get("weather").getAsString());
        WorldClock clock = new WorldClock(api);
        // The realm's time settings are applied to the clock, and the test expects gameHour48
        // below 24 on its 48-step scale.
        clock.setRealmTime(config.get("time_mode").getAsString(), config.get("time_hour").getAsInt());
        assertTrue(clock.gameHour48() < 24);
        int npc = config.getAsJsonArray("npcs").get(0).getAsJsonObject().get("id").getAsInt();
        // NPC replies are prefixed with the NPC's name and a colon.
        assertTrue(get(api.cbPost("npc_talk", body("npc_id", npc))).get("message").getAsString().startsWith("Guide Ada:"));
    }

    @Test
    public void heartbeatMusicDownloadsAndServerTimeSetsTheClock() throws Exception {
        ApiClient api = standIn.signedIn("max");
        JsonObject music = assertOk(api.heartbeat()).getAsJsonObject("cb").getAsJsonObject("music");
        assertTrue(music.get("duration_ms").getAsLong() > 0);
        // The heartbeat's music entry gives a URL that getBytes downloads, and the test expects at
        // least 1024 bytes within 10 seconds.
        assertTrue(api.getBytes(music.get("url").getAsString()).get(10, TimeUnit.SECONDS).length >= 1024);
        // The offset is preset an hour (3,600,000 ms) off. getServerTime, called with the local
        // time, is expected to correct it so WorldClock ends within 5 seconds of local time.
        api.session().serverTimeOffset = 3_600_000;
        assertOk(api.getServerTime(System.currentTimeMillis()));
        assertTrue(Math.abs(new WorldClock(api).serverTimeMs() - System.currentTimeMillis()) < 5_000);
    }
}
