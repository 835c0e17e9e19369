/*
 * Tests the start-menu calls of ApiClient against one StandIn and one signed-in client shared by
 * every test in the class. Reads go through cb and changes through cbPost with a JSON body.
 * Results are checked with StandIn's get, assertOk and refusal helpers. Because the client is
 * shared, the join test ends by moving the player back to world 1, which the listing test expects.
 */
package cloud.cyritro.mycraft.net;

import static cloud.cyritro.mycraft.StandIn.assertOk;
import static cloud.cyritro.mycraft.StandIn.get;
import static cloud.cyritro.mycraft.StandIn.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.StandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

public class StartMenuJobsTest {
    private static StandIn standIn;
    private static ApiClient api;

    @BeforeClass public static void start() throws Exception {
        standIn = new StandIn();
        api = standIn.signedIn("erin");
    }
    @AfterClass public static void stop() { standIn.stop(); }

    /**
     * Only Number and String values are handled; any other value fails the String cast.
     */
    private static JsonObject body(String key, Object value) {
        JsonObject b = new JsonObject();
        if (value instanceof Number) b.addProperty(key, (Number) value);
        else b.addProperty(key, (String) value);
        return b;
    }

    @Test
    public void realmsAreListedAndSearched() throws Exception {
        JsonObject menu = get(api.cb("start_menu"));
        assertEquals(1, menu.get("current_world_id").getAsInt());
        assertTrue(menu.getAsJsonArray("featured").size() >= 2);
        // "garden" finds "Sky Garden", so the search matches part of the name regardless of case.
        JsonArray found = get(api.cb("browse_realms", Map.of("q", "garden"))).getAsJsonArray("realms");
        assertEquals(1, found.size());
        assertEquals("Sky Garden", found.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void joinByIdChecksTheWorldAndALockedRealmsPassword() throws Exception {
        // World 77 does not exist; only part of the refusal text is checked.
        assertTrue(refusal(api.cbPost("join_world", body("world_id", 77))).contains("not found"));
        // World 3 is locked, so joining it without a password is refused.
        assertEquals("This realm needs a password", refusal(api.cbPost("join_world", body("world_id", 3))));
        assertEquals("Wrong password", refusalWith("nope"));
        JsonObject join = body("world_id", 3);
        join.addProperty("password", "moon");
        assertOk(api.cbPost("join_world", join));
        // The right password joins, and the server's player state then shows world 3.
        assertEquals(3, get(api.getPlayerState()).getAsJsonObject("state").get("current_world_id").getAsInt());
        // Back to world 1 so the other tests on the shared client see the starting world.
        assertOk(api.cbPost("join_world", body("world_id", 1)));
    }

    private static String refusalWith(String password) throws Exception {
        JsonObject join = body("world_id", 3);
        join.addProperty("password", password);
        return refusal(api.cbPost("join_world", join));
    }

    @Test
    public void optionsAreSavedAndReadBack() throws Exception {
        // The whole prefs object is read, edited and sent back, so fields not changed here keep
        // their values.
        JsonObject prefs = get(api.cb("prefs")).getAsJsonObject("prefs");
        prefs.getAsJsonObject("start").addProperty("spawn_mode", "spawn");
        prefs.getAsJsonObject("start").addProperty("hud", false);
        JsonObject b = new JsonObject();
        b.add("prefs", prefs);
        assertOk(api.cbPost("prefs_save", b));
        JsonObject start = get(api.cb("prefs")).getAsJsonObject("prefs").getAsJsonObject("start");
        assertEquals("spawn", start.get("spawn_mode").getAsString());
        assertFalse(start.get("hud").getAsBoolean());
    }

    @Test
    public void aSkinIsEquippedOnceOwned() throws Exception {
        // Item 201 cannot be equipped before it is bought.
        assertTrue(refusal(api.cbPost("equip_skin", body("item_id", 201))).contains("don't own"));
        assertOk(api.cbPost("market_buy", body("id", 201)));
        assertOk(api.cbPost("equip_skin", body("item_id", 201)));
        // Once bought and equipped, start_menu reports 201 as the equipped skin.
        assertEquals(201, get(api.cb("start_menu")).get("equipped_skin").getAsInt());
    }
}
