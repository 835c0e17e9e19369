/*
 * Draws a centered modal panel that lists waypoint lines under four buttons (Save, Travel,
 * Refresh, Close), and takes keyboard and mouse input while visible. The host passes waypoint text
 * in through setWaypoints and receives button presses through the Actions callback. The selection
 * lives in selectedIndex, which the arrow keys, list clicks and setWaypoints all keep within the
 * list. render and touchDown each rebuild the same panel and button geometry from the current
 * screen size, so a layout change has to be made in both. While visible is false, nothing is drawn
 * and no input is consumed.
 */
package cloud.cyritro.mycraft.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/** TARDIS control console overlay — waypoint save & travel. */
public final class TardisConsole extends InputAdapter implements Disposable {
    /**
     * Callbacks fired by the buttons; touchDown ignores every click while actions is unset.
     */
    public interface Actions {
        void onSaveWaypoint(String name);
        void onTravel(int waypointIndex);
        void onRefreshWaypoints();
        void onClose();
    }

    public Actions actions;
    public boolean visible;
    /**
     * Free text drawn at the bottom of the panel; null or empty draws nothing.
     */
    public String status = "";

    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * Zero-based row of waypointLines that is highlighted; it stays 0 when the list is empty.
     */
    public int selectedIndex = 0;
    private final List<String> waypointLines = new ArrayList<>();

    /**
     * Replaces the list, treating null as empty, and pulls the selection back to the last row if
     * it now points past the end: selection 5 with 3 new lines becomes 2, and with no lines
     * becomes 0.
     */
    public void setWaypoints(List<String> lines) {
        waypointLines.clear();
        if (lines != null) waypointLines.addAll(lines);
        if (selectedIndex >= waypointLines.size()) selectedIndex = Math.max(0, waypointLines.size() - 1);
    }

    public void close() {
        visible = false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (!visible) return false;
        // Escape or T hides the console; keys other than these and the arrows return false so
        // other handlers still receive them.
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.T) {
            close();
            return true;
        }
        if (keycode == Input.Keys.UP) {
            selectedIndex = Math.max(0, selectedIndex - 1);
            return true;
        }
        if (keycode == Input.Keys.DOWN) {
            // Down stops at the last row, and with an empty list the upper bound is 0.
            selectedIndex = Math.min(Math.max(0, waypointLines.size() - 1), selectedIndex + 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!visible || actions == null) return false;
        int sw = Gdx.graphics.getWidth();
        int sh = Gdx.graphics.getHeight();
        // Same geometry as render: on an 800x600 screen the panel is 420x320 at (190,140), the
        // button row sits at y 408 and each button is (420-32-24)/4 = 91 wide.
        int panelW = Math.min(420, sw - 40);
        int panelH = Math.min(320, sh - 80);
        int px = (sw - panelW) / 2;
        int py = (sh - panelH) / 2;
        int y = py + panelH - 52;
        int btnH = 28, gap = 8;
        int btnW = (panelW - 32 - gap * 3) / 4;
        int x0 = px + 16;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            // Save sends a null name, so naming is left to the Actions implementation.
            actions.onSaveWaypoint(null);
            return true;
        }
        x0 += btnW + gap;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            // Travel reports the selection one-based, so the first row is sent as 1.
            actions.onTravel(selectedIndex + 1);
            return true;
        }
        x0 += btnW + gap;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            actions.onRefreshWaypoints();
            return true;
        }
        x0 += btnW + gap;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            close();
            actions.onClose();
            return true;
        }
        int listTop = py + panelH - 88;
        int listBottom = py;
        // The list runs from listTop down to the panel's bottom. Rows are 18 pixels apart, so idx
        // counts rows downward from listTop in the same bottom-up coordinates as hit(); a click
        // below the last existing row falls through and returns false.
        int gy = sh - screenY;
        if (screenX >= px + 12 && screenX <= px + panelW - 12 && gy > listBottom && gy <= listTop) {
            int rowH = 18;
            int idx = (listTop - gy) / rowH;
            if (idx >= 0 && idx < waypointLines.size()) {
                selectedIndex = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the top-down screen y into the bottom-up coordinates used for drawing by
     * subtracting it from the screen height, then tests the rectangle inclusively on all four
     * edges.
     */
    private static boolean hit(int sx, int sy, int x, int y, int w, int h) {
        int gy = Gdx.graphics.getHeight() - sy;
        return sx >= x && sx <= x + w && gy >= y && gy <= y + h;
    }

    public void render() {
        if (!visible) return;
        int sw = Gdx.graphics.getWidth();
        int sh = Gdx.graphics.getHeight();
        int panelW = Math.min(420, sw - 40);
        int panelH = Math.min(320, sh - 80);
        int px = (sw - panelW) / 2;
        int py = (sh - panelH) / 2;

        // Blending is switched on so the 0.55-alpha backdrop dims the scene behind the panel
        // instead of covering it.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0f, 0f, 0f, 0.55f);
        shapes.rect(0, 0, sw, sh);
        shapes.setColor(0.12f, 0.12f, 0.18f, 0.95f);
        shapes.rect(px, py, panelW, panelH);
        int y = py + panelH - 52;
        int btnH = 28, gap = 8;
        int btnW = (panelW - 32 - gap * 3) / 4;
        shapes.setColor(0.25f, 0.35f, 0.65f, 1f);
        shapes.rect(px + 16, y, btnW, btnH);
        shapes.rect(px + 16 + btnW + gap, y, btnW, btnH);
        shapes.rect(px + 16 + (btnW + gap) * 2, y, btnW, btnH);
        shapes.rect(px + 16 + (btnW + gap) * 3, y, btnW, btnH);
        shapes.end();

        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, "TARDIS Console", px + 16, py + panelH - 16);
        small.setColor(0.75f, 0.75f, 0.75f, 1f);
        small.draw(batch, "Save exterior parking spots and travel your TARDIS.", px + 16, py + panelH - 36);

        int listY = py + panelH - 88;
        // Rows step down 18 pixels from listY, the same row height touchDown uses to map clicks,
        // and the selected row is tinted blue.
        for (int i = 0; i < waypointLines.size(); i++) {
            if (i == selectedIndex) small.setColor(0.3f, 0.45f, 1f, 1f);
            else small.setColor(Color.WHITE);
            small.draw(batch, waypointLines.get(i), px + 20, listY - i * 18);
        }
        if (waypointLines.isEmpty()) {
            small.setColor(0.6f, 0.6f, 0.6f, 1f);
            small.draw(batch, "(no waypoints — use Save to store exterior location)", px + 20, listY);
        }

        // Each label is measured with layout and offset so it is centered horizontally in its
        // button and roughly centered vertically.
        layout.setText(small, "Save");
        small.draw(batch, "Save", px + 16 + (btnW - layout.width) / 2f, y + btnH / 2f + layout.height / 2f - 2);
        layout.setText(small, "Travel");
        small.draw(batch, "Travel", px + 16 + btnW + gap + (btnW - layout.width) / 2f, y + btnH / 2f + layout.height / 2f - 2);
        layout.setText(small, "Refresh");
        small.draw(batch, "Refresh", px + 16 + (btnW + gap) * 2 + (btnW - layout.width) / 2f, y + btnH / 2f + layout.height / 2f - 2);
        layout.setText(small, "Close");
        small.draw(batch, "Close", px + 16 + (btnW + gap) * 3 + (btnW - layout.width) / 2f, y + btnH / 2f + layout.height / 2f - 2);

        if (status != null && !status.isEmpty()) {
            small.setColor(0.9f, 0.9f, 0.5f, 1f);
            small.draw(batch, status, px + 16, py + 18);
        }
        batch.end();
    }

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
    }
}
