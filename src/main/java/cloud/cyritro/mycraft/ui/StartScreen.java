/*
 * Draws and runs the pre-game start menu as an immediate-mode interface over a live demo world,
 * switching its body on the current View. show() optionally signs in, then load() fetches
 * preferences and the start menu in parallel and picks the first view. Each render() clears the
 * hit list, draws the card, and lets every widget register a Hit rectangle, so touchUp() only ever
 * tests against what the last frame drew. Network results arrive on other threads and are posted
 * back with Gdx.app.postRunnable, so all fields are read and written on the render thread. The
 * shared GlyphLayout, the scroll fields and the hit list are the state that ties the draw helpers
 * and the input handlers together.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.input.PointerLock;
import cloud.cyritro.mycraft.net.ApiClient;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Align;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pre-game "Start" surface: the CloudLife menu drawn over the demo world.
 *
 * <p>Every screen is part of one centred card; buttons are rounded
 * gradient pills with hairline borders. Touch and mouse and keyboard all drive it.
 *
 * <p>Views: MAIN (enter / travel / options), TRAVEL (my realms / popular /
 * search / join by ID, scrollable), and OPTIONS (start behaviour, skin
 * picker, controls reference).
 */
public final class StartScreen extends InputAdapter implements Screen {

    /**
     * LOADING and BUSY only show `status`, and ERROR shows `error` with a retry. Entering or
     * leaving TRAVEL or OPTIONS resets scroll to zero.
     */
    private enum View { LOADING, ERROR, MAIN, TRAVEL, OPTIONS, BUSY }

    private final Mycraft app;
    /**
     * When this is positive, load() calls go() with it as soon as the menu arrives, so the main
     * view is never shown. Zero or less falls through to the show_start check.
     */
    private final int preselectWorld;   // >0: join this world straight away
    /**
     * When true, show() calls authExisting first and only loads when the reply carries
     * success=true. Any other outcome, including an exception, goes to the login screen.
     */
    private final boolean needAuth;     // true: sign in with the existing session first

    /**
     * Created in show() rather than in the constructor, so render() checks for null and clears to
     * a dark blue until it exists.
     */
    private DemoBackground background;
    /**
     * These field initialisers create GL-backed objects when the screen is constructed. dispose()
     * releases every one of them.
     */
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * All three fonts come from the same factory and differ only by the scale render() sets each
     * frame: 2.6, 1.15 and 0.92 times s.
     */
    private final BitmapFont font = Fonts.create();
    private final BitmapFont big = Fonts.create();
    private final BitmapFont small = Fonts.create();
    /**
     * Shared by centered, ellipsize, button, drawMain and others. Each of them overwrites it, so a
     * measured width is only valid until the next call to any of them.
     */
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * Reset to a pixel orthographic projection every frame, so all drawing and hit coordinates are
     * window pixels with the origin at the bottom left.
     */
    private final Matrix4 proj = new Matrix4();

    // ---- state ----
    private View view = View.LOADING;
    private String status = "Loading...";
    private String error = "";
    /**
     * The toast text shows while toastTime is above zero. toast() sets it to 3 seconds and
     * render() subtracts delta.
     */
    private String toast = "";
    private float toastTime;
    /**
     * Stays null until load() succeeds. The str/num/arr helpers accept a null object and return
     * their defaults.
     */
    private JsonObject menu;         // start_menu payload
    /**
     * Holds the whole preferences object from the server. startOpts is a deep copy of its "start"
     * member that the options view edits, and saveOpts writes a fresh copy of it back here before
     * posting.
     */
    private JsonObject prefs = new JsonObject();
    private JsonObject startOpts = new JsonObject();
    private String travelTab = "mine"; // mine | featured | search | id
    /**
     * Null means a search is in flight or has not run yet, and drawTravel then shows
     * "Searching...". An empty array means the search returned nothing.
     */
    private JsonArray searchResults;
    private String searchQuery = "";
    private String joinId = "";
    private String joinPassword = "";

    // ---- scroll / drag ----
    private float scroll;
    /**
     * Recomputed by drawTravel each frame. The input handlers clamp scroll to [0, maxScroll] using
     * the value left by the previous frame.
     */
    private float maxScroll;
    private boolean dragging;
    private float lastDragY;
    /**
     * Sum of the absolute vertical movement since touchDown. touchUp treats more than 14 px as a
     * scroll and runs no action.
     */
    private float dragDistance;

    // ---- hit targets, rebuilt every frame ----
    private final List<Hit> hits = new ArrayList<>();
    private final Map<String, Float> hover = new HashMap<>();

    // ---- the palette of the product ----
    private static final Color CARD = new Color(0.07058824f, 0.07058824f, 0.18039216f, 0.90f);
    private static final Color CARD_EDGE = new Color(0.627451f, 0.5882353f, 1f, 0.45f);
    private static final Color BTN = new Color(1f, 1f, 1f, 0.07f);
    private static final Color BTN_EDGE = new Color(0.4862745f, 0.5137255f, 1f, 0.35f);
    /**
     * PRIMARY also serves as the fallback colour when parseCss finds no hex code.
     */
    private static final Color PRIMARY = new Color(0.3882353f, 0.4f, 0.94509804f, 1f);
    private static final Color PRIMARY2 = new Color(0.65882355f, 0.33333334f, 0.96862745f, 1f);
    private static final Color DIM = new Color(0.72f, 0.74f, 0.9f, 1f);
    private static final Color LINK = new Color(0.78039217f, 0.8235294f, 0.99607843f, 1f);

    /**
     * Only stores the arguments. Nothing is loaded until show().
     */
    public StartScreen(Mycraft app, int preselectWorld, boolean needAuth) {
        this.app = app;
        this.preselectWorld = preselectWorld;
        this.needAuth = needAuth;
    }

    @Override
    public void show() {
        // Catching BACK makes keyDown receive the Android back key instead of the system handling
        // it.
        Gdx.input.setInputProcessor(this);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            // Only on desktop, so the menu can be clicked after the game has locked the pointer.
            PointerLock.set(false);   // the cursor belongs to the menu
        }
        background = new DemoBackground(app);
        if (needAuth) {
            status = "Signing in...";
            // whenComplete may run on any thread, so the result is handled inside postRunnable
            // before any field is touched.
            app.api.authExisting().whenComplete((d, t) -> Gdx.app.postRunnable(() -> {
                if (t == null && d != null && d.has("success") && d.get("success").getAsBoolean()) {
                    load();
                } else {
                    app.showLogin();
                }
            }));
        } else {
            load();
        }
    }

    private void load() {
        view = View.LOADING;
        status = "Loading...";
        // A prefs failure becomes null, so the menu still loads with default options. The
        // start_menu outcome is packed as {data, throwable} by handle(), so thenAcceptBoth always
        // fires even when that request fails.
        CompletableFuture<JsonObject> prefsF = app.api.cb("prefs").exceptionally(t -> null);
        CompletableFuture<Object[]> menuF = app.api.cb("start_menu")
                .handle((d, t) -> new Object[]{d, t});
        prefsF.thenAcceptBoth(menuF, (p, r) -> Gdx.app.postRunnable(() -> {
            if (p != null && p.has("prefs") && p.get("prefs").isJsonObject()) {
                prefs = p.getAsJsonObject("prefs");
            }
            // A missing or non-object "start" member yields an empty object. The copy is then
            // filled with defaults, spawn_mode "last" and show_start true.
            JsonObject s = prefs.has("start") && prefs.get("start").isJsonObject()
                    ? prefs.getAsJsonObject("start") : new JsonObject();
            // A deep copy keeps option edits out of prefs until saveOpts copies them back.
            startOpts = s.deepCopy();
            if (!startOpts.has("spawn_mode")) startOpts.addProperty("spawn_mode", "last");
            if (!startOpts.has("show_start")) startOpts.addProperty("show_start", true);

            // Only a start_menu error leads to ERROR. startOpts has already been set at this
            // point, so "Enter" and "Try again" on the error view still use the saved spawn mode.
            Object err = r[1];
            if (err != null) {
                error = ApiClient.errorText((Throwable) err);
                view = View.ERROR;
                return;
            }
            menu = (JsonObject) r[0];

            // A preselected world skips the menu entirely.
            if (preselectWorld > 0) {
                go(preselectWorld, null);
            } else if (!bool(startOpts, "show_start", true)) {
                app.showGame();
            } else {
                view = View.MAIN;
            }
        }));
    }

    @Override
    public void render(float delta) {
        // From the first frame that is not LOADING onward, every frame calls signalReady.
        if (view != View.LOADING) Mycraft.signalReady();
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();

        if (background != null) background.render(delta);
        else {
            Gdx.gl.glClearColor(0.03f, 0.03f, 0.10f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }
        if (toastTime > 0f) toastTime -= delta;

        // s is the single UI scale factor. Every size below is a base size times s, so the layout
        // scales as one piece.
        float s = scale(w, h);
        big.getData().setScale(2.6f * s);
        font.getData().setScale(1.15f * s);
        small.getData().setScale(0.92f * s);
        proj.setToOrtho2D(0, 0, w, h);
        shapes.setProjectionMatrix(proj);
        batch.setProjectionMatrix(proj);
        // Widgets drawn this frame re-add their targets, so a stale target from another view can
        // never be tapped.
        hits.clear();

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Look-through overlay + atmosphere.
        fill();
        // ShapeRenderer's four-colour rect takes bottom-left, bottom-right, top-right and top-left
        // colours. The overlay is therefore 0.88 alpha along the bottom, fading to 0.70 at the
        // top.
        shapes.rect(0, 0, w, h,
                new Color(0.02f, 0.02f, 0.07f, 0.88f), new Color(0.02f, 0.02f, 0.07f, 0.88f),
                new Color(0.03f, 0.03f, 0.12f, 0.70f), new Color(0.03f, 0.03f, 0.12f, 0.70f));
        // Two soft glows, one upper left and one lower right, sized from the larger screen side so
        // they cover the same share of the screen in either orientation.
        glow(w * 0.20f, h * 0.90f, Math.max(w, h) * 0.55f, new Color(0.4862745f, 0.5137255f, 1f, 1f), 0.28f);
        glow(w * 0.90f, h * 0.10f, Math.max(w, h) * 0.45f, new Color(0.65882355f, 0.33333334f, 0.96862745f, 1f), 0.24f);
        shapes.end();

        // --- the card ---
        float inset = ScreenInsets.top() + 12f * s;
        // The card is at most 560*s wide and keeps a 12*s margin on each side of narrow screens.
        float cardW = Math.min(w - 24f * s, 560f * s);
        // MAIN is 40*s taller when the resume link is shown, using the same current_world_id > 1
        // test as drawMain. Every height is capped by the room left after the insets and a 24*s
        // margin. Example: s=1, h=800 and zero insets leave 800-12-24=764, so MAIN is 460 or 500,
        // TRAVEL is 660, and LOADING is 330.
        float cardH = view == View.MAIN
                ? Math.min(h - inset - ScreenInsets.bottom() - 24f * s, (menu != null && num(menu, "current_world_id") > 1 ? 500f : 460f) * s)
                : Math.min(h - inset - ScreenInsets.bottom() - 24f * s, (view == View.TRAVEL || view == View.OPTIONS ? 660f : 330f) * s);
        float cx = (w - cardW) / 2f;
        // Centres the card vertically in the band between the bottom inset and the top inset.
        float cy = ScreenInsets.bottom() + ((h - inset - ScreenInsets.bottom()) - cardH) / 2f;
        float pad = 24f * s;

        fill();
        // The border is the edge colour drawn 1.5*s larger all round, with the card drawn over it.
        round(cx - 1.5f * s, cy - 1.5f * s, cardW + 3f * s, cardH + 3f * s, 22f * s, CARD_EDGE);
        round(cx, cy, cardW, cardH, 22f * s, CARD);
        shapes.end();

        // --- header ---
        float top = cy + cardH - pad;
        batch.begin();
        layout.setText(big, "CloudLife");
        // Centres the title plus 18*s reserved for the superscript drawn right after it.
        float lx = cx + (cardW - layout.width - 18f * s) / 2f;
        big.setColor(Color.WHITE);
        big.draw(batch, "CloudLife", lx, top);
        font.setColor(LINK);
        font.draw(batch, "3", lx + layout.width + 3f * s, top - 2f * s);
        small.setColor(DIM);
        layout.setText(small, "A world in the cloud. Yours to shape.");
        small.draw(batch, layout, cx + (cardW - layout.width) / 2f, top - layout.height - 44f * s);
        batch.end();

        // The body starts 96*s below the top padding, leaving room for the title and tagline.
        float bodyTop = top - 96f * s;
        float bodyX = cx + pad;
        float bodyW = cardW - pad * 2f;
        float bodyBottom = cy + pad;

        switch (view) {
            case LOADING, BUSY -> centered(status, cx + cardW / 2f, (bodyTop + bodyBottom) / 2f, DIM);
            case ERROR -> drawError(bodyX, bodyTop, bodyW, s);
            case MAIN -> drawMain(bodyX, bodyTop, bodyW, bodyBottom, s);
            case TRAVEL -> drawTravel(bodyX, bodyTop, bodyW, bodyBottom, s);
            case OPTIONS -> drawOptions(bodyX, bodyTop, bodyW, bodyBottom, s);
        }

        // --- toast ---
        if (toastTime > 0 && !toast.isEmpty()) {
            layout.setText(font, toast);
            float tw = layout.width + 32f * s, th = layout.height + 24f * s;
            float tx = (w - tw) / 2f, ty = ScreenInsets.bottom() + 20f * s;
            fill();
            round(tx, ty, tw, th, 12f * s, new Color(0.08f, 0.3f, 0.18f, 0.95f));
            shapes.end();
            batch.begin();
            font.setColor(Color.WHITE);
            font.draw(batch, toast, tx + 16f * s, ty + th - 12f * s);
            batch.end();
        }
    }

    /**
     * Shows the wrapped error, then two fallbacks: enter the game anyway, or rerun load(), which
     * switches back to LOADING.
     */
    private void drawError(float x, float top, float w, float s) {
        wrapped(error, x, top, w, new Color(1f, 0.6f, 0.6f, 1f), small);
        button(x, top - 120f * s, w, 56f * s, "Enter CloudLife", null, true, s,
                () -> app.showGame());
        button(x, top - 186f * s, w, 46f * s, "Try again", null, false, s, this::load);
    }

    // =====================================================================
    //  MAIN
    // =====================================================================

    private void drawMain(float x, float top, float w, float bottom, float s) {
        // cloud balance
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, "Welcome, " + str(menu, "username", "player"), x, top);
        // fmt truncates and groups thousands, so 12345.9 becomes "12,345".
        String bal = fmt(num(menu, "balance")) + " CB";
        layout.setText(font, bal);
        batch.end();
        // right-aligned balance pill
        fill();
        // The pill is drawn with the width of bal, measured above while the batch was open.
        // Nothing may call layout.setText between that point and the draws below, or the pill, diamond
        // and text will fall out of line.
        round(x + w - layout.width - 34f * s, top - layout.height - 10f * s, 34f * s + layout.width,
                18f * s + layout.height, 99f, new Color(0.4862745f, 0.5137255f, 1f, 0.22f));
        shapes.setColor(new Color(0.55f, 0.85f, 1f, 1f));   // the little diamond icon
        // The diamond is two triangles that share a horizontal base at dy, one pointing up and one
        // pointing down.
        float dx = x + w - layout.width - 22f * s, dy = top - layout.height / 2f - 1f * s;
        shapes.triangle(dx, dy + 6f * s, dx - 5f * s, dy, dx + 5f * s, dy);
        shapes.triangle(dx, dy - 6f * s, dx - 5f * s, dy, dx + 5f * s, dy);
        shapes.end();
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, bal, x + w - layout.width - 10f * s, top);
        batch.end();

        float y = top - 30f * s;
        // Buttons are never shorter than 58 px, whatever s is, so they stay tappable on small
        // scales.
        float bh = Math.max(64f * s, 58f);

        int myRealms = arr(menu, "my_realms").size();
        int featured = arr(menu, "featured").size();

        // The primary button always joins world 1.
        button(x, y - bh, w, bh, "Enter CloudLife", "Official world  -  "
                        + (int) num(menu, "official_online") + " online", true, s,
                () -> go(1, null));
        y -= bh + 10f * s;

        button(x, y - bh, w, bh, "Travel to Realm", myRealms + " of your realms  -  "
                        + featured + " public", false, s,
                () -> { view = View.TRAVEL; scroll = 0; });
        y -= bh + 10f * s;

        button(x, y - bh, w, bh, "Options & Settings", "Spawn, skin, start screen",
                false, s, () -> { view = View.OPTIONS; scroll = 0; });

        // web companions row
        float third = (w - 20f * s) / 3f, sh = Math.max(50f * s, 46f);
        y -= bh + 10f * s;
        button(x, y - sh, third, sh, "Store", null, false, s, () -> openWeb("?page=cloudlife-store"));
        button(x + third + 10f * s, y - sh, third, sh, "Wallet", null, false, s, () -> openWeb("?page=cloudbits"));
        button(x + (third + 10f * s) * 2f, y - sh, third, sh, "Get a Realm", null, false, s, () -> openWeb("?page=realms"));

        // continue-link
        int cur = (int) num(menu, "current_world_id");
        // Shown only for worlds above 1, matching the taller card chosen in render().
        if (cur > 1) {
            float ly = y - sh - 34f * s;
            String t = "You were last in world #" + cur + ".  Resume there";
            batch.begin();
            small.setColor(LINK);
            small.draw(batch, t, x, ly + 18f * s);
            // Measured after drawing, so the hit box matches the text width. It spans from ly to
            // ly+24*s, around the text drawn at ly+18*s.
            layout.setText(small, t);
            batch.end();
            hits.add(new Hit(x, ly, layout.width, 24f * s, () -> go(cur, null), false));
        }
    }

    // =====================================================================
    //  TRAVEL
    // =====================================================================

    private void drawTravel(float x, float top, float w, float bottom, float s) {
        button(x, top - 40f * s, 100f * s, 40f * s, "<  Back", null, false, s,
                () -> { view = View.MAIN; scroll = 0; });
        // The tab row sits 52*s below the Back button's top plus its own 40*s height.
        float y = top - 52f * s - 40f * s;

        String[][] tabs = {{"mine", "My realms"}, {"featured", "Popular"}, {"search", "Search"}, {"id", "Join by ID"}};
        // Each tab gets an equal share of the width. The highlight is inset 2*s on each side, but
        // the hit box uses the full share.
        float tw = w / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            String k = tabs[i][0];
            boolean on = k.equals(travelTab);
            float bx = x + i * tw;
            fill();
            round(bx + 2f * s, y, tw - 4f * s, 38f * s, 10f * s,
                    on ? new Color(0.4862745f, 0.5137255f, 1f, 0.45f) : BTN);
            shapes.end();
            centered(tabs[i][1], bx + tw / 2f, y + 25f * s, on ? Color.WHITE : DIM, small);
            // A search starts on first opening the search tab, or while none is pending. Switching
            // tabs always resets scroll.
            hits.add(new Hit(bx, y, tw, 38f * s, () -> {
                travelTab = k; scroll = 0;
                if ("search".equals(k) && searchResults == null) runSearch();
            }, false));
        }
        float listTop = y - 12f * s;

        // The ID tab draws a form instead of a list and returns before any scrolling code runs.
        if ("id".equals(travelTab)) {
            float fy = listTop - 76f * s;
            field(x, fy, w, 46f * s, "World ID", joinId.isEmpty() ? "e.g. 100004" : joinId, s,
                    () -> ask("World ID", joinId, v -> joinId = v.replaceAll("[^0-9]", "")));
            fy -= 66f * s;
            field(x, fy, w, 46f * s, "Password (if needed)",
                    joinPassword.isEmpty() ? "" : AuthUi.maskPassword(joinPassword), s,
                    () -> ask("Realm password", joinPassword, v -> joinPassword = v));
            fy -= 66f * s;
            button(x, fy, w, 52f * s, "Travel", null, true, s, () -> {
                try {
                    // parseInt throws on an empty string or a value above 2147483647, which
                    // produces the toast. go() silently ignores 0.
                    int id = Integer.parseInt(joinId);
                    go(id, joinPassword.isEmpty() ? null : joinPassword);
                } catch (NumberFormatException e) {
                    toast("Enter a world ID");
                }
            });
            return;
        }

        // search field for the search tab
        JsonArray list;
        if ("mine".equals(travelTab)) list = arr(menu, "my_realms");
        else if ("featured".equals(travelTab)) list = arr(menu, "featured");
        else {
            float fy = listTop - 46f * s;
            field(x, fy, w, 46f * s, null, searchQuery.isEmpty() ? "Realm name or tag..." : searchQuery, s,
                    () -> ask("Search realms", searchQuery, v -> { searchQuery = v; runSearch(); }));
            // Moves the list below the search field and its 12*s gap.
            listTop -= 58f * s;
            list = searchResults == null ? new JsonArray() : searchResults;
        }

        // The empty-state text depends on the tab. In search, a null result means the request is
        // still pending.
        if (list.size() == 0) {
            String msg = "mine".equals(travelTab)
                    ? "You don't have a realm yet. Get one from the Realms app, or pick a public realm."
                    : "featured".equals(travelTab) ? "No public realms yet."
                    : (searchResults == null ? "Searching..." : "No matches.");
            wrapped(msg, x, listTop - 10f * s, w, DIM, small);
            return;
        }

        // ---- scrollable realm list (touch drag / wheel) ----
        float rowH = 74f * s, gap = 8f * s;
        float viewH = listTop - bottom;
        // Total content height minus the visible height. Example: s=1 and 10 rows give
        // 10*(74+8)=820, so a 400 px viewport allows 420 px of scroll.
        maxScroll = Math.max(0, list.size() * (rowH + gap) - viewH);
        // Clamped here as well, because the list can shrink between frames, for example after a
        // new search.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // The scissor box is in window pixels and matches the list viewport, widened by 4 px on
        // each side so row edges are not cut.
        Gdx.gl.glScissor(Math.round(x - 4), Math.round(bottom), Math.round(w + 8), Math.round(viewH));

        // The first row's top edge sits at listTop, and scrolling moves every row up by the same
        // amount.
        float ry = listTop - rowH + scroll;
        for (JsonElement e : list) {
            // Stops once a row lies more than a full row below the bottom. Rows still above the
            // top are skipped but not counted out, and the scissor clips partly visible rows.
            if (ry + rowH < bottom - rowH) break;
            if (ry < listTop + rowH && e.isJsonObject()) {
                realmRow(e.getAsJsonObject(), x, ry, w, rowH, s, bottom, listTop);
            }
            ry -= rowH + gap;
        }
        // Turned off so the toast and later frames are not clipped to the list.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    private void realmRow(JsonObject r, float x, float y, float w, float h, float s,
                          float clipBottom, float clipTop) {
        // A row with no status is treated as active.
        boolean active = "active".equals(str(r, "status", "active"));
        fill();
        round(x, y, w, h, 12f * s, BTN);
        // Takes the first six-digit hex code in the banner string. Anything else falls back to
        // PRIMARY.
        Color ban = parseCss(str(r, "banner", "#6366f1"));
        round(x + 10f * s, y + 10f * s, 8f * s, h - 20f * s, 4f * s, ban);   // banner strip
        float bw = 86f * s;
        round(x + w - bw - 10f * s, y + (h - 38f * s) / 2f, bw, 38f * s, 10f * s,
                active ? PRIMARY : new Color(0.3f, 0.3f, 0.35f, 1f));
        shapes.end();

        String owner = str(r, "owner", "");
        String tier = r.has("tier_info") && r.get("tier_info").isJsonObject()
                ? str(r.getAsJsonObject("tier_info"), "name", "") : "";
        // Yields text such as "owner  -  tier  -  3/20 online  -  locked", or the raw status in
        // place of the counts when the realm is inactive.
        String info = owner + "  -  " + tier + "  -  "
                + (active ? (int) num(r, "online") + "/" + (int) num(r, "max_players") + " online"
                : str(r, "status", ""))
                + (bool(r, "has_password", false) ? "  -  locked" : "");
        batch.begin();
        font.setColor(Color.WHITE);
        // The name, info and motd are all shortened to leave room for the Travel pill and padding.
        font.draw(batch, ellipsize(font, str(r, "name", "Realm"), w - bw - 60f * s), x + 28f * s, y + h - 16f * s);
        small.setColor(DIM);
        small.draw(batch, ellipsize(small, info, w - bw - 60f * s), x + 28f * s, y + h - 42f * s);
        String motd = str(r, "motd", "");
        if (!motd.isEmpty()) small.draw(batch, ellipsize(small, motd, w - bw - 60f * s), x + 28f * s, y + 18f * s);
        batch.end();
        centered("Travel", x + w - bw / 2f - 10f * s, y + h / 2f + 6f * s, Color.WHITE, small);

        // Only active rows can be tapped, although inactive ones are still drawn.
        if (active) {
            // hitbox clipped to the visible list area
            float vy = Math.max(y, clipBottom), vh = Math.min(y + h, clipTop) - vy;
            if (vh <= 0) return;
            int wid = (int) num(r, "world_id");
            // A password is asked for only when the realm has one and the user's role is "visitor"
            // or missing. Other roles join directly.
            boolean locked = bool(r, "has_password", false) && "visitor".equals(str(r, "role", "visitor"));
            hits.add(new Hit(x, vy, w, vh, () -> {
                // The trimmed answer is passed even when empty, and go() sends any non-null
                // password.
                if (locked) ask("Password required", "", pw -> go(wid, pw));
                else go(wid, null);
            }, true));
        }
    }

    // =====================================================================
    //  OPTIONS
    // =====================================================================

    private void drawOptions(float x, float top, float w, float bottom, float s) {
        // Leaving through Back saves the options, just as the Esc and back keys do.
        button(x, top - 40f * s, 100f * s, 40f * s, "<  Back", null, false, s, () -> {
            saveOpts();
            view = View.MAIN;
            scroll = 0;
        });

        batch.begin();
        font.setColor(Color.WHITE);
        layout.setText(font, "Options & Settings");
        font.draw(batch, layout, x + w - layout.width, top - 12f * s);
        batch.end();

        float y = top - 64f * s;
        small(x, y, "When I enter a world", DIM);
        y -= 50f * s;
        boolean last = !"spawn".equals(str(startOpts, "spawn_mode", "last"));
        float half = (w - 10f * s) / 2f;
        // Each choice saves immediately, so closing the app without leaving the view keeps it.
        toggle(x, y, half, 42f * s, "Where I left off", last, s, () -> {
            startOpts.addProperty("spawn_mode", "last"); saveOpts();
        });
        toggle(x + half + 10f * s, y, half, 42f * s, "World spawn", !last, s, () -> {
            startOpts.addProperty("spawn_mode", "spawn"); saveOpts();
        });
        y -= 54f * s;

        // check() returns the y for the next row, so the two checkboxes stack.
        y = check(x, y, w, "Show this start screen when CloudLife opens",
                bool(startOpts, "show_start", true), s, () -> {
                    // Flips the stored value, reading a missing key as true.
                    startOpts.addProperty("show_start", !bool(startOpts, "show_start", true));
                    saveOpts();
                });
        y = check(x, y, w, "Show the CloudBits bar in-game",
                bool(startOpts, "hud", true), s, () -> {
                    startOpts.addProperty("hud", !bool(startOpts, "hud", true));
                    saveOpts();
                });

        y -= 8f * s;
        small(x, y, "Skin", DIM);
        y -= 10f * s;
        JsonArray skins = arr(menu, "skins");
        // A missing or JSON-null equipped_skin counts as 0, which is the Default chip.
        int equipped = menu.has("equipped_skin") && !menu.get("equipped_skin").isJsonNull()
                ? menu.get("equipped_skin").getAsInt() : 0;
        float cx0 = x, cy0 = y - 40f * s, chipH = 40f * s;
        // Each chip is a {skinId, label} pair, with the built-in Default as id 0 at the front.
        List<Object[]> chips = new ArrayList<>();
        chips.add(new Object[]{0, "Default"});
        for (JsonElement e : skins) {
            if (e.isJsonObject()) chips.add(new Object[]{(int) num(e.getAsJsonObject(), "id"),
                    str(e.getAsJsonObject(), "name", "Skin")});
        }
        // Chips flow left to right and wrap to a new row when the next one would pass the right
        // edge. Once a row would come within 60*s of the bottom, the remaining skins are not
        // drawn.
        for (Object[] c : chips) {
            String label = ellipsize(small, (String) c[1], 160f * s);
            layout.setText(small, label);
            float cw = layout.width + 28f * s;
            if (cx0 + cw > x + w) { cx0 = x; cy0 -= chipH + 8f * s; }
            if (cy0 < bottom + 60f * s) break;
            int id = (int) c[0];
            boolean on = id == equipped;
            toggle(cx0, cy0, cw, chipH, label, on, s, () -> equip(id));
            cx0 += cw + 8f * s;
        }
        // Moves below the last chip row. The two web buttons appear only if more than 40*s remains
        // above the bottom.
        y = cy0 - 16f * s;
        if (y > bottom + 40f * s) {
            // Despite its name, this is half the width less an 8*s share of the 16*s gap between
            // the two buttons.
            float third = (w - 16f * s) / 2f;
            button(x, y - 40f * s, third, 40f * s, "Design a skin", null, false, s,
                    () -> openWeb("?page=skin-studio"));
            button(x + third + 16f * s, y - 40f * s, third, 40f * s, "Shop skins", null, false, s,
                    () -> openWeb("?page=cloud-market"));
        }

        // controls reference
        String help = MobileUi.active()
                ? "Touch: joystick moves, drag right side to look, Jump / Fly buttons, tap to break, place button to build."
                : "Keyboard: WASD move - Space jump - F fly - 1-9 blocks - T chat - Esc settings";
        // The help text is pinned 34*s above the body bottom, whatever the content above it.
        wrapped(help, x, bottom + 34f * s, w, DIM, small);
    }

    // =====================================================================
    //  ACTIONS
    // =====================================================================

    private void go(int worldId, String password) {
        // Non-positive ids do nothing. BUSY draws only the status line, so no hits are registered
        // and taps do nothing while the request runs.
        if (worldId <= 0) return;
        view = View.BUSY;
        status = "Travelling...";
        JsonObject b = new JsonObject();
        b.addProperty("world_id", worldId);
        if (password != null) b.addProperty("password", password);
        // The spawn mode chosen in options goes with every join request.
        b.addProperty("spawn_mode", str(startOpts, "spawn_mode", "last"));
        app.api.cbPost("join_world", b).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            // On failure the menu returns if it was ever loaded. Otherwise the error view shows
            // the same text as the toast.
            if (t != null) {
                toast(ApiClient.errorText(t));
                view = menu != null ? View.MAIN : View.ERROR;
                if (menu == null) error = ApiClient.errorText(t);
                return;
            }
            // The response body is not read. Any successful completion enters the game.
            app.showGame();
        }));
    }

    private void runSearch() {
        // Clearing the results shows "Searching..." until the reply lands.
        searchResults = null;
        Map<String, String> q = new HashMap<>();
        q.put("q", searchQuery);
        String asked = searchQuery;
        app.api.cb("browse_realms", q).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            // A reply for an earlier query is dropped if the user has changed the query since, so
            // only the latest text's results are shown.
            if (!asked.equals(searchQuery)) return;
            // A failed request has no body, so it yields an empty list plus a toast with the
            // error.
            searchResults = (r != null && r.has("realms")) ? r.getAsJsonArray("realms") : new JsonArray();
            if (t != null) toast(ApiClient.errorText(t));
        }));
    }

    private void saveOpts() {
        // Stores a copy so later edits to startOpts do not change prefs until the next save. The
        // whole prefs object is posted, not just the start options.
        prefs.add("start", startOpts.deepCopy());
        JsonObject b = new JsonObject();
        b.add("prefs", prefs);
        app.api.cbPost("prefs_save", b);   // fire and forget
    }

    private void equip(int skinId) {
        JsonObject b = new JsonObject();
        b.addProperty("item_id", skinId);
        app.api.cbPost("equip_skin", b).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            if (t != null) { toast(ApiClient.errorText(t)); return; }
            // The local menu is updated only after the server accepts, using JSON null for the
            // default skin to match how drawOptions reads it.
            if (skinId == 0) menu.add("equipped_skin", JsonNull.INSTANCE);
            else menu.addProperty("equipped_skin", skinId);
            toast("Skin equipped");
        }));
    }

    /**
     * The page path is resolved by the session into a full address. If the platform cannot open
     * it, the address is shown in a toast instead.
     */
    private void openWeb(String path) {
        try {
            Gdx.net.openURI(app.session.resolveUrl(path));
        } catch (Exception e) {
            toast("Open " + app.session.resolveUrl(path) + " in your browser");
        }
    }

    /** Asks for a line of text; the trimmed answer is handed back on the render thread. */
    private void ask(String title, String current, Text out) {
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) {
                Gdx.app.postRunnable(() -> out.set(text == null ? "" : text.trim()));
            }
            @Override public void canceled() { }
        }, title, current == null ? "" : current, "");
    }
    private interface Text { void set(String v); }

    /**
     * A new toast replaces any current one and restarts the 3-second timer.
     */
    private void toast(String t) { toast = t; toastTime = 3f; }

    // =====================================================================
    //  WIDGETS (all draw + register a hit box)
    // =====================================================================

    private void button(float x, float y, float w, float h, String title, String sub,
                        boolean primary, float s, Runnable action) {
        fill();
        if (primary) {
            // For the gradient pill, both rounded caps are 2 px wider than their radius so they
            // overlap the middle strip. The middle rect blends PRIMARY on the left into PRIMARY2
            // on the right.
            float r = Math.min(14f * s, h / 2f);
            round(x, y, r * 2 + 2, h, r, PRIMARY);
            round(x + w - r * 2 - 2, y, r * 2 + 2, h, r, PRIMARY2);
            shapes.rect(x + r, y, w - r * 2, h, PRIMARY, PRIMARY2, PRIMARY2, PRIMARY);
        } else {
            round(x - 1, y - 1, w + 2, h + 2, 14f * s, BTN_EDGE);
            round(x, y, w, h, 14f * s, new Color(0.10f, 0.10f, 0.25f, 1f));
        }
        shapes.end();
        batch.begin();
        // Without a subtitle the title is centred. With one, the title sits at the top left and
        // the subtitle, shortened to fit, at the bottom left.
        if (sub == null) {
            layout.setText(font, title);
            font.setColor(Color.WHITE);
            font.draw(batch, title, x + (w - layout.width) / 2f, y + (h + layout.height) / 2f);
        } else {
            font.setColor(Color.WHITE);
            font.draw(batch, title, x + 20f * s, y + h - 14f * s);
            small.setColor(primary ? new Color(0.92f, 0.92f, 1f, 1f) : DIM);
            small.draw(batch, ellipsize(small, sub, w - 40f * s), x + 20f * s, y + 20f * s);
        }
        batch.end();
        hits.add(new Hit(x, y, w, h, action, false));
    }

    private void toggle(float x, float y, float w, float h, String label, boolean on,
                        float s, Runnable action) {
        fill();
        // A selected toggle uses the translucent accent and a white label. An unselected one uses
        // the faint button fill and a dim label.
        round(x, y, w, h, 10f * s, on ? new Color(0.4862745f, 0.5137255f, 1f, 0.45f) : BTN);
        shapes.end();
        centered(label, x + w / 2f, y + h / 2f + 6f * s, on ? Color.WHITE : DIM, small);
        hits.add(new Hit(x, y, w, h, action, false));
    }

    /**
     * Draws the box with a tick made of two thick lines when on. Returns y lowered by the box
     * height plus a 16*s gap.
     */
    private float check(float x, float y, float w, String label, boolean on, float s, Runnable action) {
        float box = 24f * s;
        fill();
        round(x, y - box, box, box, 6f * s, on ? PRIMARY : BTN);
        if (on) {
            shapes.setColor(Color.WHITE);
            shapes.rectLine(x + 5f * s, y - box / 2f, x + 10f * s, y - box + 6f * s, 3f * s);
            shapes.rectLine(x + 10f * s, y - box + 6f * s, x + box - 4f * s, y - 5f * s, 3f * s);
        }
        shapes.end();
        batch.begin();
        small.setColor(Color.WHITE);
        small.draw(batch, ellipsize(small, label, w - box - 12f * s), x + box + 12f * s, y - 6f * s);
        batch.end();
        // The hit box covers the full width, with 4*s of padding above and below the box.
        hits.add(new Hit(x, y - box - 4f * s, w, box + 8f * s, action, false));
        return y - box - 16f * s;
    }

    /**
     * The label sits above the box. Values that look like placeholders, starting with "e.g." or
     * ending with "...", are drawn dim.
     */
    private void field(float x, float y, float w, float h, String label, String value, float s, Runnable action) {
        if (label != null) small(x, y + h + 20f * s, label, DIM);
        fill();
        round(x - 1, y - 1, w + 2, h + 2, 10f * s, BTN_EDGE);
        round(x, y, w, h, 10f * s, new Color(0.03f, 0.03f, 0.10f, 1f));
        shapes.end();
        batch.begin();
        font.setColor(value.startsWith("e.g.") || value.endsWith("...")
                ? DIM : Color.WHITE);
        font.draw(batch, ellipsize(font, value, w - 24f * s), x + 12f * s, y + h / 2f + 8f * s);
        batch.end();
        hits.add(new Hit(x, y, w, h, action, false));
    }

    /**
     * Every caller must call shapes.end() before batch.begin(), since ShapeRenderer and
     * SpriteBatch cannot both be active.
     */
    private void fill() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
    }

    private void small(float x, float y, String t, Color c) {
        batch.begin();
        small.setColor(c);
        small.draw(batch, t, x, y);
        batch.end();
    }

    private void wrapped(String t, float x, float y, float w, Color c, BitmapFont f) {
        batch.begin();
        f.setColor(c);
        // Wraps at width w with left alignment, so the text grows downward from y.
        f.draw(batch, t, x, y, w, Align.left, true);
        batch.end();
    }

    private void centered(String t, float cx, float y, Color c) { centered(t, cx, y, c, font); }
    /**
     * Centres by measuring with the shared layout, which overwrites any earlier measurement.
     */
    private void centered(String t, float cx, float y, Color c, BitmapFont f) {
        batch.begin();
        f.setColor(c);
        layout.setText(f, t);
        f.draw(batch, t, cx - layout.width / 2f, y);
        batch.end();
    }

    /**
     * Characters are dropped one at a time until the text plus "..." fits, so the cost is linear
     * in the string length. This helper overwrites layout.
     */
    private String ellipsize(BitmapFont f, String t, float maxW) {
        // A null string becomes "". If not even one character plus "..." fits, the single
        // character is returned without dots.
        if (t == null) return "";
        layout.setText(f, t);
        if (layout.width <= maxW) return t;
        String s = t;
        while (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
            layout.setText(f, s + "...");
            if (layout.width <= maxW) return s + "...";
        }
        return s;
    }

    /** Rounded rect from arcs. */
    private void round(float x, float y, float w, float h, float r, Color c) {
        // The radius is clamped to half the smaller side. Three rects cover the middle column and
        // the two side strips, and four 90-degree arcs of 10 segments fill the corners.
        r = Math.min(r, Math.min(w, h) / 2f);
        shapes.setColor(c);
        shapes.rect(x + r, y, w - r * 2, h);
        shapes.rect(x, y + r, r, h - r * 2);
        shapes.rect(x + w - r, y + r, r, h - r * 2);
        shapes.arc(x + r, y + r, r, 180, 90, 10);
        shapes.arc(x + w - r, y + r, r, 270, 90, 10);
        shapes.arc(x + w - r, y + h - r, r, 0, 90, 10);
        shapes.arc(x + r, y + h - r, r, 90, 90, 10);
    }

    /**
     * Draws 28 concentric filled circles from largest to smallest, each at alpha/28*1.6. Overlaps
     * stack toward the centre: with alpha 0.28 each ring is 0.016, and the centre is covered by
     * all 28.
     */
    private void glow(float x, float y, float radius, Color c, float alpha) {
        int rings = 28;
        for (int i = rings; i >= 1; i--) {
            float rr = radius * i / rings;
            shapes.setColor(c.r, c.g, c.b, alpha / rings * 1.6f);
            shapes.circle(x, y, rr, 64);
        }
    }

    /**
     * On desktop the scale is 1 until the shorter side exceeds 900 px, times the GUI scale
     * percent. It is then capped so 600x760 base units fit, and never drops below 0.55. Example at
     * 100%: 1920x1080 gives max(1,1.2)=1.2, then min(1.2, 3.2, 1.42)=1.2. 800x600 gives 1, then
     * min(1, 1.33, 0.79)=0.79.
     */
    private float scale(int w, int h) {
        float s = MobileUi.active() ? MobileUi.uiScale(w, h, app.settings)
                : Math.max(1f, Math.min(w, h) / 900f) * (app.settings.guiScalePercent / 100f);
        s = Math.min(s, Math.min(w / 600f, h / 760f));     // never wider than the screen
        return Math.max(0.55f, s);
    }

    // =====================================================================
    //  JSON helpers
    // =====================================================================

    private static String str(JsonObject o, String k, String d) {
        // Only primitives are read. A number comes back as its string form, and an object or array
        // yields the default.
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
                ? o.get(k).getAsString() : d;
    }
    private static double num(JsonObject o, String k) {
        // Missing keys, JSON null and values that fail to convert all give 0.
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; }
        catch (Exception e) { return 0; }
    }
    private static boolean bool(JsonObject o, String k, boolean d) {
        // Missing keys, JSON null and values that fail to convert all give the default.
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : d; }
        catch (Exception e) { return d; }
    }
    private static JsonArray arr(JsonObject o, String k) {
        // Returns a new empty array when the key is absent or not an array.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    /**
     * The long cast truncates toward zero before the thousands separators are added.
     */
    private static String fmt(double v) { return String.format(Locale.US, "%,d", (long) v); }
    /**
     * Only a '#' followed by six hex digits is recognised. Short or named colours fall back to
     * PRIMARY.
     */
    private static Color parseCss(String css) {
        try {
            Matcher m = Pattern
                    .compile("#([0-9a-fA-F]{6})").matcher(css == null ? "" : css);
            if (m.find()) return Color.valueOf(m.group(1));
        } catch (Exception ignored) { }
        return PRIMARY;
    }

    // =====================================================================
    //  INPUT (touch drag-scroll + click; key parity on desktop)
    // =====================================================================

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        // Screen y counts down from the top, so it is flipped to match the bottom-left drawing
        // coordinates.
        lastDragY = Gdx.graphics.getHeight() - sy;
        dragging = true;
        dragDistance = 0;
        return true;
    }

    @Override
    public boolean touchDragged(int sx, int sy, int pointer) {
        float y = Gdx.graphics.getHeight() - sy;
        dragDistance += Math.abs(y - lastDragY);
        // Moving the finger up raises y and increases scroll, which moves rows up. The list
        // follows the finger, clamped to [0, maxScroll].
        scroll = Math.max(0, Math.min(maxScroll, scroll + (y - lastDragY)));
        lastDragY = y;
        return true;
    }

    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        dragging = false;
        // A touch that moved more than 14 px in total is a scroll and triggers nothing.
        if (dragDistance > 14f) return true;   // it was a scroll, not a tap
        float x = sx, y = Gdx.graphics.getHeight() - sy;
        // Searches from the most recently registered target, so a widget drawn later wins where
        // boxes overlap, and only one action runs per tap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(x, y)) {
                h.action.run();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Each wheel step moves 40 px, and a positive amountY scrolls further down the list.
        scroll = Math.max(0, Math.min(maxScroll, scroll + amountY * 40f));
        return true;
    }

    /** Android back / Esc steps out of sub-views; back on the main view leaves the app. */
    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            if (view == View.TRAVEL || view == View.OPTIONS) {
                // Leaving options by key saves too, so no path out of OPTIONS loses the choices.
                if (view == View.OPTIONS) saveOpts();
                view = View.MAIN;
                scroll = 0;
                return true;
            }
            // On other views Esc is ignored, while back quits the app.
            if (keycode == Input.Keys.BACK) { Gdx.app.exit(); return true; }
        }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            // Enter on the main view does the same as the primary button and joins world 1.
            if (view == View.MAIN) { go(1, null); return true; }
        }
        return false;
    }

    @Override public void resize(int width, int height) {
        if (background != null) background.resize(width, height);
    }

    // ===== one tappable target in the current frame =====
    private static final class Hit {
        /**
         * One rectangle in window pixels plus the action that touchUp runs when a tap lands inside
         * it.
         */
        final float x, y, w, h; final Runnable action; final boolean inList;
        Hit(float x, float y, float w, float h, Runnable a, boolean inList) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.action = a; this.inList = inList;
        }
        boolean contains(float px, float py) {
            // Edges are inclusive, so a tap exactly on a shared border matches the
            // later-registered box first.
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    @Override public void pause() { }
    @Override public void resume() { }
    @Override public void hide() { }
    @Override public void dispose() {
        // Releasing the back key lets later screens and the system handle it again.
        Gdx.input.setCatchKey(Input.Keys.BACK, false);
        batch.dispose();
        shapes.dispose();
        font.dispose();
        big.dispose();
        small.dispose();
        if (background != null) background.dispose();
    }
}
