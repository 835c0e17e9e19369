/*
 * Base class for the in-game overlays, drawn in immediate mode in a 2D space where the origin is
 * the bottom-left corner and units are screen pixels. A subclass calls beginFrame once per frame
 * to compute the scale `s`, rescale the three fonts, reset the projection and empty the click
 * list. It then draws panels, buttons and fields, and each of these registers a Hit region as it
 * is drawn. Input code maps screen coordinates with uiY and resolves clicks with hitAt against the
 * regions of the latest frame. The single GlyphLayout is shared by every measuring and drawing
 * helper, so each call overwrites the previous measurement.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared scaffolding and widgets for the in-game overlays. Pixel-sized immediate-mode
 * helpers on a ui-pixel 2D coordinate space: rounded panels/buttons, text fields, toasts,
 * and click-region hit testing.
 */
abstract class OverlayKit extends InputAdapter implements Disposable {
    /**
     * Fixed RGBA theme colours shared by all subclasses; none of them is modified by the code
     * here.
     */
    protected static final Color PANEL = new Color(0.05490196f, 0.05490196f, 0.14901961f, 0.95f);
    protected static final Color EDGE = new Color(0.627451f, 0.5882353f, 1f, 0.35f);
    protected static final Color BTN = new Color(1f, 1f, 1f, 0.08f);
    protected static final Color BTN_HOVER = new Color(1f, 1f, 1f, 0.16f);
    protected static final Color PRIMARY = new Color(0.3882353f, 0.4f, 0.94509804f, 1f);
    protected static final Color GOOD = new Color(0.13333334f, 0.627451f, 0.36862746f, 1f);
    protected static final Color ACCENT = new Color(0.4862745f, 0.5137255f, 1f, 0.45f);
    protected static final Color DIM = new Color(0.72f, 0.74f, 0.9f, 1f);
    protected static final Color FIELD = new Color(0.03f, 0.03f, 0.1f, 1f);
    protected static final Color GOLD = new Color(0.98f, 0.80f, 0.08f, 1f);

    protected final SpriteBatch batch = new SpriteBatch();
    protected final ShapeRenderer shapes = new ShapeRenderer();
    protected final BitmapFont font = Fonts.create();
    protected final BitmapFont small = Fonts.create();
    protected final BitmapFont big = Fonts.create();
    protected final GlyphLayout layout = new GlyphLayout();
    /**
     * Width and height of the back buffer in pixels, refreshed by beginFrame; they are zero until
     * the first beginFrame call.
     */
    protected int w, h;
    protected float s = 1f;
    /**
     * Set by subclasses from pointer events; the initial -1 sits outside any widget, so nothing is
     * drawn as hovered until a position arrives.
     */
    protected float mouseX = -1, mouseY = -1;

    protected String toast = "";
    protected float toastTime;

    /**
     * Rebuilt every frame in draw order, so a widget drawn later sits higher in the list and takes
     * precedence in hitAt.
     */
    protected final List<Hit> hits = new ArrayList<>();
    public boolean visible;
    protected final GameSettings settings;

    /**
     * The three fonts come from separate Fonts.create calls so that each can keep its own scale;
     * linear filtering and non-integer positions keep scaled text smooth.
     */
    OverlayKit(GameSettings settings) {
        this.settings = settings;
        Texture.TextureFilter lin = Texture.TextureFilter.Linear;
        for (BitmapFont f : new BitmapFont[]{font, small, big}) {
            f.getRegion().getTexture().setFilter(lin, lin);
            f.setUseIntegerPositions(false);
        }
    }

    /**
     * Must run before any drawing in a frame, because it clears hits and sets the projection that
     * the widgets rely on.
     */
    protected void beginFrame() {
        w = Gdx.graphics.getWidth();
        h = Gdx.graphics.getHeight();
        float sc;
        // The mobile path scales by screen density with a floor of 1; the desktop path grows with
        // the shorter screen side past 820 px; both are multiplied by the GUI scale percentage.
        if (MobileUi.active()) {
            sc = 0.95f * Math.max(1f, Gdx.graphics.getDensity()) * (settings.guiScalePercent / 100f);
        } else {
            sc = Math.max(1f, Math.min(w, h) / 820f) * (settings.guiScalePercent / 100f);
        }
        // Clamped so a 520×420 layout still fits, with a floor of 0.70. For example, at 1640×1230
        // and 100% on desktop: 1230/820 = 1.5, the fit limits are 3.15 and 2.93, so s = 1.5. At
        // 800×600 with 50%: 1 × 0.5 = 0.5, which is raised to 0.70.
        s = Math.max(0.70f, Math.min(sc, Math.min(w / 520f, h / 420f)));
        font.getData().setScale(s * 1.05f);
        small.getData().setScale(s * 0.85f);
        big.getData().setScale(s * 1.5f);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        shapes.setProjectionMatrix(batch.getProjectionMatrix());
        hits.clear();
        // The toast timer counts down only while beginFrame runs, so a hidden overlay that skips
        // frames keeps its toast alive.
        if (toastTime > 0) toastTime -= Gdx.graphics.getDeltaTime();
    }

    /**
     * Replaces any current toast and restarts its timer at three seconds.
     */
    protected void toast(String t) { toast = t; toastTime = 3f; }

    protected void drawToast() {
        if (toastTime <= 0 || toast.isEmpty()) return;
        layout.setText(font, toast);
        float tw = layout.width + 36 * s, th = 40 * s;
        float x = (w - tw) / 2f, y = 40 * s;
        // fill() starts the ShapeRenderer, so shapes must be ended before text() starts the
        // SpriteBatch; the two cannot be active at once.
        fill();
        round(x, y, tw, th, 12 * s, new Color(0.08f, 0.08f, 0.2f, 0.96f));
        shapes.end();
        // The baseline is raised by half the text height so the glyphs sit centred vertically in
        // the box.
        text(font, toast, x + 18 * s, y + th / 2f + layout.height / 2f, Color.WHITE);
    }

    /**
     * Enables alpha blending so the translucent theme colours composite over the scene, then
     * leaves the renderer begun in filled mode for the caller to end.
     */
    protected void fill() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
    }

    /**
     * Requires shapes to be begun. The radius is clamped to half the smaller side, so a 40×20 box
     * asked for r=16 uses r=10. A full-height centre strip and two side strips leave four corner
     * squares, which are filled by quarter arcs of 8 segments.
     */
    protected void round(float x, float y, float rw, float rh, float r, Color c) {
        r = Math.max(0, Math.min(r, Math.min(rw, rh) / 2f));
        shapes.setColor(c);
        shapes.rect(x + r, y, rw - 2 * r, rh);
        shapes.rect(x, y + r, r, rh - 2 * r);
        shapes.rect(x + rw - r, y + r, r, rh - 2 * r);
        if (r > 0) {
            shapes.arc(x + r, y + r, r, 180, 90, 8);
            shapes.arc(x + rw - r, y + r, r, 270, 90, 8);
            shapes.arc(x + rw - r, y + rh - r, r, 0, 90, 8);
            shapes.arc(x + r, y + rh - r, r, 90, 90, 8);
        }
    }

    /**
     * Dims the whole screen at 45% black, then draws a 1.5·s border by painting a slightly larger
     * EDGE rectangle under the PANEL rectangle.
     */
    protected void panel(float x, float y, float pw, float ph) {
        fill();
        shapes.setColor(0, 0, 0, 0.45f);
        shapes.rect(0, 0, w, h);
        round(x - 1.5f * s, y - 1.5f * s, pw + 3 * s, ph + 3 * s, 16 * s, EDGE);
        round(x, y, pw, ph, 16 * s, PANEL);
        shapes.end();
    }

    protected void text(BitmapFont f, String t, float x, float y, Color c) {
        batch.begin();
        f.setColor(c);
        f.draw(batch, t, x, y);
        batch.end();
    }

    /**
     * Wraps to width tw and returns the wrapped block height, so callers can stack the next
     * element below it.
     */
    protected float wrapped(BitmapFont f, String t, float x, float y, float tw, Color c) {
        batch.begin();
        f.setColor(c);
        layout.setText(f, t, c, tw, Align.left, true);
        f.draw(batch, layout, x, y);
        batch.end();
        return layout.height;
    }

    protected float textWidth(BitmapFont f, String t) { layout.setText(f, t); return layout.width; }

    /**
     * Trims one character at a time and remeasures with "..." appended until the result fits. The
     * loop stops at a single character, which is returned without dots even if it still overflows.
     */
    protected String ellipsize(BitmapFont f, String t, float maxW) {
        if (t == null) return "";
        layout.setText(f, t);
        if (layout.width <= maxW) return t;
        String r = t;
        while (r.length() > 1) {
            r = r.substring(0, r.length() - 1);
            layout.setText(f, r + "...");
            if (layout.width <= maxW) return r + "...";
        }
        return r;
    }

    /**
     * Edges are inclusive, matching Hit.contains.
     */
    protected boolean hover(float x, float y, float bw, float bh) {
        return mouseX >= x && mouseX <= x + bw && mouseY >= y && mouseY <= y + bh;
    }

    /** Draws a button and registers it as clickable when an action is given. fillColor null = themed dark button. */
    protected void button(float x, float y, float bw, float bh, String label, Color fillColor, Runnable action) {
        // A given fillColor ignores hover and gets no border; only themed buttons change shade
        // under the pointer.
        fill();
        Color c = fillColor != null ? fillColor : (hover(x, y, bw, bh) ? BTN_HOVER : BTN);
        if (fillColor == null) round(x - 1, y - 1, bw + 2, bh + 2, 10 * s, EDGE);
        round(x, y, bw, bh, 10 * s, c);
        shapes.end();
        // The label is fitted to the button width minus 6·s padding per side, then remeasured so
        // the centring uses the text actually drawn.
        label = ellipsize(small, label, bw - 12 * s);
        layout.setText(small, label);
        text(small, label, x + (bw - layout.width) / 2f, y + (bh + layout.height) / 2f, Color.WHITE);
        if (action != null) hits.add(new Hit(x, y, bw, bh, action, null));
    }

    /**
     * Natural label width plus 13·s padding on each side, so a button sized this way never needs
     * ellipsizing.
     */
    protected float buttonWidth(String label) { return textWidth(small, label) + 26 * s; }

    /** Themed text-input box; blinking caret when focused. */
    protected void field(float x, float y, float fw, float fh, String value, String placeholder,
                         boolean focused, Runnable onClick) {
        fill();
        round(x - 1, y - 1, fw + 2, fh + 2, 10 * s, focused ? PRIMARY : EDGE);
        round(x, y, fw, fh, 10 * s, FIELD);
        shapes.end();
        boolean empty = value == null || value.isEmpty();
        // The caret is appended only while focused and shows for alternating 500 ms periods of the
        // system clock; an empty value shows the placeholder without a caret, dimmed.
        String shown = empty ? placeholder : value + (focused && (System.currentTimeMillis() / 500) % 2 == 0 ? "|" : "");
        layout.setText(font, "Ag");
        shown = ellipsize(font, shown, fw - 20 * s);
        text(font, shown, x + 10 * s, y + (fh + layout.height) / 2f, empty ? DIM : Color.WHITE);
        if (onClick != null) hits.add(new Hit(x, y, fw, fh, onClick, null));
    }

    protected void drawTexture(Texture t, float x, float y, float tw, float th) {
        if (t == null) return;
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(t, x, y, tw, th);
        batch.end();
    }

    /**
     * Flips a pointer's y, which grows downward, into this bottom-up space.
     */
    protected float uiY(int screenY) { return h - screenY; }

    protected Hit hitAt(float x, float y) {
        // Scans from the end, so when regions overlap the most recently drawn one wins; returns
        // null when the point is outside every region.
        for (int i = hits.size() - 1; i >= 0; i--) if (hits.get(i).contains(x, y)) return hits.get(i);
        return null;
    }

    /** Receives the entered text (trimmed, possibly empty). */
    protected interface Text { void set(String value); }

    /**
     * Opens the platform text dialog. The result is posted to the render thread before out is
     * called; a null result becomes "", and cancelling calls nothing.
     */
    protected void ask(String title, String current, Text out) {
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String value) { Gdx.app.postRunnable(() -> out.set(value == null ? "" : value.trim())); }
            @Override public void canceled() { }
        }, title, current == null ? "" : current, "");
    }

    /**
     * Returns the default when the object is null, the key is missing or JSON null, or the value
     * is an object or array rather than a primitive.
     */
    protected static String str(JsonObject o, String k, String d) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
            ? o.get(k).getAsString() : d;
    }

    /**
     * Any missing, null or unconvertible value yields 0, because the conversion exception is
     * caught.
     */
    protected static long num(JsonObject o, String k) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
        catch (Exception e) { return 0L; }
    }

    /**
     * Missing, null or unconvertible values all read as false.
     */
    protected static boolean bool(JsonObject o, String k) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
        catch (Exception e) { return false; }
    }

    /**
     * Uses US grouping regardless of the device locale, so 1234567 becomes "1,234,567".
     */
    protected static String fmt(long n) { return String.format(Locale.US, "%,d", n); }

    @Override
    public void dispose() {
        batch.dispose(); shapes.dispose(); font.dispose(); small.dispose(); big.dispose();
    }

    /**
     * A clickable rectangle in the same coordinates as the widgets, with inclusive edges.
     */
    protected static final class Hit {
        final float x, y, w, h;
        final Runnable action;
        final Object tag; // extra payload

        Hit(float x, float y, float w, float h, Runnable action, Object tag) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.action = action; this.tag = tag;
        }

        boolean contains(float px, float py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }
}
