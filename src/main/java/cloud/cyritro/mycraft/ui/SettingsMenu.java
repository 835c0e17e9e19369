/*
 * Draws a modal settings panel with a strip of tabs and a list of rows, and handles clicks and
 * Escape for it. The constructor builds one Row array per tab. Each Row holds getter and setter
 * lambdas bound to one GameSettings field, so render always shows live values and the +/- hotspots
 * write straight back, followed by settings.save(). render and touchDown each recompute the same
 * layout from screen size and guiScalePercent, so any geometry change must be made in both. The
 * visible flag gates drawing and input, and close clears it and runs onClose.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

/** Tabbed settings dialog; changes made through it are saved immediately. */
public final class SettingsMenu extends InputAdapter implements Disposable {
    /**
     * Panel size in unscaled pixels. It is multiplied by uiScale and capped to the screen size
     * minus an 80*uiScale margin.
     */
    private static final int PW = 860;
    private static final int PH = 720;

    private final GameSettings settings;
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * font draws the title and the close glyph, and small draws tabs, rows and the footer. render
     * rescales each of them every frame.
     */
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();

    /**
     * When false, render draws nothing and touchDown and keyDown return false, so input is not
     * consumed.
     */
    public boolean visible;
    /**
     * Optional callback run by close; it may be null.
     */
    public Runnable onClose;

    /**
     * tabs and sections are parallel: tabs[i] names sections[i], and activeTab indexes both.
     */
    private final String[] tabs;
    private final Row[][] sections;
    private int activeTab = 0;

    public SettingsMenu(GameSettings settings) {
        this.settings = settings;
        // This order must match the section builders in the sections array below.
        this.tabs = new String[]{"Display/UI", "World/Graphics", "Audio", "Controls", "Help"};
        this.sections = new Row[][]{
                displaySection(),
                worldSection(),
                audioSection(),
                controlsSection(),
                buildHelpSection()
        };
    }

    /**
     * Row 0 is a header chosen by platform, followed by one read-only row per help line. A line
     * such as "Jump: Space" splits at its first colon into label "Jump" and value "Space". A line
     * with no colon, or a colon at index 0, becomes the whole label with an empty value.
     */
    private static Row[] buildHelpSection() {
        String[] src = MobileUi.active() ? MobileUi.MOBILE_CONTROL_HELP : MobileUi.DESKTOP_CONTROL_HELP;
        String header = MobileUi.active() ? "Mobile controls" : "Keyboard & mouse";
        String sub = MobileUi.active() ? "(on-screen buttons + touch)"
                : "(see Controls tab for sensitivity)";
        // One extra slot for the header row.
        Row[] rows = new Row[src.length + 1];
        rows[0] = Row.readOnly(header, sub);
        for (int i = 0; i < src.length; i++) {
            String line = src[i];
            int colon = line.indexOf(':');
            if (colon > 0) {
                rows[i + 1] = Row.readOnly(line.substring(0, colon).trim(),
                        line.substring(colon + 1).trim());
            } else {
                rows[i + 1] = Row.readOnly(line, "");
            }
        }
        return rows;
    }

    private Row[] displaySection() {
        // The bounds and step tables given here are the only limits the +/- buttons enforce.
        // Nametag range uses intRangeAuto, so 0 shows "Auto" and the minus button stops there.
        return new Row[]{
                Row.intRange("GUI scale (%)", 50, 300, 10, () -> settings.guiScalePercent, v -> settings.guiScalePercent = v),
                Row.bool("Fullscreen", () -> settings.fullscreen, v -> settings.fullscreen = v),
                Row.intRange("Max FPS", 30, 240, 10, () -> settings.maxFPS, v -> settings.maxFPS = v),
                Row.bool("Minimap", () -> settings.showMinimap, v -> settings.showMinimap = v),
                Row.intSteps("Minimap Range", new int[]{16, 32, 48, 64, 96, 128}, () -> settings.minimapRangeBlocks, v -> settings.minimapRangeBlocks = v),
                Row.intSteps("Minimap Size", new int[]{120, 150, 180, 220, 280}, () -> settings.minimapSizePx, v -> settings.minimapSizePx = v),
                Row.intRangeAuto("Nametag range (chunks)", 60, 4, () -> settings.nametagRangeChunks, v -> settings.nametagRangeChunks = v)
        };
    }

    private Row[] worldSection() {
        // Numeric rows clamp at their ends, while the string rows cycle through their options and
        // wrap around.
        return new Row[]{
                Row.intRange("Render distance", 1, 128, 1, () -> settings.renderDistance, v -> settings.renderDistance = v),
                Row.intRange("Sync distance", 1, 4, 1, () -> settings.syncDistance, v -> settings.syncDistance = v),
                Row.floatStep("Pixel ratio", 0.5f, 2.0f, 0.25f, () -> settings.pixelRatio, v -> settings.pixelRatio = v),
                Row.string("Lighting", new String[]{"off", "basic", "smooth"}, () -> settings.lightingEffects, v -> settings.lightingEffects = v),
                Row.string("Shadows", new String[]{"off", "low", "high"}, () -> settings.shadowQuality, v -> settings.shadowQuality = v),
                Row.string("NPCs", new String[]{"simple", "complex"}, () -> settings.npcComplexity, v -> settings.npcComplexity = v),
                Row.bool("Particles", () -> settings.particles, v -> settings.particles = v),
                Row.bool("Auto jump (1-block steps)", () -> settings.autoJump, v -> settings.autoJump = v),
                Row.bool("Antialiasing", () -> settings.antialiasing, v -> settings.antialiasing = v),
                Row.bool("Fog", () -> settings.distanceFog, v -> settings.distanceFog = v),
                Row.bool("Clouds", () -> settings.clouds, v -> settings.clouds = v),
                Row.bool("Reflections", () -> settings.reflections, v -> settings.reflections = v),
                Row.bool("AI optimizer", () -> settings.aiOptimization, v -> settings.aiOptimization = v)
        };
    }

    private Row[] audioSection() {
        return new Row[]{
                Row.bool("Audio", () -> settings.audioEnabled, v -> settings.audioEnabled = v),
                Row.bool("Music", () -> settings.musicEnabled, v -> settings.musicEnabled = v)
        };
    }

    private Row[] controlsSection() {
        // Only the first three rows are editable. The key rows are fixed text and are not bound to
        // any setting.
        return new Row[]{
                Row.floatStep("Mouse sensitivity", 0.01f, 1.0f, 0.01f, () -> settings.mouseSensitivity, v -> settings.mouseSensitivity = v),
                Row.floatStep("Controller sensitivity", 0.01f, 1.0f, 0.01f, () -> settings.controllerSensitivity, v -> settings.controllerSensitivity = v),
                Row.bool("Invert Y", () -> settings.invertY, v -> settings.invertY = v),
                Row.readOnly("Move forward", "W"),
                Row.readOnly("Move backward", "S"),
                Row.readOnly("Move left", "A"),
                Row.readOnly("Move right", "D"),
                Row.readOnly("Jump / Fly up", "Space"),
                Row.readOnly("Fly down", "Shift"),
                Row.readOnly("Toggle fly", "F")
        };
    }

    /**
     * Draws in two passes: filled shapes (dim overlay, panel, tab boxes, close box) through
     * ShapeRenderer, then all text through the SpriteBatch once shapes.end() has run.
     */
    public void render() {
        if (!visible) return;
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // The DPI factor only enlarges the UI when the screen's shorter side exceeds 1080 px. For
        // example, 1440x2560 gives 1440/1080 = 1.333, and guiScalePercent 150 then makes uiScale
        // 1.5 * 1.333 = 2.0.
        float dpiScale = Math.max(1f, Math.min(w, h) / 1080f);
        float uiScale = (settings.guiScalePercent / 100f) * dpiScale;
        font.getData().setScale(1.1f * uiScale);
        small.getData().setScale(0.9f * uiScale);

        // Alpha blending lets the 0.70-alpha black overlay dim the scene behind it instead of
        // painting over it.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // setToOrtho2D modifies the batch's own projection matrix and returns it, so shapes and
        // later the batch share y-up pixel coordinates with the origin at bottom-left.
        shapes.setProjectionMatrix(batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h));
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0f, 0f, 0f, 0.70f);
        shapes.rect(0, 0, w, h);
        shapes.setColor(0.08f, 0.10f, 0.13f, 1f);
        // The panel is centered on screen. For example, 1920x1080 at guiScalePercent 100 gives
        // uiScale 1, pw = min(860, 1840) = 860, ph = min(720, 1000) = 720, px = 530 and py = 180.
        float pw = Math.min(PW * uiScale, w - uiScale * 80f);
        float ph = Math.min(PH * uiScale, h - 80f * uiScale);
        float px = (w - pw) / 2f;
        float py = (h - ph) / 2f;
        shapes.rect(px, py, pw, ph);
        // tab strip
        float tabY = py + ph - 64f * uiScale;
        float tabH = 30f * uiScale;
        // The panel width minus 24*uiScale on each side is shared equally among the tabs. Each box
        // is drawn 6*uiScale narrower to leave a gap, and touchDown treats that gap as belonging
        // to no tab.
        float tabW = (pw - 48f * uiScale) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            // Only the red channel differs between the active tab and the others.
            shapes.setColor(i == activeTab ? 0.12f : 0.05f, 0.18f, 0.24f, 1f);
            shapes.rect(px + 24f * uiScale + i * tabW, tabY, tabW - 6f * uiScale, tabH);
        }
        // close button
        float closeSize = 30f * uiScale;
        float closeX = px + pw - closeSize - 14f * uiScale;
        float closeY = py + ph - closeSize - 14f * uiScale;
        shapes.setColor(0.55f, 0.13f, 0.13f, 1f);
        shapes.rect(closeX, closeY, closeSize, closeSize);
        shapes.end();

        // Reuses the ortho matrix set above so the text lines up with the shapes.
        batch.setProjectionMatrix(shapes.getProjectionMatrix());
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, "Settings  (Esc or X to return to game)", px + 24f * uiScale, py + ph - 24f * uiScale);
        font.setColor(Color.WHITE);
        // The offsets are fractions of closeSize that place the X inside the red box at any scale.
        font.draw(batch, "X", closeX + 0.34f * closeSize, closeY + 0.74f * closeSize);

        // Tab labels sit 8*uiScale below the top of the tab boxes (py + ph - 34*uiScale) and
        // 8*uiScale in from each box's left edge.
        float tabYText = py + ph - 42f * uiScale;
        for (int i = 0; i < tabs.length; i++) {
            float tx = px + 24f * uiScale + i * tabW + 8f * uiScale;
            small.setColor(i == activeTab ? Color.WHITE : Color.LIGHT_GRAY);
            small.draw(batch, tabs[i], tx, tabYText);
        }

        // Row i is drawn 34*uiScale below row i-1, starting 110*uiScale under the panel top. There
        // is no scrolling, so a row's position depends only on its index.
        Row[] rows = sections[activeTab];
        for (int i = 0; i < rows.length; i++) {
            float ry = py + ph - 110f * uiScale - i * (34f * uiScale);
            small.setColor(Color.WHITE);
            small.draw(batch, rows[i].label, px + 24f * uiScale, ry);
            // The value column starts 300*uiScale from the panel's right edge. The +/- label
            // starts 110*uiScale from it, and touchDown measures its hit boxes from that same
            // edge.
            small.draw(batch, rows[i].text(), px + pw - 300f * uiScale, ry);
            if (rows[i].interactive) {
                small.draw(batch, "[ - ]  [ + ]", px + pw - 110f * uiScale, ry);
            }
        }
        small.setColor(Color.LIGHT_GRAY);
        small.draw(batch, "Click tabs to switch sections. Settings auto-save.",
                px + 24f * uiScale, py + 24f * uiScale);
        batch.end();
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!visible) return false;
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        float dpiScale = Math.max(1f, Math.min(w, h) / 1080f);
        float uiScale = (settings.guiScalePercent / 100f) * dpiScale;
        float pw = Math.min(PW * uiScale, w - uiScale * 80f);
        float ph = Math.min(PH * uiScale, h - 80f * uiScale);
        float px = (w - pw) / 2f;
        float py = (h - ph) / 2f;
        // Touch y grows downward, so it is flipped to match the y-up drawing coordinates. For
        // example, h = 1080 and screenY = 100 give ay = 980.
        float ay = h - screenY;
        float closeSize = 30f * uiScale;
        float closeX = px + pw - closeSize - 14f * uiScale;
        float closeY = py + ph - closeSize - 14f * uiScale;
        if (screenX >= closeX && screenX <= closeX + closeSize && ay >= closeY && ay <= closeY + closeSize) {
            close();
            return true;
        }

        float tabY = py + ph - 64f * uiScale;
        float tabH = 30f * uiScale;
        float tabW = (pw - 48f * uiScale) / tabs.length;
        // Mirrors render's tab boxes exactly, including the 6*uiScale gap after each box.
        if (ay >= tabY && ay <= tabY + tabH) {
            for (int i = 0; i < tabs.length; i++) {
                float tx = px + 24f * uiScale + i * tabW;
                if (screenX >= tx && screenX <= tx + tabW - 6f * uiScale) {
                    activeTab = i;
                    return true;
                }
            }
        }

        Row[] rows = sections[activeTab];
        for (int i = 0; i < rows.length; i++) {
            if (!rows[i].interactive) continue;
            float ry = py + ph - 110f * uiScale - i * (34f * uiScale);
            // The hit band for a row runs from 16*uiScale below the text y to 8*uiScale above it.
            float ry0 = ry - 16f * uiScale;
            // Both boxes are 30*uiScale wide. With uiScale 1 and the panel's right edge at 1390,
            // minus spans 1280..1310 and plus spans 1324..1354.
            float minusX = px + pw - 110f * uiScale;
            float plusX = px + pw - 66f * uiScale;
            if (ay >= ry0 && ay <= ry0 + 24f * uiScale) {
                // Each successful change is saved at once. Read-only rows were skipped above, so
                // they never trigger a save.
                if (screenX >= minusX && screenX <= minusX + 30f * uiScale) { rows[i].minus(); settings.save(); return true; }
                if (screenX >= plusX && screenX <= plusX + 30f * uiScale) { rows[i].plus(); settings.save(); return true; }
            }
        }
        return true;
    }

    /**
     * Shared by the close box and Escape. visible is cleared before onClose runs, so the callback
     * already sees the menu hidden.
     */
    public void close() {
        visible = false;
        if (onClose != null) {
            onClose.run();
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        if (!visible) return false;
        // Only Escape is consumed; every other key returns false.
        if (keycode == Input.Keys.ESCAPE) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
    }

    /**
     * Each getter/setter pair lets a Row read and write one GameSettings field of that type. The
     * primitive signatures avoid boxing.
     */
    private interface IntGetter { int get(); }
    private interface IntSetter { void set(int v); }
    private interface FloatGetter { float get(); }
    private interface FloatSetter { void set(float v); }
    private interface BoolGetter { boolean get(); }
    private interface BoolSetter { void set(boolean v); }
    private interface StringGetter { String get(); }
    private interface StringSetter { void set(String v); }

    /**
     * One line of a section: a label, text() for the value column, and plus/minus run by the [ - ]
     * and [ + ] hotspots. interactive is false only for readOnly rows, which hides the buttons and
     * leaves them out of hit-testing.
     */
    private abstract static class Row {
        final String label;
        final boolean interactive;
        Row(String label) { this(label, true); }
        Row(String label, boolean interactive) { this.label = label; this.interactive = interactive; }
        abstract String text();
        abstract void plus();
        abstract void minus();

        static Row intRange(String label, int lo, int hi, int step, IntGetter g, IntSetter s) {
            return new Row(label) {
                @Override String text() { return Integer.toString(g.get()); }
                // Each press moves by step and clamps at the bound. For example, GUI scale at 300
                // stays 300 on +, and at 60 drops to 50 on -.
                @Override void plus() { s.set(Math.min(hi, g.get() + step)); }
                @Override void minus() { s.set(Math.max(lo, g.get() - step)); }
            };
        }

        /** Like {@link #intRange} with a lower bound of 0; values of 0 or below display "Auto". */
        static Row intRangeAuto(String label, int hi, int step, IntGetter g, IntSetter s) {
            return new Row(label) {
                @Override String text() { return g.get() <= 0 ? "Auto" : Integer.toString(g.get()); }
                @Override void plus() { s.set(Math.min(hi, g.get() + step)); }
                // 0 is the floor, so repeated presses of - land on "Auto". For example, 3 - 4 = -1
                // is stored as 0.
                @Override void minus() { s.set(Math.max(0, g.get() - step)); }
            };
        }

        static Row intSteps(String label, int[] steps, IntGetter g, IntSetter s) {
            return new Row(label) {
                // Returns the table index closest to v, keeping the first on a tie, so values not
                // in the table still step sensibly. For example, minimap range 40 is 8 from both
                // 32 and 48; 32 wins, so + sets 48 and - sets 16.
                private int indexOfNearest(int v) {
                    int best = 0, bestDiff = Math.abs(steps[0] - v);
                    for (int i = 1; i < steps.length; i++) {
                        int d = Math.abs(steps[i] - v);
                        if (d < bestDiff) { best = i; bestDiff = d; }
                    }
                    return best;
                }
                @Override String text() { return Integer.toString(g.get()); }
                // Indexes clamp at both ends, so + on the largest entry, or on a value beyond it,
                // sets the largest entry.
                @Override void plus() { s.set(steps[Math.min(steps.length - 1, indexOfNearest(g.get()) + 1)]); }
                @Override void minus() { s.set(steps[Math.max(0, indexOfNearest(g.get()) - 1)]); }
            };
        }

        static Row floatStep(String label, float lo, float hi, float step, FloatGetter g, FloatSetter s) {
            return new Row(label) {
                // Shown with two decimals, so 0.25 appears as "0.25" and 1 appears as "1.00".
                @Override String text() { return String.format("%.2f", g.get()); }
                @Override void plus() { s.set(Math.min(hi, g.get() + step)); }
                @Override void minus() { s.set(Math.max(lo, g.get() - step)); }
            };
        }

        static Row bool(String label, BoolGetter g, BoolSetter s) {
            return new Row(label) {
                @Override String text() { return g.get() ? "ON" : "OFF"; }
                // + always sets ON and - always sets OFF; neither one toggles.
                @Override void plus() { s.set(true); }
                @Override void minus() { s.set(false); }
            };
        }

        static Row string(String label, String[] options, StringGetter g, StringSetter s) {
            return new Row(label) {
                @Override String text() { return g.get(); }
                // Finds the current option's index (the last match wins, and no match leaves 0)
                // and moves to the next one, wrapping around. For example, "smooth" becomes "off".
                // An unknown value goes to options[1].
                @Override void plus() {
                    String cur = g.get();
                    int idx = 0;
                    for (int i = 0; i < options.length; i++) if (options[i].equals(cur)) idx = i;
                    s.set(options[(idx + 1) % options.length]);
                }
                @Override void minus() {
                    String cur = g.get();
                    int idx = 0;
                    for (int i = 0; i < options.length; i++) if (options[i].equals(cur)) idx = i;
                    // Adding options.length before the modulo keeps the index non-negative when
                    // idx is 0, so "off" becomes "smooth". An unknown value goes to the last
                    // option.
                    s.set(options[(idx - 1 + options.length) % options.length]);
                }
            };
        }

        static Row readOnly(String label, String value) {
            // The value text is fixed, and plus and minus do nothing.
            return new Row(label, false) {
                @Override String text() { return value; }
                @Override void plus() {}
                @Override void minus() {}
            };
        }
    }
}
