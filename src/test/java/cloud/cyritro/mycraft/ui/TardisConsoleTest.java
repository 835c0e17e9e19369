/*
 * Drives the TARDIS console's touch handling inside GlTest.run. A click on a waypoint row sets
 * selectedIndex, a click on the second button reports the chosen waypoint through
 * Actions.onTravel, and a click on the fourth button calls onClose and clears visible. The test
 * works out the console's layout from the screen size itself, so these numbers must follow any
 * change to where the console draws its panel, rows and buttons.
 */
package cloud.cyritro.mycraft.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.GlTest;

import com.badlogic.gdx.Gdx;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TardisConsoleTest {
    @Test
    public void rowsAreSelectedByClickAndCloseHandsInputBack() throws Exception {
        GlTest.run(() -> {
            List<String> calls = new ArrayList<>();
            TardisConsole console = new TardisConsole();
            console.actions = new TardisConsole.Actions() {
                @Override public void onSaveWaypoint(String name) { calls.add("save"); }
                @Override public void onTravel(int index) { calls.add("travel " + index); }
                @Override public void onRefreshWaypoints() { calls.add("refresh"); }
                @Override public void onClose() { calls.add("close"); }
            };
            console.visible = true;
            console.setWaypoints(List.of("Home", "Beach", "Tower"));
            int sw = Gdx.graphics.getWidth(), sh = Gdx.graphics.getHeight();
            // The panel is capped at 420 by 320 and centred. On a 640 by 480 screen, panelW is
            // min(420, 600) = 420 and px is (640 - 420) / 2 = 110.
            int panelW = Math.min(420, sw - 40), panelH = Math.min(320, sh - 80);
            int px = (sw - panelW) / 2, py = (sh - panelH) / 2;
            int listTop = py + panelH - 88;
            // The middle of the third row, in top-down screen coordinates.
            assertTrue(console.touchDown(px + 40, sh - (listTop - 2 * 18 - 9), 0, 0));
            assertEquals(2, console.selectedIndex);

            // Four buttons share the panel width less two 16-pixel margins and three 8-pixel gaps,
            // so a 420 panel gives (420 - 32 - 24) / 4 = 91 each. The +5 and +14 offsets put each
            // click inside a button.
            int btnW = (panelW - 32 - 24) / 4, buttonsY = py + panelH - 52;
            assertTrue(console.touchDown(px + 16 + btnW + 8 + 5, sh - (buttonsY + 14), 0, 0));
            assertTrue(console.touchDown(px + 16 + 3 * (btnW + 8) + 5, sh - (buttonsY + 14), 0, 0));
            // Row index 2 reaches onTravel as 3. The row click itself calls no action, and
            // setWaypoints causes no refresh.
            assertEquals(List.of("travel 3", "close"), calls);
            assertFalse(console.visible);
            console.dispose();
        });
    }
}
