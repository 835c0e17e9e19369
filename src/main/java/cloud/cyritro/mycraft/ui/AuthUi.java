/*
 * Builds the login and register form layouts as plain rectangles in OpenGL coordinates (y grows
 * upward), plus small drawing helpers that fill those rectangles. Each layout is made in two
 * passes. Metrics are first sized at the settings-based scale to find the card's natural height,
 * then authUiScale shrinks that scale, the metrics are rebuilt with it, and placeForm turns them
 * into rects inside the safe-inset viewport, panned by scrollY. Callers draw with the returned
 * AuthFormLayout, and may bracket drawing with enableViewportScissor and disableScissor.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * Responsive login/register layout shared by all platforms.
 */
public final class AuthUi {
    /**
     * Height-to-width ratio above which mobile forms get extra compaction beyond the height fit.
     */
    private static final float TALL_ASPECT_THRESHOLD = 2.0f;
    /**
     * Fraction of the padded safe height that the card may fill before authUiScale shrinks it.
     */
    private static final float MAX_VIEWPORT_FILL = 0.88f;

    private AuthUi() {}

    /**
     * First-pass scale from MobileUi and the app settings, with no knowledge of the form's height.
     */
    public static float uiScale(Mycraft app, int w, int h) {
        return MobileUi.uiScale(w, h, app.settings);
    }

    /**
     * Second pass on mobile: shrink the whole form when it is taller than the safe viewport
     * and compact it further on tall aspect ratios.
     */
    public static float authUiScale(Mycraft app, int w, int h, float naturalCardH, float baseScale) {
        // Worked example: h=1000, w=400, insets 40 and 20, base 1. pad=12, availH=916, budget≈806.
        // A natural height of 900 gives s≈0.896. The aspect of 2.5 then multiplies by min(1,
        // 0.74+0.12)=0.86, giving s≈0.770. The result never drops below 0.55.
        float s = baseScale;
        // Desktop returns the base scale unchanged, so a tall desktop form relies only on
        // scrolling.
        if (!MobileUi.active()) {
            return s;
        }
        float density = Gdx.graphics.getDensity();
        float top = ScreenInsets.safeTop(density);
        float bottom = ScreenInsets.safeBottom(density);
        float pad = 12f * s;
        float availH = h - top - bottom - pad * 2f;
        float budget = availH * MAX_VIEWPORT_FILL;
        if (naturalCardH > budget && naturalCardH > 0f) {
            s *= budget / naturalCardH;
        }
        float aspect = h / (float) Math.max(1, w);
        if (aspect > TALL_ASPECT_THRESHOLD) {
            s *= Math.min(1f, 1.85f / aspect + 0.12f);
        }
        return Math.max(0.55f, s);
    }

    public static AuthFormLayout loginLayout(Mycraft app, int w, int h, boolean showServerField, float scrollY) {
        // Convenience overload with no linked-account buttons.
        return loginLayout(app, w, h, showServerField, scrollY, 0);
    }

    public static AuthFormLayout loginLayout(Mycraft app, int w, int h, boolean showServerField, float scrollY,
            int linkedButtonCount) {
        AuthFormLayout l = new AuthFormLayout();
        l.mobile = MobileUi.active();
        float base = uiScale(app, w, h);
        int fieldCount = showServerField ? 3 : 2;
        String[] fieldLabels = showServerField
                ? new String[]{"Server URL", "Username", "Password"}
                : new String[]{"Username", "Password"};
        float tempFooter = showServerField ? 0f : base * 34f;
        AuthMetrics m = baseMetrics(l.mobile, base, fieldCount, tempFooter, true);
        withLinked(m, linkedButtonCount);
        float naturalH = cardHeight(m);
        l.uiScale = authUiScale(app, w, h, naturalH, base);
        // Metrics are rebuilt at the final scale because every height in AuthMetrics is already
        // multiplied by the scale used to build it.
        m = baseMetrics(l.mobile, l.uiScale, fieldCount, showServerField ? 0f : l.uiScale * 34f, true);
        withLinked(m, linkedButtonCount);

        l.title = "CloudLife";
        l.primaryLabel = "Sign In";
        l.secondaryLabel = "Create Account";
        l.fieldLabels = fieldLabels;
        l.fields = new Rect[fieldCount];
        placeForm(l, w, h, m, scrollY);
        return l;
    }

    public static AuthFormLayout registerLayout(Mycraft app, int w, int h, float scrollY) {
        AuthFormLayout l = new AuthFormLayout();
        l.mobile = MobileUi.active();
        float base = uiScale(app, w, h);
        // The register form has four fields, no checkbox, no footer and no linked row. Its
        // checkbox and serverLink therefore stay null and linkedButtons stays empty.
        AuthMetrics m = baseMetrics(l.mobile, base, 4, 0f, false);
        float naturalH = cardHeight(m);
        l.uiScale = authUiScale(app, w, h, naturalH, base);
        m = baseMetrics(l.mobile, l.uiScale, 4, 0f, false);

        l.title = "Create Cloud OS Account";
        l.primaryLabel = "Register";
        l.secondaryLabel = "Back to Sign In";
        l.fieldLabels = new String[]{"Username", "Email", "Password", "Confirm Password"};
        l.fields = new Rect[4];
        placeForm(l, w, h, m, scrollY);
        return l;
    }

    private static void withLinked(AuthMetrics m, int linkedButtonCount) {
        // Negative counts are treated as zero.
        m.linkedCount = Math.max(0, linkedButtonCount);
        // Reserves one secondary-height row plus a gap of secondaryH/40*10, which is 10*ui on
        // desktop (40*ui*1.25 = 50*ui in total).
        m.linkedH = m.linkedCount > 0 ? m.secondaryH + m.secondaryH / 40f * 10f : 0f;
    }

    private static AuthMetrics baseMetrics(
            boolean mobile, float ui, int fieldCount, float footerH, boolean hasCheckbox) {
        AuthMetrics m = new AuthMetrics();
        m.fieldCount = fieldCount;
        m.pad = 24f * ui;
        m.fieldH = (mobile ? 50f : 44f) * ui;
        m.fieldGap = (mobile ? 12f : 10f) * ui;
        m.labelH = 16f * ui;
        m.headerH = 52f * ui;
        m.checkboxH = hasCheckbox ? 36f * ui : 0f;
        m.btnH = (mobile ? 50f : 48f) * ui;
        m.secondaryH = (mobile ? 42f : 40f) * ui;
        m.footerH = footerH;
        return m;
    }

    private static float cardHeight(AuthMetrics m) {
        // Desktop login example at ui=1 with 2 fields, checkbox and footer 34: 52 + 2*70 + 36 + 48
        // + 40 + 0 + 34 + 48 + 8 = 406.
        float h = m.headerH
                + m.fieldCount * (m.labelH + m.fieldH + m.fieldGap)
                + m.checkboxH
                + m.btnH
                + m.secondaryH
                + m.linkedH
                + m.footerH
                + m.pad * 2f
                + 8f;
        return h;
    }

    /**
     * Layout coordinates are OpenGL (y=0 at bottom). When the card is taller than the
     * viewport, {@code scrollY} pans the inner content so every control can be reached.
     */
    private static void placeForm(AuthFormLayout l, int w, int h, AuthMetrics m, float scrollY) {
        float density = Gdx.graphics.getDensity();
        float top = ScreenInsets.safeTop(density);
        float bottom = ScreenInsets.safeBottom(density);
        float viewMargin = 12f * l.uiScale;

        // The viewport is the band between the safe insets, shrunk by a 12*ui margin on each side.
        // Its height is clamped to at least 1.
        l.viewportBottom = bottom + viewMargin;
        l.viewportTop = h - top - viewMargin;
        l.viewportH = Math.max(1f, l.viewportTop - l.viewportBottom);

        // The card is capped at 620*ui (680*ui on mobile) and otherwise fills the width minus
        // 48*ui and the side insets.
        l.cardW = Math.min(l.mobile ? 680f * l.uiScale : 620f * l.uiScale,
                w - 48f * l.uiScale - ScreenInsets.left() - ScreenInsets.right());
        l.cardH = cardHeight(m);
        l.cardX = (w - l.cardW) / 2f;
        l.scrollable = l.cardH > l.viewportH;
        l.maxScroll = l.scrollable ? l.cardH - l.viewportH : 0f;
        // scrollY is clamped to [0, maxScroll] and ignored when the card fits.
        float scroll = l.scrollable ? Math.max(0f, Math.min(l.maxScroll, scrollY)) : 0f;

        if (l.scrollable) {
            // At scroll 0 the card's top sits on viewportTop. Example: cardH=900, viewportH=700
            // gives maxScroll=200, and at scroll 200 cardY equals viewportBottom, which exposes
            // the card's bottom.
            l.cardY = l.viewportTop - l.cardH + scroll;
        } else {
            l.cardY = l.viewportBottom + (l.viewportH - l.cardH) / 2f;
        }

        // y walks downward from below the header. Each field reserves a label strip above its
        // rect.
        float y = l.cardY + l.cardH - m.pad - m.headerH;
        for (int i = 0; i < m.fieldCount; i++) {
            y -= m.labelH;
            l.fields[i] = new Rect(l.cardX + m.pad, y - m.fieldH, l.cardW - m.pad * 2f, m.fieldH);
            y -= m.fieldH + m.fieldGap;
        }
        if (m.checkboxH > 0f) {
            // The checkbox rect is lifted 6*ui within its slot.
            l.checkbox = new Rect(l.cardX + m.pad, y - m.checkboxH + 6f * l.uiScale,
                    l.cardW - m.pad * 2f, m.checkboxH);
            y -= m.checkboxH;
        }
        l.primaryButton = new Rect(l.cardX + m.pad, y - m.btnH, l.cardW - m.pad * 2f, m.btnH);
        // An 8*ui gap separates the primary and secondary buttons. This gap is not counted in
        // cardHeight.
        y -= m.btnH + 8f * l.uiScale;
        l.secondaryButton = new Rect(l.cardX + m.pad, y - m.secondaryH, l.cardW - m.pad * 2f, m.secondaryH);
        if (m.linkedCount > 0) {
            y -= m.secondaryH + 10f * l.uiScale;
            float gap = 8f * l.uiScale;
            // Linked buttons share one row with 8*ui gaps. Example: cardW 620, pad 24, n=3 gives
            // (572-16)/3 ≈ 185.3 each.
            float linkedW = (l.cardW - m.pad * 2f - gap * (m.linkedCount - 1)) / m.linkedCount;
            l.linkedButtons = new Rect[m.linkedCount];
            for (int i = 0; i < m.linkedCount; i++) {
                l.linkedButtons[i] = new Rect(
                        l.cardX + m.pad + i * (linkedW + gap), y - m.secondaryH, linkedW, m.secondaryH);
            }
        }
        if (m.footerH > 0f) {
            // The server link is anchored 8*ui above the card's bottom edge rather than following
            // y, so it sits in the footer space.
            l.serverLink = new Rect(l.cardX + m.pad, l.cardY + 8f * l.uiScale,
                    l.cardW - m.pad * 2f, 24f * l.uiScale);
        }
    }

    public static void enableViewportScissor(int w, AuthFormLayout layout) {
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // Clips drawing to the full-width viewport band, rounded to whole pixels. Content panned
        // outside the safe area is cut off until disableScissor is called.
        Gdx.gl.glScissor(0, Math.round(layout.viewportBottom), w, Math.round(layout.viewportH));
    }

    public static void disableScissor() {
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    public static void drawCard(ShapeRenderer shapes, AuthFormLayout layout) {
        // Expects the ShapeRenderer to already be begun in filled mode. The card is 72% opaque
        // black.
        shapes.setColor(0f, 0f, 0f, 0.72f);
        shapes.rect(layout.cardX, layout.cardY, layout.cardW, layout.cardH);
    }

    public static void drawField(ShapeRenderer shapes, Rect r, boolean highlight) {
        // Highlight only raises the red channel, from 0.12 to 0.2.
        shapes.setColor(highlight ? 0.2f : 0.12f, 0.2f, 0.26f, 1f);
        shapes.rect(r.x, r.y, r.w, r.h);
    }

    public static void drawButton(ShapeRenderer shapes, Rect r, boolean primary) {
        if (primary) {
            shapes.setColor(0f, 0.55f, 0.85f, 1f);
        } else {
            shapes.setColor(0.14f, 0.16f, 0.22f, 1f);
        }
        shapes.rect(r.x, r.y, r.w, r.h);
    }

    public static void drawCheckbox(ShapeRenderer shapes, float x, float y, float size, boolean checked) {
        shapes.setColor(0.12f, 0.14f, 0.2f, 1f);
        shapes.rect(x, y, size, size);
        if (checked) {
            shapes.setColor(0f, 0.72f, 0.45f, 1f);
            // The checked mark is inset 22% of the size on every side.
            float inset = size * 0.22f;
            shapes.rect(x + inset, y + inset, size - inset * 2f, size - inset * 2f);
        }
    }

    public static void drawCentered(
            BitmapFont font, SpriteBatch batch, GlyphLayout layout, String text, float cx, float y, Color color) {
        font.setColor(color);
        // Measures the text so it can be centered on cx. y is passed to BitmapFont.draw unchanged.
        layout.setText(font, text);
        font.draw(batch, text, cx - layout.width / 2f, y);
    }

    public static String maskPassword(CharSequence password) {
        // Produces one '*' per character, so only the length shows. Empty input gives an empty
        // string.
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    public static final class Rect {
        public float x;
        public float y;
        public float w;
        public float h;

        public Rect(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public boolean contains(float px, float py) {
            // Edges are inclusive on all four sides.
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    /**
     * Output of loginLayout and registerLayout. Arrays default to empty so callers can loop over
     * them without null checks, while checkbox and serverLink are null when the form has none.
     */
    public static final class AuthFormLayout {
        public boolean mobile;
        public float uiScale;
        public float cardX;
        public float cardY;
        public float cardW;
        public float cardH;
        public String title;
        public String primaryLabel;
        public String secondaryLabel;
        public String[] fieldLabels = new String[0];
        public Rect[] fields = new Rect[0];
        public Rect checkbox;
        public Rect primaryButton;
        public Rect secondaryButton;
        public Rect[] linkedButtons = new Rect[0];
        public Rect serverLink;
        public float viewportBottom;
        public float viewportTop;
        public float viewportH;
        /**
         * Zero whenever scrollable is false, so a scroll handler can clamp against it directly.
         */
        public float maxScroll;
        public boolean scrollable;
    }

    /**
     * Vertical sizes shared by cardHeight and placeForm, already multiplied by the scale. The two
     * methods must stay in step or the rects will overflow the card.
     */
    private static final class AuthMetrics {
        float pad;
        float fieldH;
        float fieldGap;
        float labelH;
        float headerH;
        float checkboxH;
        float btnH;
        float secondaryH;
        float footerH;
        int fieldCount;
        int linkedCount;
        float linkedH;
    }
}
