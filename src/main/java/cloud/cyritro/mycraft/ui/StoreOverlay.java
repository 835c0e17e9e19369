/*
 * Shows a store of player-made skins and blocks, with a locker tab for owned items, and lets the
 * player buy, equip a skin or put a block on the hotbar. Each ApiClient request completes
 * asynchronously, and its callback is moved onto the render thread with Gdx.app.postRunnable, so
 * every field change happens on that one thread. render lays out the header, tabs and search row
 * from the top down, then drawCards fills the remaining area with cards and buttons. touchUp runs
 * a button's action only for a press and release on the same control without a drag. load tags
 * each request with a sequence number so that only the newest reply fills the list.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.render.ItemThumbs;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.CustomBlocks;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The store. A browse grid with a search box and a sort button, cards with thumbnails, buy with
 * CloudBits, and (for skins you own) equip. Buying marks the item as owned and refreshes the balance.
 */
public final class StoreOverlay extends OverlayKit {
  /** Tab keys and labels; the locker tab uses its own endpoint. */
  private static final String[][] TABS = {
    {"skin", "Skins"}, {"block", "Blocks"}, {"locker", "My items"}
  };
  /**
   * The order here is also the order the sort button cycles through, and the first key matches the
   * initial value of sort.
   */
  private static final String[][] SORTS = {
    {"popular", "Popular"}, {"new", "Newest"}, {"price_asc", "Price: low"}, {"price_desc", "Price: high"}
  };
  /**
   * On Android the search text comes from an ask dialog; elsewhere the field takes keyboard focus
   * and keyTyped fills it.
   */
  private final boolean touch = Gdx.app.getType() == Application.ApplicationType.Android;
  private final ApiClient api;
  private final Hotbar hotbar;
  private final ItemThumbs thumbs = new ItemThumbs();
  /** CloudBits balance; shown in the header, updated after purchases. */
  public long balance = -1;
  /** Current equipped skin id (null = default look), for the Wear/Wearing labels. */
  public Integer equippedSkin;
  public Runnable onClose = () -> {};
  public Runnable onBalanceChanged = () -> {};
  /** Fired when the equipped skin changes. */
  public Runnable onSkinChanged = () -> {};
  /** Receives "Added X to hotbar slot N"-style messages. */
  public Consumer<String> notify = m -> {};

  private String tab = "skin";
  private String query = "";
  private String sort = "popular";
  /**
   * Zero-based page index, sent as a string with market_browse and never sent for the locker tab.
   */
  private int page;
  private boolean loading;
  /**
   * Incremented by every load call; each reply compares the value it captured against this one.
   */
  private int loadSeq;
  /**
   * Taken from the last reply; while true an extra Load more card follows the items.
   */
  private boolean more;
  private String error;
  private final List<JsonObject> items = new ArrayList<>();
  /**
   * -1 means no pointer is down, and only the first pointer pressed is tracked until it is
   * released.
   */
  private int downPointer = -1;
  private Hit downHit;
  private float downX, downY, lastY;
  private boolean moved;
  /**
   * Pixel offset added to every card's y, kept within 0 to maxScroll; maxScroll is recomputed on
   * each drawCards call.
   */
  private float scroll, maxScroll;
  /**
   * Set by render on every frame and read by drawCards, by the scissor rectangle and by the drag
   * test in touchDragged.
   */
  private float gridX, gridY, gridW, gridH;
  private boolean searchFocused;

  public StoreOverlay(ApiClient api, Hotbar hotbar, GameSettings settings) {
    super(settings);
    this.api = api;
    this.hotbar = hotbar;
  }

  public void open() {
    visible = true;
    load(true);
    // Refresh the equipped skin so the Wear buttons reflect reality.
    Map<String, String> params = new HashMap<>();
    params.put("kind", "skin");
    // A failed locker call leaves equippedSkin as it was, and this reply touches no other field.
    api.cb("locker", params).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
      if (d != null && d.has("equipped_skin")) equippedSkin = d.get("equipped_skin").isJsonNull()
          ? null : d.get("equipped_skin").getAsInt();
    }));
  }

  /**
   * The tab is set before open so that the first request already uses it.
   */
  public void open(String tabKind) { tab = tabKind; open(); }

  public void close() {
    if (!visible) return;
    visible = false;
    searchFocused = false;
    onClose.run();
  }

  public void toggle() {
    if (visible) close(); else open();
  }

  private void load(boolean reset) {
    // A reset replaces a request in flight, and the older reply is then dropped; Load more asks
    // for no page while one is loading.
    int seq = ++loadSeq;
    // Without a reset, the items already shown stay and the next page is appended to them.
    if (reset) { page = 0; items.clear(); scroll = 0; }
    loading = true;
    error = null;
    Map<String, String> params = new HashMap<>();
    String action;
    // The locker request carries no query, sort or page, so the search text is applied to its
    // reply on the client below.
    if ("locker".equals(tab)) {
      action = "locker";
    } else {
      action = "market_browse";
      params.put("kind", tab);
      params.put("q", query);
      params.put("sort", sort);
      params.put("page", Integer.toString(page));
    }
    api.cb(action, params).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
      // For example, switching tabs while page 0 of skins is loading raises loadSeq from 1 to 2,
      // and the skin reply carrying seq 1 is ignored.
      if (seq != loadSeq) return;
      loading = false;
      // A failed next page is asked for again by the next Load more.
      if (d == null) { error = ApiClient.errorText(e); if (!reset) page--; return; }
      if (d.has("items")) for (JsonElement el : d.getAsJsonArray("items")) {
        if (!el.isJsonObject()) continue;
        JsonObject it = el.getAsJsonObject();
        // Client-side filtering of the locker tab.
        String kind = str(it, "kind", "");
        // The locker keeps only the skin and block kinds and drops every other kind.
        if ("locker".equals(tab) && !"skin".equals(kind) && !"block".equals(kind)) continue;
        if ("locker".equals(tab) && !query.isEmpty()
            && !str(it, "name", "").toLowerCase().contains(query.toLowerCase())) continue;
        items.add(it);
      }
      if (d.has("equipped_skin")) equippedSkin = d.get("equipped_skin").isJsonNull()
          ? null : d.get("equipped_skin").getAsInt();
      more = bool(d, "more");
    }));
  }

  /**
   * The item must have an integer id. On success it is marked owned locally, so its card shows
   * Wear or Use in hotbar on the next frame without a reload.
   */
  private void buy(JsonObject item) {
    JsonObject body = new JsonObject();
    body.addProperty("id", item.get("id").getAsInt());
    toast("Buying " + str(item, "name", "item") + "...");
    api.cbPost("market_buy", body).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
      if (e != null) { toast(ApiClient.errorText(e)); return; }
      item.addProperty("owned", true);
      // The new balance comes from a separate request; if that call fails, the old balance stays
      // on screen.
      api.cb("balance").whenComplete((b, be) -> Gdx.app.postRunnable(() -> {
        if (b != null && b.has("balance")) { balance = num(b, "balance"); onBalanceChanged.run(); }
      }));
      String what = "skin".equals(str(item, "kind", "")) ? "Tap Wear to put it on."
          : "It is in your block menu (Purchased).";
      toast("Bought! " + what);
    }));
  }

  /**
   * Id 0 means the default look and is stored as a null equippedSkin.
   */
  private void equip(int skinId) {
    JsonObject body = new JsonObject();
    body.addProperty("item_id", skinId);
    api.cbPost("equip_skin", body).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
      if (e != null) { toast(ApiClient.errorText(e)); return; }
      equippedSkin = skinId == 0 ? null : skinId;
      toast(skinId == 0 ? "Back to the default look" : "Skin equipped. Other players see it right away.");
      onSkinChanged.run();
    }));
  }

  public void render() {
    if (!visible) return;
    beginFrame();
    float margin = 18 * s;
    // The panel is capped at 1040 by 720 scaled units and centered. With w 800 and s 1, pw is
    // min(764, 1040), which gives 764, and px is 18.
    float pw = Math.min(w - margin * 2f, 1040 * s);
    float ph = Math.min(h - margin * 2f, 720 * s);
    float px = (w - pw) / 2f;
    float py = (h - ph) / 2f;
    panel(px, py, pw, ph);

    float pad = 16 * s;
    float x = px + pad;
    float top = py + ph - pad;
    float inner = pw - 2 * pad;

    // Header row: title, balance, close.
    text(big, "CloudLife Store", x, top - 4 * s, Color.WHITE);
    float bh = 34 * s;
    float cw = buttonWidth("Close");
    button(x + inner - cw, top - bh, cw, bh, "Close", null, this::close);
    String bal = balance >= 0 ? fmt(balance) + " CB" : "... CB";
    float bw = buttonWidth(bal);
    // A null action makes this a label for the balance; a negative balance shows as "... CB".
    button(x + inner - cw - bw - 8 * s, top - bh, bw, bh, bal, new Color(0.25f, 0.2f, 0.05f, 0.9f), null);
    top -= bh + 6 * s;
    text(small, "Skins and blocks made by players. Buy with CloudBits; design your own in the Skin and Block Studios.", x, top, DIM);
    top -= 22 * s;

    // Tabs.
    float tx = x, th = 32 * s;
    for (String[] t : TABS) {
      float tw2 = buttonWidth(t[1]) + 10 * s;
      String key = t[0];
      // key is a per-iteration copy, so each tab's action sets its own key and then reloads from
      // page 0.
      button(tx, top - th, tw2, th, t[1], tab.equals(key) ? ACCENT : null, () -> {
        tab = key;
        load(true);
      });
      tx += tw2 + 6 * s;
    }
    if ("locker".equals(tab)) {
      float dw = buttonWidth("Default look");
      button(x + inner - dw, top - th, dw, th, "Default look", null, () -> equip(0));
    }
    top -= th + 10 * s;

    // Search + sort row.
    float fh = 36 * s;
    String sortL = "";
    // If sort matched no entry, the label would stay empty.
    for (String[] s2 : SORTS) if (s2[0].equals(sort)) sortL = s2[1];
    // The button is sized for the widest label, "Price: high", but is never narrower than 110
    // scaled units.
    float sw = Math.max(buttonWidth("Price: high"), 110 * s);
    boolean locker = "locker".equals(tab);
    // The locker tab has no sort button, so the search field takes the whole width.
    float fw = inner - (locker ? 0 : sw + 8 * s);
    field(x, top - fh, fw, fh, query, "Search the market...", searchFocused, () -> {
      // On touch the dialog result reloads at once; with a keyboard, keyDown reloads when Enter or
      // Escape ends the editing.
      if (touch) ask("Search", query, t -> { query = t; load(true); });
      else searchFocused = true;
    });
    if (!locker) {
      button(x + inner - sw, top - fh, sw, fh, sortL, null, () -> {
        for (int i = 0; i < SORTS.length; i++) if (SORTS[i][0].equals(sort)) {
          // With four entries, the sort cycles popular, new, price_asc, price_desc and then back
          // to popular.
          sort = SORTS[(i + 1) % SORTS.length][0];
          break;
        }
        load(true);
      });
    }
    top -= fh + 12 * s;

    // The grid area (scrollable).
    gridX = x;
    gridW = inner;
    gridY = py + pad;
    gridH = top - gridY;
    drawCards();

    drawToast();
  }

  private void drawCards() {
    float cardW = 176 * s;
    float cardH = 214 * s;
    float gap = 10 * s;
    // With gridW 1008 and s 1: (1008 + 10) / 186 gives 5 columns, and cw is (1008 - 40) / 5, which
    // is 193.6. At least one column is always kept.
    int cols = Math.max(1, (int) ((gridW + gap) / (cardW + gap)));
    float cw = (gridW - gap * (cols - 1)) / cols;
    int n = items.size() + (more ? 1 : 0);
    // Rounds up, so 11 slots across 5 columns need 3 rows.
    int rows = (n + cols - 1) / cols;
    float content = rows * (cardH + gap);
    // For example, 3 rows of 224 give 672 of content; in a grid 500 high, maxScroll is 172.
    maxScroll = Math.max(0, content - gridH);
    scroll = Math.max(0, Math.min(scroll, maxScroll));

    // Loading takes priority over an error, which takes priority over the empty text, and no Load
    // more card is drawn here.
    if (items.isEmpty()) {
      String msg = loading ? "Loading..."
          : error != null ? error
              : ("locker".equals(tab) ? "You don't own any skins or blocks yet." : "Nothing here yet.");
      wrapped(font, msg, gridX, gridY + gridH - 10 * s, gridW, DIM);
      return;
    }

    // Clips the cards to the grid rectangle; x and y are truncated, and width and height are
    // rounded up.
    Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
    Gdx.gl.glScissor((int) gridX, (int) gridY, (int) Math.ceil(gridW), (int) Math.ceil(gridH));
    for (int i = 0; i < n; i++) {
      int col = i % cols;
      int row = i / cols;
      float cx = gridX + col * (cw + gap);
      // Row 0 with scroll 0 has its top edge at the top of the grid; a larger scroll moves every
      // card up.
      float cy = gridY + gridH - (row + 1) * (cardH + gap) + gap + scroll;
      // Cards entirely above or below the grid are skipped.
      if (cy + cardH < gridY || cy > gridY + gridH) continue;
      // The slot one past the last item is the Load more card.
      if (i == items.size()) {
        button(cx, cy + cardH / 2f - 20 * s, cw, 40 * s, loading ? "Loading..." : "Load more", null,
            () -> {
              // A page still loading is not asked for again, so no page is skipped.
              if (loading) return;
              page++;
              load(false);
            });
        continue;
      }
      JsonObject it = items.get(i);
      String kind = str(it, "kind", "");
      int id = it.get("id").getAsInt();
      boolean isEquipped = "skin".equals(kind) && equippedSkin != null && equippedSkin == id;

      // Card background (highlight a worn skin).
      fill();
      if (isEquipped) round(cx - 2 * s, cy - 2 * s, cw + 4 * s, cardH + 4 * s, 13 * s, GOOD);
      round(cx, cy, cw, cardH, 12 * s, new Color(0.09f, 0.09f, 0.22f, 1f));
      // Ends the filled shapes before the texture and text draws that follow.
      shapes.end();

      // Thumbnail (skins are drawn half as wide as blocks).
      float thumbSize = Math.min(cw - 20 * s, 100 * s);
      float texW = "skin".equals(kind) ? thumbSize / 2f : thumbSize;
      drawTexture(thumbs.get(it), cx + (cw - texW) / 2f, cy + cardH - thumbSize - 10 * s, texW, thumbSize);

      // Name + meta + price/action.
      String name = ellipsize(font, str(it, "name", "Item"), cw - 16 * s);
      text(font, name, cx + 8 * s, cy + 86 * s, Color.WHITE);
      String meta = ("skin".equals(kind) ? "Skin" : "Block") + "  -  "
          + (bool(it, "official") ? "CloudLife" : str(it, "creator", "creator")) + "  -  "
          + fmt(num(it, "sales")) + " sold";
      text(small, ellipsize(small, meta, cw - 16 * s), cx + 8 * s, cy + 62 * s, DIM);

      float by = cy + 10 * s;
      float bh = 34 * s;
      float bw = cw - 16 * s;
      // The locker tab never shows Buy; owned items get Wear for skins and Use in hotbar for
      // blocks.
      if (!bool(it, "owned") && !"locker".equals(tab)) {
        long price = num(it, "price");
        String label = price > 0 ? ("Buy  " + fmt(price) + " CB") : "Get free";
        button(cx + 8 * s, by, bw, bh, label, PRIMARY, () -> buy(it));
      } else if ("skin".equals(kind)) {
        // A skin already worn gets a null action, so tapping Wearing does nothing.
        button(cx + 8 * s, by, bw, bh, isEquipped ? "Wearing" : "Wear", isEquipped ? GOOD : PRIMARY,
            isEquipped ? null : () -> equip(id));
      } else {
        button(cx + 8 * s, by, bw, bh, "Use in hotbar", GOOD, () -> {
          CustomBlocks.learn(it);
          // hslot is zero-based, so the player sees it plus one.
          int hslot = hotbar.add("cb_" + id);
          notify.accept("Added " + str(it, "name", "block") + " to hotbar slot " + (hslot + 1));
          toast("In hotbar slot " + (hslot + 1));
        });
      }
    }
    // The early return for an empty list never enabled the scissor test, so it is disabled only
    // here.
    Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
  }

  // --- input ------------------------------------------------------------------

  @Override
  public boolean keyDown(int keycode) {
    if (!visible) return false;
    // While searching, every key is consumed; Backspace on an empty query does nothing.
    if (searchFocused) {
      if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) {
        searchFocused = false;
        load(true);
      } else if (keycode == Input.Keys.BACKSPACE && !query.isEmpty()) {
        query = query.substring(0, query.length() - 1);
      }
      return true;
    }
    // Outside the search box, Escape, Back or B close the store, and any key is consumed while the
    // store is visible.
    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK || keycode == Input.Keys.B) close();
    return true;
  }

  @Override
  public boolean keyTyped(char c) {
    if (!visible) return false;
    // Only characters from space upward, minus DEL (127), are accepted, up to 40 in total.
    if (searchFocused && c >= 32 && c != 127 && query.length() < 40) query += c;
    return true;
  }

  @Override public boolean keyUp(int k) { return visible; }

  @Override
  public boolean mouseMoved(int sx, int sy) {
    if (!visible) return false;
    mouseX = sx;
    mouseY = uiY(sy);
    return true;
  }

  @Override
  public boolean scrolled(float ax, float ay) {
    if (!visible) return false;
    // Each wheel unit moves 60 scaled units and is clamped to the same range as drawCards.
    scroll = Math.max(0, Math.min(maxScroll, scroll + ay * 60 * s));
    return true;
  }

  @Override
  public boolean touchDown(int sx, int sy, int pointer, int button) {
    if (!visible) return false;
    // A second finger is ignored until the first finger is released.
    if (downPointer != -1) return true;
    downPointer = pointer;
    mouseX = sx;
    mouseY = uiY(sy);
    downX = mouseX;
    downY = lastY = mouseY;
    moved = false;
    downHit = hitAt(mouseX, mouseY);
    // Pressing anywhere without an action ends search editing without reloading.
    if (searchFocused && (downHit == null || downHit.action == null)) searchFocused = false;
    return true;
  }

  @Override
  public boolean touchDragged(int sx, int sy, int pointer) {
    if (!visible) return false;
    if (pointer != downPointer) return true;
    mouseX = sx;
    mouseY = uiY(sy);
    // Once the total horizontal and vertical distance passes 8 scaled units, the gesture counts as
    // a drag and will not click.
    if (Math.abs(mouseY - downY) + Math.abs(mouseX - downX) > 8 * s) moved = true;
    // Only a drag that started inside the grid scrolls, by the vertical distance moved since the
    // last event.
    if (moved && downX >= gridX && downX <= gridX + gridW && downY >= gridY && downY <= gridY + gridH) {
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
    if (moved) return true;
    Hit hit = hitAt(mouseX, mouseY);
    // The action runs only when the hit under the release lies within one unit of the hit under
    // the press, which makes it the same control.
    if (hit != null && downHit != null && hit.action != null
        && Math.abs(hit.x - downHit.x) < 1 && Math.abs(hit.y - downHit.y) < 1) hit.action.run();
    return true;
  }

  @Override
  public void dispose() {
    super.dispose();
    // The thumbnails are owned by this overlay and are released together with it.
    thumbs.dispose();
  }
}
