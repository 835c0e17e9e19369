/*
 * Shows a searchable, sortable grid of blocks (catalog built-ins, prefabs and purchased custom
 * blocks), or a paged list of marketplace listings, and lets the player put them into hotbar slots
 * by dragging, clicking or pressing number keys. render() recomputes the whole layout every frame
 * and registers Hit regions: slots are tagged with an Integer index, grid blocks with their String
 * type, and buttons carry an action. touchDown, touchDragged and touchUp look those Hits up and
 * share the drag, selection and scroll fields across one press. ApiClient replies are applied on
 * the render thread through Gdx.app.postRunnable.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.ItemThumbs;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockCatalog;
import cloud.cyritro.mycraft.world.BlockCatalog.Info;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.CustomBlocks;
import cloud.cyritro.mycraft.world.Prefabs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Drag-and-drop block browser + hotbar editor. All blocks (built-in, prefab,
 * purchased custom) live in one searchable grid; drag onto the hotbar strip to
 * assign (right-click or drag off to remove). The detail panel also shows each
 * block's light radius/intensity.
 */
public final class InventoryOverlay extends OverlayKit {

    /**
     * Each row is {key, label}. For tabs other than all, owned and market, items() compares the
     * key with a block's category. The prefab tab also pulls in Prefabs ids.
     */
    private static final String[][] TABS = {
            {"all", "All blocks"}, {"building", "Building"}, {"nature", "Nature"},
            {"glass", "Glass"}, {"wool", "Wool"}, {"light", "Lights"},
            {"redstone", "Redstone"}, {"decor", "Decor"}, {"prefab", "Prefabs"},
            {"owned", "Purchased"}, {"market", "Buy blocks"},
    };
    /**
     * Each row is {key, label}. The sort button steps through the rows in order and wraps around.
     * For the market, the name key becomes the server sort "new" and every other key becomes
     * "popular".
     */
    private static final String[][] SORTS = {
            {"category", "By category"}, {"name", "A-Z"}, {"light", "Brightest first"},
    };

    private final ApiClient api;
    private final Hotbar hotbar;
    private final BlockTextures textures;
    private final ItemThumbs thumbs = new ItemThumbs();
    /**
     * Touch devices use tap-to-select instead of dragging, a dialog for search, long-press to
     * clear a slot, and different hint texts.
     */
    private final boolean touch = Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS;

    /**
     * A value of -1 means not known yet, and the header then shows a "... CB" placeholder.
     */
    public long balance = -1; // shown on the header
    public Runnable onClose = () -> {};
    public Runnable onBalanceChanged = () -> {};
    /**
     * Receives the "Added ... to hotbar slot N" messages from putInHotbar.
     */
    public Consumer<String> notify = m -> {};

    private String tab = "all";
    private String query = "";
    private String sort = "category";
    private boolean searchFocused;
    /**
     * Locker items from the last successful refresh. Each one adds a "cb_<id>" type to items() on
     * every tab.
     */
    private final List<JsonObject> owned = new ArrayList<>();
    private final List<JsonObject> market = new ArrayList<>();
    /**
     * Set from each successful reply's "more" flag. When true, drawMarket adds a trailing Load
     * more cell.
     */
    private boolean marketMore;
    private boolean marketLoading;
    private String marketError;
    private int marketPage;
    /**
     * Incremented for each request; a reply whose captured number differs from the current value
     * is ignored.
     */
    private int marketSeq;
    /**
     * scroll is a pixel offset added to every cell's y. drawGrid and drawMarket recompute
     * maxScroll each frame and clamp scroll into [0, maxScroll].
     */
    private float scroll, maxScroll;
    private String detail;            // block under the cursor, shown in the detail panel
    private String selected;          // click-to-place fallback
    private long lastClickAt;         // for double-click detection
    private String lastClickType;

    // drag state
    private String dragType;          // block being dragged
    /**
     * Stays -1 when the drag starts from the grid or when nothing is being dragged.
     */
    private int dragFrom = -1;        // hotbar slot being dragged
    /**
     * Set once the pointer has travelled more than 8*s from the press point, which separates a
     * click from a drag.
     */
    private boolean moved;
    private float downX, downY;
    private float gridX, gridY, gridW, gridH; // grid scissor rect
    private float slotsX, slotsY, slotSize, slotsW; // drawn slot row, for hit-testing

    public InventoryOverlay(ApiClient api, Hotbar hotbar, BlockTextures textures, GameSettings settings) {
        super(settings);
        this.api = api;
        this.hotbar = hotbar;
        this.textures = textures;
    }

    /**
     * Tab, query and sort survive from the previous opening. Only scroll and search focus are
     * reset, and the market's first page is refetched if that tab was left open.
     */
    public void open() {
        visible = true;
        scroll = 0;
        searchFocused = false;
        refreshOwned();
        if ("market".equals(tab)) loadMarket(true);
    }

    /**
     * The guard keeps onClose from firing again for an overlay that is already hidden. Clearing
     * the drag fields stops a reopened overlay from showing a stale drag ghost.
     */
    public void close() {
        if (!visible) return;
        visible = false;
        searchFocused = false;
        dragType = null;
        dragFrom = -1;
        onClose.run();
    }

    public void toggle() {
        if (visible) close(); else open();
    }

    public void refreshOwned() {
        // Asks the locker for items of kind block. A failed request, or a reply without "items",
        // leaves the previous owned list untouched.
        api.cb("locker", map("kind", "block")).whenComplete((r, e) -> Gdx.app.postRunnable(() -> {
            if (r == null || !r.has("items")) return;
            // On success the list is replaced as a whole, and each entry is also passed to
            // CustomBlocks.learn.
            owned.clear();
            for (JsonElement el : r.getAsJsonArray("items")) {
                if (!el.isJsonObject()) continue;
                JsonObject it = el.getAsJsonObject();
                owned.add(it);
                CustomBlocks.learn(it);
            }
        }));
    }

    private void loadMarket(boolean reset) {
        // A reset replaces a request in flight, and the older reply is then dropped; Load more
        // asks for no page while one is loading.
        int seq = ++marketSeq;
        // A reset empties the page counter, the list and the scroll before sending, so drawMarket
        // shows its loading message until the reply arrives.
        if (reset) {
            marketPage = 0;
            market.clear();
            scroll = 0;
        }
        marketLoading = true;
        marketError = null;
        Map<String, String> q = map("kind", "block");
        q.put("q", query);
        // The light sort has no server counterpart and is sent as "popular".
        q.put("sort", "name".equals(sort) ? "new" : "popular");
        q.put("page", Integer.toString(marketPage));
        api.cb("market_browse", q).whenComplete((r, e) -> Gdx.app.postRunnable(() -> {
            // Example: two quick refetches take numbers 3 and 4. The reply to 3 arrives while
            // marketSeq is 4 and is dropped, so marketLoading stays true until reply 4 lands.
            if (seq != marketSeq) return;
            marketLoading = false;
            if (r == null) {
                // drawMarket shows this text only while the list is empty. With earlier pages
                // already shown, a failure just brings back the Load more cell.
                marketError = ApiClient.errorText(e);
                // A failed next page is asked for again by the next Load more.
                if (!reset) marketPage--;
                return;
            }
            if (r.has("items")) {
                for (JsonElement el : r.getAsJsonArray("items")) {
                    if (el.isJsonObject()) market.add(el.getAsJsonObject());
                }
            }
            // Overwritten by every successful page, so the Load more cell reflects the latest
            // reply.
            marketMore = bool(r, "more");
        }));
    }

    /**
     * On success the listing object is marked owned in place, so its card switches to "Use in
     * hotbar" on the next frame. On failure the error is shown as a toast and nothing changes.
     */
    private void buy(JsonObject it) {
        JsonObject b = new JsonObject();
        b.addProperty("id", it.get("id").getAsInt());
        toast("Buying " + str(it, "name", "block") + "...");
        api.cbPost("market_buy", b).whenComplete((r, e) -> Gdx.app.postRunnable(() -> {
            if (e != null) {
                toast(ApiClient.errorText(e));
                return;
            }
            it.addProperty("owned", true);
            // If the purchase reply carries a balance it is used directly. Otherwise a separate
            // balance request runs onBalanceChanged a second time once that value arrives.
            if (r != null && r.has("balance")) balance = num(r, "balance");
            else api.cb("balance").whenComplete((b2, e2) -> Gdx.app.postRunnable(() -> {
                if (b2 != null && b2.has("balance")) {
                    balance = num(b2, "balance");
                    onBalanceChanged.run();
                }
            }));
            // Runs at once in both cases, even while the separate balance fetch is still pending.
            onBalanceChanged.run();
            toast("Bought! It is in your Purchased tab.");
            // Refetches the locker so the new block shows up in the Purchased tab.
            refreshOwned();
        }));
    }

    private void putInHotbar(String type) {
        int slot = hotbar.add(type);
        // hotbar.add returns a zero-based slot, which is shown one-based in the message.
        notify.accept("Added " + BlockCatalog.name(type) + " to hotbar slot " + (slot + 1));
    }

    /**
     * Gathers candidate ids: built-ins on every tab except owned, prefabs only on the all and
     * prefab tabs, and owned custom ids always. It then drops ids BlockCatalog.info does not know,
     * keeps only the "custom" category on the owned tab, and on other tabs except all keeps only
     * the tab's category.
     */
    private List<Info> items() {
        List<String> ids = new ArrayList<>();
        if (!"owned".equals(tab)) ids.addAll(BlockCatalog.BUILT_IN);
        if ("all".equals(tab) || "prefab".equals(tab)) ids.addAll(Prefabs.itemIds());
        for (JsonObject it : owned) ids.add("cb_" + it.get("id").getAsInt());
        List<Info> out = new ArrayList<>();
        // The query is trimmed and lower-cased. It must appear as a substring of the name, type,
        // description and category label joined together, so " Glass " matches any block whose
        // description mentions glass.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String id : ids) {
            Info i = BlockCatalog.info(id);
            if (i == null) continue;
            if ("owned".equals(tab) && !"custom".equals(i.cat)) continue;
            if (!"all".equals(tab) && !"owned".equals(tab) && !tab.equals(i.cat)) continue;
            if (!q.isEmpty()) {
                String hay = (i.name + " " + i.type + " " + i.desc + " "
                        + BlockCatalog.CATEGORIES.getOrDefault(i.cat, "")).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            out.add(i);
        }
        // Category order is the key order of CATEGORIES. A category missing from it gets index -1
        // and sorts ahead of every listed one.
        List<String> order = new ArrayList<>(BlockCatalog.CATEGORIES.keySet());
        if ("name".equals(sort)) {
            out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        } else if ("light".equals(sort)) {
            out.sort((a, b) -> {
                // Higher lightScore comes first, and ties are ordered by name ignoring case.
                int c = Float.compare(b.lightScore(), a.lightScore());
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
        } else {
            out.sort((a, b) -> {
                int c = Integer.compare(order.indexOf(a.cat), order.indexOf(b.cat));
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
        }
        return out;
    }

    private Texture icon(String type) {
        // Prefab ids use the icon of their Prefabs.iconType; any other id is resolved through
        // BlockType.byId.
        return textures.icon(Prefabs.isPrefab(type) ? Prefabs.iconType(type) : BlockType.byId(type));
    }

    // ---------------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------------

    public void render() {
        if (!visible) return;
        beginFrame();

        // The panel is centred with an 18*s margin and capped at 1040x720 scaled units. Example
        // with s=1 and w=800: pw = min(764, 1040) = 764 and px = 18.
        float m = 18 * s;
        float pw = Math.min(w - 2 * m, 1040 * s);
        float ph = Math.min(h - 2 * m, 720 * s);
        float px = (w - pw) / 2;
        float py = (h - ph) / 2;
        panel(px, py, pw, ph);

        float pad = 16 * s;
        float x = px + pad;
        float top = py + ph - pad;
        float inner = pw - 2 * pad;

        // Header.
        layout.setText(big, "Blocks");
        text(big, "Blocks", x, top - 4 * s, Color.WHITE);
        float bh = 34 * s;
        String closeL = touch ? "Close" : "Close (E)";
        float cw = buttonWidth(closeL);
        button(x + inner - cw, top - bh, cw, bh, closeL, null, this::close);
        // With a null action this button only displays the balance.
        String bal = balance >= 0 ? fmt(balance) + " CB" : "... CB";
        float bw = buttonWidth(bal);
        button(x + inner - cw - bw - 8 * s, top - bh, bw, bh, bal, new Color(0.25f, 0.2f, 0.05f, 0.9f), null);
        top -= bh + 12 * s;

        // Filter tabs wrap.
        float tx = x;
        float th = 30 * s;
        // Tabs flow left to right and wrap to a new row, moving top down, when the next label
        // would pass the inner right edge.
        for (String[] t : TABS) {
            float txw = buttonWidth(t[1]);
            if (tx + txw > x + inner) {
                tx = x;
                top -= th + 6 * s;
            }
            String key = t[0];
            // key is captured per row for the lambda. Picking a tab resets scroll and selection.
            // Picking market, even when it is already the current tab, refetches its first page.
            button(tx, top - th, txw, th, t[1], tab.equals(key) ? ACCENT : null, () -> {
                tab = key;
                scroll = 0;
                selected = null;
                if ("market".equals(key)) loadMarket(true);
            });
            tx += txw + 6 * s;
        }
        top -= th + 10 * s;

        // Search + sort.
        float fh = 36 * s;
        String sortL = "";
        for (String[] so : SORTS) if (so[0].equals(sort)) sortL = so[1];
        // The width is fixed to the widest label so the button keeps its size as the labels cycle.
        float sortW = Math.max(buttonWidth("Brightest first"), 120 * s);
        field(x, top - fh, inner - sortW - 8 * s, fh, query, "Search blocks...", searchFocused, () -> {
            // On touch a dialog sets the query, applied at once with a market refetch. On desktop
            // the field only takes focus, and keyDown and keyTyped then edit the query.
            if (touch) ask("Search blocks", query, v -> { query = v; scroll = 0; if ("market".equals(tab)) loadMarket(true); });
            else searchFocused = true;
        });
        button(x + inner - sortW, top - fh, sortW, fh, sortL, null, () -> {
            for (int i = 0; i < SORTS.length; i++) {
                // Steps through category, then name, then light, then back to category.
                if (SORTS[i][0].equals(sort)) { sort = SORTS[(i + 1) % SORTS.length][0]; break; }
            }
            if ("market".equals(tab)) loadMarket(true);
        });
        top -= fh + 10 * s;

        // Hotbar strip at the bottom of the panel.
        float hintH = 20 * s;
        // Slots are at most 58*s square and shrink so Hotbar.SLOTS slots plus 48*s of spacing fit
        // in the inner width.
        slotSize = Math.min(58 * s, (inner - 48 * s) / Hotbar.SLOTS);
        slotsW = Hotbar.SLOTS * slotSize + 48 * s;
        slotsX = x + (inner - slotsW) / 2;
        slotsY = py + pad;
        drawSlots();
        text(small, touch ? "Hotbar: tap a block, then tap a slot  -  long-press a slot to clear"
                : "Hotbar: drag to arrange  -  right-click a slot to clear  -  double-click a block to add it", x, slotsY + slotSize + hintH, DIM);

        // Grid + detail panel fill the remaining middle.
        float bodyTop = top;
        // The body runs from the bottom of the search row down to 12*s above the hint line over
        // the hotbar.
        float bodyBottom = slotsY + slotSize + hintH + 12 * s;
        // In wide layouts the detail column takes min(300*s, 34% of inner). Example with s=1:
        // inner 1008 gives min(300, 342.7) = 300, leaving gridW = 1008 - 312 = 696.
        boolean wide = inner > 640 * s;
        float detailW = wide ? Math.min(300 * s, inner * 0.34f) : 0;
        gridX = x;
        gridW = inner - (wide ? detailW + 12 * s : 0);
        gridY = bodyBottom;
        gridH = bodyTop - bodyBottom;
        if (!wide) {
            // Narrow layout: detail becomes a strip along the bottom of the grid area.
            gridH -= 86 * s;
            gridY += 86 * s;
        }

        if ("market".equals(tab)) drawMarket();
        else drawGrid();

        // A hovered block takes precedence over the clicked selection.
        String d = detail != null ? detail : selected;
        if (wide) drawDetail(x + inner - detailW, bodyBottom, detailW, bodyTop - bodyBottom, d);
        else drawDetailStrip(x, bodyBottom, inner, 78 * s, d);

        // Drag ghost follows the cursor.
        if (dragType != null && moved) {
            float gs = slotSize * 0.9f;
            drawTexture(icon(dragType), mouseX - gs / 2, mouseY - gs / 2, gs, gs);
        }
        drawToast();
    }

    /**
     * Slot frames go into one shape batch that is ended before the icons and numbers are drawn.
     * The border shows the drop target in PRIMARY, otherwise the active slot in white, otherwise
     * EDGE.
     */
    private void drawSlots() {
        float gap = 6 * s;
        fill();
        round(slotsX - 8 * s, slotsY - 6 * s, slotsW + 16 * s, slotSize + 12 * s, 12 * s, new Color(0, 0, 0, 0.35f));
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = slotsX + i * (slotSize + gap);
            boolean over = dragType != null && moved && hover(sx, slotsY, slotSize, slotSize);
            round(sx - 1.5f * s, slotsY - 1.5f * s, slotSize + 3 * s, slotSize + 3 * s, 8 * s,
                    over ? PRIMARY : i == hotbar.activeSlot() ? Color.WHITE : EDGE);
            round(sx, slotsY, slotSize, slotSize, 8 * s, new Color(0.06f, 0.06f, 0.16f, 1f));
        }
        shapes.end();
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = slotsX + i * (slotSize + gap);
            String id = hotbar.slotId(i);
            // The slot being dragged from is drawn empty while the pointer moves, so its icon
            // seems to lift out.
            if (id != null && !(dragFrom == i && moved)) {
                float pad2 = slotSize * 0.14f;
                drawTexture(icon(id), sx + pad2, slotsY + pad2, slotSize - 2 * pad2, slotSize - 2 * pad2);
            }
            text(small, Integer.toString(i + 1), sx + 4 * s, slotsY + slotSize - 4 * s, DIM);
            // The Integer tag is how the input handlers tell slots apart from grid blocks.
            hits.add(new Hit(sx, slotsY, slotSize, slotSize, null, i));
        }
    }

    private void drawGrid() {
        List<Info> list = items();
        float cell = 78 * s, cellH = 92 * s, gap = 8 * s;
        // As many columns as fit cells of at least 78*s, and the cell is then stretched to fill
        // the width. Example: gridW 696*s gives 704/86 = 8 columns and cell = (696 - 56)/8 = 80*s.
        int cols = Math.max(1, (int) ((gridW + gap) / (cell + gap)));
        cell = (gridW - (cols - 1) * gap) / cols;
        int rows = (list.size() + cols - 1) / cols;
        // Content height minus visible height. scroll is clamped again because filtering may have
        // shortened the list.
        maxScroll = Math.max(0, rows * (cellH + gap) - gridH);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        if (list.isEmpty()) {
            String msg = "owned".equals(tab)
                    ? "You have no custom blocks yet. Open the \"Buy blocks\" tab, or design your own in the Block Studio."
                    : "No blocks match.";
            wrapped(font, msg, gridX, gridY + gridH - 10 * s, gridW, DIM);
            return;
        }
        // Both passes, shapes first and then textures and text, run under the grid scissor.
        clip(true);
        fill();
        for (int i = 0; i < list.size(); i++) {
            float cx = gridX + (i % cols) * (cell + gap);
            // Row r sits r+1 cell heights below the grid top, and scroll shifts every row upward.
            // Cells entirely outside the grid are skipped in both passes.
            float cy = gridY + gridH - (i / cols + 1) * (cellH + gap) + gap + scroll;
            if (cy + cellH < gridY || cy > gridY + gridH) continue;
            Info inf = list.get(i);
            boolean sel = inf.type.equals(selected);
            // The hover highlight also requires the cursor to be inside the grid, so clipped-off
            // parts of a cell do not light up.
            round(cx, cy, cell, cellH, 10 * s, sel ? ACCENT : hover(cx, cy, cell, cellH) && inGrid() ? BTN_HOVER : BTN);
            // The gold dot in the top-right corner marks blocks that emit light.
            if (inf.lightDistance > 0) {
                shapes.setColor(GOLD);
                shapes.circle(cx + cell - 9 * s, cy + cellH - 9 * s, 4 * s, 10);
            }
        }
        shapes.end();
        for (int i = 0; i < list.size(); i++) {
            float cx = gridX + (i % cols) * (cell + gap);
            float cy = gridY + gridH - (i / cols + 1) * (cellH + gap) + gap + scroll;
            if (cy + cellH < gridY || cy > gridY + gridH) continue;
            Info inf = list.get(i);
            float is = Math.min(cell, cellH) * 0.56f;
            drawTexture(icon(inf.type), cx + (cell - is) / 2, cy + cellH - is - 8 * s, is, is);
            String n = ellipsize(small, inf.name, cell - 8 * s);
            layout.setText(small, n);
            text(small, n, cx + (cell - layout.width) / 2, cy + 8 * s + layout.height, Color.WHITE);
            // Only the visible part is clickable (the rest is clipped off the grid).
            float vy = Math.max(cy, gridY), vt = Math.min(cy + cellH, gridY + gridH);
            if (vt > vy) hits.add(new Hit(cx, vy, cell, vt - vy, null, inf.type));
        }
        clip(false);
        drawScrollbar();
    }

    private void drawMarket() {
        float cw = 168 * s, ch = 190 * s, gap = 10 * s;
        // Uses the same fit-then-stretch column rule as drawGrid, with 168x190 cards.
        int cols = Math.max(1, (int) ((gridW + gap) / (cw + gap)));
        cw = (gridW - (cols - 1) * gap) / cols;
        // Adds one extra cell for Load more when the server reported more pages.
        int n = market.size() + (marketMore ? 1 : 0);
        int rows = (n + cols - 1) / cols;
        maxScroll = Math.max(0, rows * (ch + gap) - gridH);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        if (market.isEmpty()) {
            // Message precedence: loading first, then the last error, then the empty marketplace
            // text.
            String msg = marketLoading ? "Loading marketplace..."
                    : marketError != null ? marketError : "No blocks for sale yet. Design one in the Block Studio!";
            wrapped(font, msg, gridX, gridY + gridH - 10 * s, gridW, DIM);
            return;
        }
        clip(true);
        for (int i = 0; i < n; i++) {
            float cx = gridX + (i % cols) * (cw + gap);
            float cy = gridY + gridH - (i / cols + 1) * (ch + gap) + gap + scroll;
            if (cy + ch < gridY || cy > gridY + gridH) continue;
            // The index just past the last listing is the Load more cell. Its action ignores taps
            // while a page is loading and otherwise advances marketPage before asking for it.
            if (i == market.size()) {
                button(cx, cy + ch / 2 - 20 * s, cw, 40 * s, marketLoading ? "Loading..." : "Load more", null,
                        () -> { if (marketLoading) return; marketPage++; loadMarket(false); });
                continue;
            }
            JsonObject it = market.get(i);
            // Each card opens and ends its own shape batch, because textures and text are drawn
            // between cards.
            fill();
            round(cx, cy, cw, ch, 12 * s, BTN);
            shapes.end();
            float ts = Math.min(cw - 20 * s, 92 * s);
            drawTexture(thumbs.get(it), cx + (cw - ts) / 2, cy + ch - ts - 10 * s, ts, ts);
            text(font, ellipsize(font, str(it, "name", "Block"), cw - 16 * s), cx + 8 * s, cy + 80 * s, Color.WHITE);
            // Official listings show a fixed label in place of the creator.
            String meta = (bool(it, "official") ? "CloudLife" : str(it, "creator", "creator")) + "  -  "
                    + fmt(num(it, "sales")) + " sold";
            text(small, ellipsize(small, meta, cw - 16 * s), cx + 8 * s, cy + 56 * s, DIM);
            float by = cy + 10 * s, bh2 = 32 * s;
            if (bool(it, "owned")) {
                String type = "cb_" + it.get("id").getAsInt();
                // Teaches CustomBlocks this listing before adding its "cb_<id>" type to the
                // hotbar.
                button(cx + 8 * s, by, cw - 16 * s, bh2, "Use in hotbar", GOOD, () -> {
                    CustomBlocks.learn(it);
                    putInHotbar(type);
                });
            } else {
                long price = num(it, "price");
                // A price of zero or less reads "Get free", and both cases go through buy.
                button(cx + 8 * s, by, cw - 16 * s, bh2, price > 0 ? fmt(price) + " CB" : "Get free", PRIMARY,
                        () -> buy(it));
            }
        }
        clip(false);
        drawScrollbar();
    }

    private void drawScrollbar() {
        if (maxScroll <= 0) return;
        // The thumb height is proportional to the visible share of the content, with a minimum of
        // 30*s. Example: gridH 400 and maxScroll 400 give barH 200, and scroll 200 puts it at
        // gridY + 100.
        float barH = Math.max(30 * s, gridH * gridH / (gridH + maxScroll));
        float by = gridY + (gridH - barH) * (1 - scroll / maxScroll);
        fill();
        round(gridX + gridW - 4 * s, by, 4 * s, barH, 2 * s, EDGE);
        shapes.end();
    }

    /**
     * cy walks down from the top. Each wrapped call returns the height it used, which is
     * subtracted so the next item lands below it.
     */
    private void drawDetail(float x, float y, float dw, float dh, String type) {
        fill();
        round(x, y, dw, dh, 12 * s, new Color(1, 1, 1, 0.05f));
        shapes.end();
        float pad = 12 * s;
        float cy = y + dh - pad;
        if (type == null) {
            wrapped(small, touch
                    ? "Tap a block to see what it does, then tap a hotbar slot to put it there."
                    : "Hover or click a block to see what it does. Drag blocks onto the hotbar below, or click a block and then a slot.",
                    x + pad, cy, dw - 2 * pad, DIM);
            return;
        }
        Info i = BlockCatalog.info(type);
        float ts = 64 * s;
        drawTexture(icon(type), x + pad, cy - ts, ts, ts);
        float tx = x + pad + ts + 10 * s;
        float tw = dw - 2 * pad - ts - 10 * s;
        float nh = wrapped(font, i.name, tx, cy - 4 * s, tw, Color.WHITE);
        // Falls back to the raw category key when CATEGORIES has no label for it. The chip has no
        // action and is only a label.
        String cat = BlockCatalog.CATEGORIES.getOrDefault(i.cat, i.cat);
        button(tx, cy - nh - 34 * s, Math.min(tw, buttonWidth(cat)), 24 * s, cat, ACCENT, null);
        cy -= 12 * s + ts;

        cy -= wrapped(small, i.desc, x + pad, cy, dw - 2 * pad, Color.WHITE) + 12 * s;
        // Brightness is lightIntensity*200 percent, so an intensity of 0.5 reads as "100%".
        String light = i.lightDistance > 0
                ? "Light radius " + Math.round(i.lightDistance) + " blocks, brightness "
                        + Math.round(i.lightIntensity * 200) + "%"
                        + (i.flicker ? ", flickers" : "") + (i.poweredLight ? ", only when powered" : "")
                : "Gives no light";
        List<String> facts = new ArrayList<>();
        facts.add(light);
        facts.add(i.how);
        String inter = BlockCatalog.interactText(i.interact);
        if (inter != null) facts.add(inter);
        facts.add(BlockCatalog.collisionText(i.collision));
        if (i.redstone) facts.add("Part of the redstone system");
        for (String f : facts) {
            cy -= wrapped(small, "-  " + f, x + pad, cy, dw - 2 * pad, DIM) + 8 * s;
        }
        cy -= 4 * s;
        text(small, "ID: " + type, x + pad, cy, DIM);
        cy -= 22 * s;
        button(x + pad, cy - 34 * s, Math.min(dw - 2 * pad, 170 * s), 34 * s, "Add to hotbar", PRIMARY,
                () -> putInHotbar(type));
    }

    private void drawDetailStrip(float x, float y, float dw, float dh, String type) {
        fill();
        round(x, y, dw, dh, 12 * s, new Color(1, 1, 1, 0.05f));
        shapes.end();
        float pad = 10 * s;
        if (type == null) {
            wrapped(small, "Tap a block to see what it does, then tap a hotbar slot to put it there.",
                    x + pad, y + dh - pad, dw - 2 * pad, DIM);
            return;
        }
        Info i = BlockCatalog.info(type);
        // The icon is square and fills the strip height minus padding.
        float ts = dh - 2 * pad;
        drawTexture(icon(type), x + pad, y + pad, ts, ts);
        float bw = 130 * s;
        float tx = x + pad + ts + 10 * s;
        // The text width leaves room for the icon, the right-aligned button and three paddings.
        float tw = dw - 3 * pad - ts - bw - 10 * s;
        text(font, ellipsize(font, i.name, tw), tx, y + dh - pad - 2 * s, Color.WHITE);
        wrapped(small, i.desc, tx, y + dh - pad - 26 * s, tw, DIM);
        button(x + dw - pad - bw, y + (dh - 34 * s) / 2, bw, 34 * s, "Add to hotbar", PRIMARY,
                () -> putInHotbar(type));
    }

    private void clip(boolean on) {
        if (on) {
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            // The scissor uses the grid rectangle, with width and height rounded up so fractional
            // sizes are not cut short. The early returns in drawGrid and drawMarket happen before
            // clip(true), so each enable is matched by clip(false).
            Gdx.gl.glScissor((int) gridX, (int) gridY, (int) Math.ceil(gridW), (int) Math.ceil(gridH));
        } else {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }

    private boolean inGrid() {
        return mouseX >= gridX && mouseX <= gridX + gridW && mouseY >= gridY && mouseY <= gridY + gridH;
    }

    private int slotAt(float x, float y) {
        float gap = 6 * s;
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = slotsX + i * (slotSize + gap);
            // Each slot is widened by half a gap on each side and by 6*s vertically, so a drop
            // between two slots still lands in one. The first match wins.
            if (x >= sx - gap / 2 && x <= sx + slotSize + gap / 2
                    && y >= slotsY - 6 * s && y <= slotsY + slotSize + 6 * s) return i;
        }
        return -1;
    }

    /** True if (x,y) is anywhere over the drawn hotbar strip (more forgiving than slotAt). */
    private boolean inSlotZone(float x, float y) {
        // It pads the strip by 16*s horizontally and 14*s vertically. touchUp clears a dragged
        // slot only when the drop falls outside this zone.
        return x >= slotsX - 16 * s && x <= slotsX + slotsW + 16 * s
                && y >= slotsY - 14 * s && y <= slotsY + slotSize + 14 * s;
    }

    // ---------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------

    @Override
    public boolean keyDown(int k) {
        // While visible every key returns true, so none reach the game.
        if (!visible) return false;
        // While search has focus: Backspace deletes the last character, Enter or Escape drops
        // focus and refetches the market, and every other key is swallowed here, with printable
        // characters arriving through keyTyped.
        if (searchFocused) {
            if (k == Input.Keys.BACKSPACE) {
                if (!query.isEmpty()) { query = query.substring(0, query.length() - 1); scroll = 0; }
            } else if (k == Input.Keys.ENTER || k == Input.Keys.ESCAPE) {
                searchFocused = false;
                if ("market".equals(tab)) loadMarket(true);
            }
            return true;
        }
        // This is reached only when search is not focused, so Escape first leaves the search box
        // and closes the overlay on a second press.
        if (k == Input.Keys.E || k == Input.Keys.ESCAPE || k == Input.Keys.BACK) {
            close();
            return true;
        }
        if (k >= Input.Keys.NUM_1 && k <= Input.Keys.NUM_9) {
            // NUM_1..NUM_9 map to slots 0..8, so NUM_3 is slot 2. A hovered or selected block is
            // assigned to that slot; with neither, the slot becomes the active one.
            int slot = k - Input.Keys.NUM_1;
            String type = detail != null ? detail : selected;
            if (type != null) hotbar.set(slot, type);
            else hotbar.selectSlot(slot);
            return true;
        }
        // Slash, or F with left Ctrl held, focuses the search box.
        if (k == Input.Keys.SLASH || (k == Input.Keys.F && Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT))) {
            searchFocused = true;
        }
        return true;
    }

    @Override
    public boolean keyTyped(char c) {
        if (!visible) return false;
        // Accepts printable characters only (code 32 or above, excluding 127), up to 40
        // characters. Typing resets scroll but does not refetch the market, which waits for Enter
        // or Escape.
        if (searchFocused && c >= 32 && c != 127 && query.length() < 40) {
            query += c;
            scroll = 0;
        }
        return true;
    }

    @Override
    public boolean keyUp(int k) { return visible; }

    @Override
    public boolean mouseMoved(int sx, int sy) {
        if (!visible) return false;
        mouseX = sx;
        mouseY = uiY(sy);
        // Hover shows the detail panel.
        Hit hit = hitAt(mouseX, mouseY);
        // Only String-tagged hits (grid blocks) set detail. Slots, buttons and empty space clear
        // it.
        detail = hit != null && hit.tag instanceof String ? (String) hit.tag : null;
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (!visible) return false;
        // Each wheel unit moves 60*s pixels, clamped to [0, maxScroll].
        scroll = Math.max(0, Math.min(maxScroll, scroll + amountY * 60 * s));
        return true;
    }

    /**
     * -1 while nothing is pressed. Events from any other pointer are ignored until this one is
     * released.
     */
    private int downPointer = -1;
    private Hit downHit;
    private boolean scrolling; // finger/drag turned into grid scrolling
    private float lastY;

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (downPointer != -1 && pointer != downPointer) return true; // one finger at a time
        mouseX = sx;
        mouseY = uiY(sy);
        Hit hit = hitAt(mouseX, mouseY);
        // Right clicks are handled before any press state is recorded, so they start neither a
        // drag nor a click.
        if (button == Input.Buttons.RIGHT) {
            // Right-click empties a hotbar slot outright (desktop).
            if (hit != null && hit.tag instanceof Integer) hotbar.set((Integer) hit.tag, null);
            return true;
        }
        downPointer = pointer;
        downX = mouseX;
        downY = lastY = mouseY;
        downAt = System.currentTimeMillis();
        moved = false;
        scrolling = false;
        downHit = hit;
        dragType = null;
        dragFrom = -1;
        // A press on anything without an action, such as a block, a slot or empty space, drops
        // search focus; pressing a button keeps it.
        if (searchFocused && (hit == null || hit.action == null)) searchFocused = false;
        // On desktop a grid block can be dragged straight onto a slot; on touch
        // a tap selects it instead.
        if (hit != null && hit.tag instanceof String && !touch) dragType = (String) hit.tag;
        // A filled slot prepares a slot drag on both desktop and touch. An empty slot starts
        // nothing.
        if (hit != null && hit.tag instanceof Integer) {
            int i = (Integer) hit.tag;
            if (hotbar.slotId(i) != null) {
                dragFrom = i;
                dragType = hotbar.slotId(i);
            }
        }
        return true;
    }

    /**
     * Press time, used by touchUp to detect a long press.
     */
    private long downAt;

    @Override
    public boolean touchDragged(int sx, int sy, int pointer) {
        if (!visible) return false;
        if (pointer != downPointer) return true;
        mouseX = sx;
        mouseY = uiY(sy);
        // The distance is measured as |dx| + |dy|. Example with s=1: 5 right and 4 up gives 9 > 8,
        // which counts as moved.
        if (Math.abs(mouseX - downX) + Math.abs(mouseY - downY) > 8 * s) moved = true;
        // On desktop, pressing a grid block makes this false, so the drag carries the block
        // instead of scrolling. On touch, any press inside the grid can scroll.
        boolean onGrid = touch || dragType == null ? downX >= gridX && downX <= gridX + gridW
                && downY >= gridY && downY <= gridY + gridH : false;
        // Vertical drag over the grid scrolls it, instead of grabbing a block.
        if (moved && onGrid && dragFrom < 0) {
            scrolling = true;
            dragType = null;
            // Scroll moves by the pointer's vertical change since the last event, so the content
            // follows the finger. lastY is updated on every event, so scrolling starts without a
            // jump.
            scroll = Math.max(0, Math.min(maxScroll, scroll + (mouseY - lastY)));
        }
        lastY = mouseY;
        return true;
    }

    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (pointer != downPointer) return true;
        downPointer = -1;
        mouseX = sx;
        mouseY = uiY(sy);
        long held = System.currentTimeMillis() - downAt;
        // The finally block resets drag state on every exit, including the early returns.
        try {
            // A scroll gesture ends without counting as a click.
            if (scrolling) return true;
            if (moved && dragType != null) {
                // Drop rules: slot onto slot swaps, slot dropped outside the strip zone clears the
                // origin, slot dropped between slotAt and the zone changes nothing, grid block
                // onto a slot assigns it, and grid block dropped elsewhere does nothing.
                int to = slotAt(mouseX, mouseY);
                if (dragFrom >= 0) {
                    if (to >= 0) hotbar.swap(dragFrom, to);
                    else if (!inSlotZone(mouseX, mouseY)) hotbar.set(dragFrom, null); // dragged off = remove
                } else if (to >= 0) {
                    hotbar.set(to, dragType);
                }
                return true;
            }
            Hit hit = hitAt(mouseX, mouseY);
            // A release counts only on the same target that was pressed, so sliding off a button
            // cancels it.
            if (hit == null || !same(hit, downHit)) return true;
            if (hit.tag instanceof Integer) {
                int i = (Integer) hit.tag;
                // Long-press clears a slot (touch drag-off equivalent).
                if (touch && held > 650 && !moved) {
                    hotbar.set(i, null);
                } else if (selected != null) {
                    // A block picked earlier by tapping the grid goes into this slot, and the
                    // selection is then cleared.
                    hotbar.set(i, selected);
                    selected = null;
                } else {
                    hotbar.selectSlot(i);
                }
            } else if (hit.tag instanceof String) {
                String t = (String) hit.tag;
                // Desktop: double-click / shift-click sends straight to the hotbar;
                // single click toggles the selection.
                long now = System.currentTimeMillis();
                // A double click is the same block clicked again within 350 ms. The last-click
                // fields are updated on touch as well, but only desktop uses them.
                boolean dbl = t.equals(lastClickType) && now - lastClickAt < 350;
                lastClickAt = now;
                lastClickType = t;
                if (!touch && (dbl || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                        || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT))) {
                    putInHotbar(t);
                } else {
                    // Clicking the selected block again deselects it.
                    selected = t.equals(selected) ? null : t;
                }
            } else if (hit.action != null) {
                // Buttons and the search field run their actions on release.
                hit.action.run();
            }
        } finally {
            dragType = null;
            dragFrom = -1;
            moved = false;
            scrolling = false;
        }
        return true;
    }

    private static boolean same(Hit a, Hit b) {
        if (a == null || b == null) return false;
        // Tagged hits match by equal tag (slot index or block type), so a Hit rebuilt in a later
        // frame still matches. Untagged hits match when x, y and width agree within 1 pixel.
        if (a.tag != null || b.tag != null) return a.tag != null && a.tag.equals(b.tag);
        return Math.abs(a.x - b.x) < 1 && Math.abs(a.y - b.y) < 1 && Math.abs(a.w - b.w) < 1;
    }

    private static Map<String, String> map(String k, String v) {
        // Returns a mutable map, so loadMarket can add further query parameters.
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Disposes the ItemThumbs this overlay created, along with the base overlay.
        thumbs.dispose();
    }
}
