/*
 * Keeps the nine hotbar block ids and the selected slot, converting them to and from the stored
 * JSON prefs. Every change bumps revision so readers can poll for updates. onChanged fires only
 * for content edits through set, swap and clearAll, not for selection or loading.
 */
package cloud.cyritro.mycraft.input;

import cloud.cyritro.mycraft.ui.MobileUi;
import cloud.cyritro.mycraft.world.BlockType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * The nine hotbar slots. A slot is identified by a block id (the {@code BlockType} key, e.g.
 * {@code "grass"}) or {@code null} when empty.
 *
 * <p>In the stored form, {@code hotbar[0]} is kept as loaded and written back unchanged;
 * {@code hotbar[1..9]} are the nine hotbar slots.
 */
public final class Hotbar {
  public static final int SLOTS = 9;

  private static final String[] DEFAULT = {
    "grass", "dirt", "stone", "wood", "sand", "bricks", "glass_clear", "wool_red", "lamp"
  };

  /**
   * A copy, so edits never alter DEFAULT, which all instances share.
   */
  private final String[] slots = DEFAULT.clone();
  private int activeSlot = 0;
  /** hotbar[0] as loaded from the stored prefs. */
  private JsonElement webSlot0 = JsonNull.INSTANCE;

  /** Hook fired when slot contents are edited. */
  public Runnable onChanged = () -> {};

  /** Bumped on any slot/selection change. */
  public int revision;

  public void selectSlot(int slot) {
    // Out-of-range indices are ignored and leave revision unchanged.
    if (slot < 0 || slot >= SLOTS) return;
    activeSlot = slot;
    revision++;
  }

  public int activeSlot() {
    return activeSlot;
  }

  /** Block id in a hotbar slot, or {@code null} when empty. */
  public String slotId(int i) {
    return (i < 0 || i >= SLOTS) ? null : slots[i];
  }

  /** The {@link BlockType} in a hotbar slot; {@link BlockType#AIR} when empty. */
  public BlockType typeAt(int i) {
    String id = slotId(i);
    // An empty slot yields AIR; any other id is passed to BlockType.byId as it is.
    return id == null ? BlockType.AIR : BlockType.byId(id);
  }

  /** The material the player would place right now. */
  public BlockType currentType() {
    return typeAt(activeSlot);
  }

  /** Scroll the active slot by {@code delta} (wraps, for the mouse wheel). */
  public void cycle(int delta) {
    // floorMod keeps the result in 0..8 for negative deltas: slot 0 with delta -1 becomes 8, and
    // slot 8 with +1 becomes 0.
    activeSlot = Math.floorMod(activeSlot + delta, SLOTS);
    revision++;
  }

  /** Put a material in a slot. A null/empty id empties the slot. */
  public void set(int i, String id) {
    if (i < 0 || i >= SLOTS) return;
    // Empty strings are stored as null so both forms mean an empty slot.
    slots[i] = (id == null || id.isEmpty()) ? null : id;
    revision++;
    onChanged.run();
  }

  /** Swap two slots (drag-to-reorder). */
  public void swap(int a, int b) {
    if (a < 0 || b < 0 || a >= SLOTS || b >= SLOTS || a == b) return;
    String t = slots[a];
    slots[a] = slots[b];
    slots[b] = t;
    revision++;
    onChanged.run();
  }

  /** Empty every slot. */
  public void clearAll() {
    for (int i = 0; i < SLOTS; i++) slots[i] = null;
    revision++;
    onChanged.run();
  }

  /** First empty slot, or the active slot when all slots are full. */
  public int targetSlot() {
    // Scans from slot 0, so the leftmost empty slot wins; with all nine full the active slot is
    // overwritten.
    for (int i = 0; i < SLOTS; i++) if (slots[i] == null) return i;
    return activeSlot;
  }

  /** Fill {@link #targetSlot()} with {@code id}, select it, and return the slot used. */
  public int add(String id) {
    // Calls set and then selectSlot, so onChanged runs once and revision rises by two.
    int i = targetSlot();
    set(i, id);
    selectSlot(i);
    return i;
  }

  /** Load the stored hotbar ({@code hotbar[0..9]} from the prefs object). */
  public void loadWeb(JsonObject prefs) {
    // Missing prefs, a missing key or a non-array value leave all slots untouched.
    if (prefs == null || !prefs.has("hotbar") || !prefs.get("hotbar").isJsonArray()) return;
    JsonArray a = prefs.getAsJsonArray("hotbar");
    webSlot0 = a.size() > 0 ? a.get(0) : JsonNull.INSTANCE;
    for (int i = 0; i < SLOTS; i++) {
      // Stored entries shift down by one, so element 1 fills slot 0; a four-element array fills
      // slots 0 to 2 and leaves slots 3 to 8 empty.
      JsonElement e = (i + 1) < a.size() ? a.get(i + 1) : JsonNull.INSTANCE;
      slots[i] =
          (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) ? e.getAsString() : null;
    }
    revision++;
  }

  /** The hotbar in its stored form: a 10-element array with the kept first entry. */
  public JsonArray toWeb() {
    JsonArray a = new JsonArray();
    // The kept first entry goes ahead of the nine slots, so the array always has ten elements in
    // the layout loadWeb reads back.
    a.add(webSlot0 == null ? JsonNull.INSTANCE : webSlot0);
    for (String s : slots) {
      if (s == null) a.add(JsonNull.INSTANCE);
      else a.add(s);
    }
    return a;
  }

  public boolean isEmpty() {
    for (String s : slots) if (s != null) return false;
    return true;
  }

  /** Screen bounds of the hotbar HUD, written into {@code out}. */
  public static void hudBounds(int screenW, int screenH, int guiScalePercent, int[] out) {
    MobileUi.hotbarBounds(screenW, screenH, guiScalePercent, out);
  }
}
