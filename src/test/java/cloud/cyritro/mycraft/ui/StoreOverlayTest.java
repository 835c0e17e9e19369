/*
 * Launches the signed-in game and opens a StoreOverlay, then at once switches it to the "block"
 * tab, all in one frame. The test then checks that every loaded item is of kind "block". A
 * re-armed readyHook reads the overlay's private items list by reflection each frame. When the
 * list has items or 20 s have passed, it records their kinds, disposes the overlay and exits.
 */
package cloud.cyritro.mycraft.ui;

import static org.junit.Assert.assertEquals;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.StandIn;
import cloud.cyritro.mycraft.desktop.DesktopLauncher;
import cloud.cyritro.mycraft.input.Hotbar;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class StoreOverlayTest {
    /** A tab chosen while the first page is still loading shows that tab's items, not the old tab's. */
    @Test
    public void aTabChosenWhileAPageLoadsShowsItsOwnItems() throws Exception {
        StandIn standIn = new StandIn();
        String sid = standIn.signedIn("sam").sessionCookie();
        Set<String> kinds = new TreeSet<>();
        Mycraft.readyHook = () -> {
            Mycraft app = (Mycraft) Gdx.app.getApplicationListener();
            // Built from the running app's api and settings, so its requests use the session
            // passed on the command line.
            StoreOverlay store = new StoreOverlay(app.api, new Hotbar(), app.settings);
            store.open();
            // Switches tabs in the same frame as open(), before any later frame can run.
            store.open("block");
            whenLoaded(store, kinds, System.currentTimeMillis() + 20_000);
        };
        DesktopLauncher.main(new String[]{standIn.server.baseUrl(), sid});
        // main returns only after the hook exits the app, so the server is stopped only then.
        standIn.stop();
        // A set keeps one entry per kind, so a single item from another tab adds a second kind and
        // fails the comparison.
        assertEquals(Set.of("block"), kinds);
    }

    /** Re-arms the ready hook each frame until the store's list holds items, then reads their kinds. */
    private static void whenLoaded(StoreOverlay store, Set<String> kinds, long end) {
        Mycraft.readyHook = () -> {
            List<?> items;
            try {
                // items is private, so it is read through reflection.
                Field f = StoreOverlay.class.getDeclaredField("items");
                f.setAccessible(true);
                items = (List<?>) f.get(store);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // If the list is still empty after the deadline, the hook falls through with no kinds,
            // and the assert fails.
            if (items.isEmpty() && System.currentTimeMillis() < end) {
                whenLoaded(store, kinds, end);
                return;
            }
            for (Object it : items) kinds.add(((JsonObject) it).get("kind").getAsString());
            store.dispose();
            Gdx.app.exit();
        };
    }
}
