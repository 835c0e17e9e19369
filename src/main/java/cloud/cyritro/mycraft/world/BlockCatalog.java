/*
 * Maps each block type id to the data the palette and world need: category, display name,
 * description, usage text, collision kind, interaction key, light range and intensity, and a
 * redstone tag. Static tables for categories, palette order, text, names and behaviour are filled
 * by static initialisers when the class loads, and the private ones are read only by info().
 * info() sends prefab types to Prefabs and cb_ types to CustomBlocks. Otherwise it merges the
 * text, name and profile tables, filling gaps from the flower_, glass_ and wool_ prefixes.
 * interactText and collisionText turn an Info's interact and collision keys into player-facing
 * hints.
 */
package cloud.cyritro.mycraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared catalogue of every block CloudLife can place: its category
 * (for the palette tabs), its place in the built-in palette order, and its
 * per-block BEHAVIOUR profile.
 *
 * <p>Behaviour profile columns, per type: {@code collision} (full/none/
 * slab/half_slab/stairs/door), {@code interact} (null if the block is just
 * a block of geometry or light), {@code lightRange} (blocks reached,
 * 0 = not a source), {@code lightIntensity} (brightness multiplier),
 * {@code lightFlicker} (true for the flickering torch),
 * {@code lightPowered} (true for redstone_lamp, which only glows when its
 * redstone neighbour is on).
 *
 * <p>Custom blocks ({@code cb_*}) keep their simple {@code glow} lookup
 * via {@link CustomBlocks} rather than going through this static profile.
 */
public final class BlockCatalog {

  /**
   * Blocks instantiation; every member is static and read through the class.
   */
  private BlockCatalog() {}

  // --- Categories (order + rail label + picker label) -----------------
  // LinkedHashMap so insertion order IS the display order.
  public static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
  static {
    // Keys are the category ids used as d[0] in INFO and as literals in info(); values are the
    // labels shown. Because the map keeps insertion order, moving a put moves the tab.
    CATEGORIES.put("building", "Building");
    CATEGORIES.put("nature",   "Nature");
    CATEGORIES.put("glass",    "Glass & Water");
    CATEGORIES.put("wool",     "Wool");
    CATEGORIES.put("light",    "Lights");
    CATEGORIES.put("redstone", "Redstone & Mechanisms");
    CATEGORIES.put("decor",    "Decor & Special");
    CATEGORIES.put("prefab",   "Prefab buildings");
    CATEGORIES.put("custom",   "Custom (Marketplace)");
  }

  // --- The built-in order (the palette's scroll order) ----------------
  public static final List<String> BUILT_IN = new ArrayList<>();
  static {
    // Only door_bottom is listed, not door_top, so the top half never appears in the palette even
    // though INFO and PROFILE describe it. Entries here need no INFO row: flower_pink and the
    // glass_ and wool_ types are described by the prefix fallbacks in info().
    String[] order = {
      "dirt", "wood", "grass", "leaves", "snow",
      "flower_red", "flower_yellow", "flower_blue", "hedge",
      "flower_pink", "flower_white", "flower_orange", "flower_purple",
      "flower_tulip", "flower_daisy", "flower_sunflower",
      "stone", "stone_bricks", "stone_slab", "stone_half_slab",
      "stairs_stone", "stairs_brick", "sand", "sand_bricks",
      "stairs_wood", "bricks", "brick_slab", "brick_half_slab", "water",
      "glass_clear", "glass_white", "glass_light_gray", "glass_gray",
      "glass_black", "glass_red", "glass_orange", "glass_yellow",
      "glass_lime", "glass_green", "glass_cyan", "glass_blue",
      "glass_light_blue", "glass_purple", "glass_magenta", "glass_pink",
      "glass_brown",
      "wool_white", "wool_red", "wool_orange", "wool_yellow", "wool_green",
      "wool_blue", "wool_purple", "wool_pink", "wool_black",
      "glowrock", "lamp", "bright_light", "torch",
      "torch_block", "door_bottom", "portal_frame", "portal",
      "sign", "note_block", "bookcase", "redstone_dust",
      "redstone_torch", "redstone_lamp", "lever", "button_stone",
      "repeater", "tardis",
    };
    // Added one by one, so the palette order is exactly the array order; a repeated id would
    // appear twice.
    for (String s : order) BUILT_IN.add(s);
  }

  // --- Per-block info: {category, name, description, howToUse} --------
  private static final Map<String, String[]> INFO = new HashMap<>();
  static {
    // Each row is {category, name, description, howToUse}, read as d[0] to d[3] in info(). The
    // name here loses to any NAMES entry for the same type, so grass shows as Grass rather than
    // Grass block.
    INFO.put("grass", new String[] { "nature", "Grass block", "A block of dirt topped with grass. The classic ground block.", "Place on any surface." });
    INFO.put("dirt",  new String[] { "nature", "Dirt", "Plain earth. Good for terraforming and filling holes.", "Place on any surface." });
    INFO.put("leaves",new String[] { "nature", "Leaves", "Leafy block used for tree canopies and hedges.", "Place anywhere. Solid, you can stand on it." });
    INFO.put("snow",  new String[] { "nature", "Snow", "Packed snow. Placing grass on snow (or snow on grass) swaps them.", "Place on any surface." });
    INFO.put("hedge", new String[] { "nature", "Hedge", "Trimmed hedge block for gardens and mazes.", "Place on any surface." });
    INFO.put("sand",  new String[] { "nature", "Sand", "Desert sand. Great for beaches and dunes.", "Place on any surface." });
    INFO.put("wood",  new String[] { "building", "Wood planks", "Warm wooden planks for houses, floors and furniture.", "Place on any surface. Rotates to face you." });
    INFO.put("stone", new String[] { "building", "Stone", "Solid natural stone.", "Place on any surface." });
    INFO.put("stone_bricks", new String[] { "building", "Stone bricks", "Cut stone bricks for castles and walls.", "Place on any surface." });
    INFO.put("sand_bricks", new String[] { "building", "Sandstone bricks", "Smooth sandstone bricks for desert builds and temples.", "Place on any surface." });
    INFO.put("bricks", new String[] { "building", "Bricks", "Classic red clay bricks.", "Place on any surface." });
    INFO.put("stone_slab", new String[] { "building", "Stone slab", "Half-height stone block. Two slabs make a full block.", "Place on the floor. Collides as a half block." });
    INFO.put("stone_half_slab", new String[] { "building", "Stone quarter slab", "Thin stone layer for trim and steps. Stack two to merge.", "Place on the floor." });
    INFO.put("brick_slab", new String[] { "building", "Brick slab", "Half-height brick block.", "Place on the floor." });
    INFO.put("brick_half_slab", new String[] { "building", "Brick quarter slab", "Thin brick layer for detail.", "Place on the floor." });
    INFO.put("stairs_wood", new String[] { "building", "Wood stairs", "Walkable wooden stairs.", "Faces the direction you are looking when placed." });
    INFO.put("stairs_stone",new String[] { "building", "Stone stairs", "Walkable stone stairs.", "Faces the direction you are looking when placed." });
    INFO.put("stairs_brick",new String[] { "building", "Brick stairs", "Walkable brick stairs.", "Faces the direction you are looking when placed." });
    INFO.put("bookcase", new String[] { "decor", "Bookcase", "Shelves of books for libraries and studies.", "Place on any surface." });
    INFO.put("water", new String[] { "glass", "Water", "A block of water.", "Place anywhere. You can swim through it." });
    INFO.put("glowrock", new String[] { "light", "Glow rock", "A crystal that glows soft blue.", "Place anywhere. Lights the area around it." });
    INFO.put("lamp",  new String[] { "light", "Lamp", "A warm lamp block.", "Place anywhere. Lights the area around it." });
    INFO.put("bright_light", new String[] { "light", "Bright light", "The strongest light block, pure white.", "Place on ceilings and in big rooms." });
    INFO.put("torch", new String[] { "light", "Torch", "A flickering torch.", "Place on the floor or on the side of a block (it mounts to walls)." });
    INFO.put("torch_block", new String[] { "light", "Torch block", "A full block that glows like a torch.", "Place anywhere." });
    INFO.put("door_bottom", new String[] { "decor", "Door", "A two-block-tall door. Places both halves.", "Place on the floor with two blocks of space. Right-click (or tap) to open and close." });
    // door_top has text and a profile but no palette slot; its usage line sends players to the
    // Door block.
    INFO.put("door_top", new String[] { "decor", "Door (top half)", "The upper half of a door. Normally placed automatically.", "Use the Door block instead." });
    INFO.put("portal_frame", new String[] { "decor", "Portal frame", "Frame block for building portals.", "Build a frame, then place Portal blocks inside." });
    INFO.put("portal", new String[] { "decor", "Portal", "Walk into it to travel to a linked portal or world.", "Link portals with /portal commands. No collision." });
    INFO.put("sign", new String[] { "decor", "Sign", "A sign you can write on.", "Place on the floor or a wall, then type your text. Right-click to edit." });
    INFO.put("note_block", new String[] { "redstone", "Note block", "Plays a musical note.", "Right-click to play. Each click raises the pitch." });
    INFO.put("redstone_dust", new String[] { "redstone", "Redstone dust", "Carries redstone power between components.", "Place on top of blocks. Connects to neighbours." });
    INFO.put("redstone_torch", new String[] { "redstone", "Redstone torch", "Always-on power source that also glows red.", "Place on the floor or a wall." });
    INFO.put("redstone_lamp",  new String[] { "redstone", "Redstone lamp", "Lights up when it receives redstone power.", "Power it with a lever, button or redstone torch." });
    INFO.put("lever", new String[] { "redstone", "Lever", "A switch that stays on or off.", "Place on a floor or wall. Right-click to toggle power." });
    INFO.put("button_stone", new String[] { "redstone", "Stone button", "Sends a short pulse of power when pressed.", "Place on a wall. Right-click to press." });
    INFO.put("repeater", new String[] { "redstone", "Repeater", "Delays and boosts a redstone signal.", "Place on the floor facing the signal direction. Right-click to change the delay." });
    INFO.put("tardis", new String[] { "decor", "TARDIS", "Your personal time machine. Bigger on the inside.", "Use /tardis create, then right-click it to enter." });
  }

  // --- Display names --------------------------------------------------
  private static final Map<String, String> NAMES = new HashMap<>();
  static {
    // Names here win over INFO names and over the prefix fallbacks in info(). For example
    // flower_tulip has no INFO row, so the fallback builds Tulip flower, but this map turns it
    // into Tulip; a glass_ or wool_ type missing here keeps the built name.
    NAMES.put("grass", "Grass"); NAMES.put("leaves", "Leaves"); NAMES.put("snow", "Snow");
    NAMES.put("flower_red", "Red Flower"); NAMES.put("flower_yellow", "Yellow Flower");
    NAMES.put("flower_blue", "Blue Flower"); NAMES.put("hedge", "Hedge"); NAMES.put("dirt", "Dirt");
    NAMES.put("stone", "Stone"); NAMES.put("stone_bricks", "Stone Bricks");
    NAMES.put("stone_slab", "Stone Slab"); NAMES.put("stone_half_slab", "Stone Half-Slab");
    NAMES.put("wood", "Wood"); NAMES.put("sand", "Sand"); NAMES.put("sand_bricks", "Sand Bricks");
    NAMES.put("water", "Water"); NAMES.put("bricks", "Bricks"); NAMES.put("brick_slab", "Brick Slab");
    // wool has a name and a profile but no INFO row, and it lacks the underscore of the wool_
    // prefix, so info("wool") takes the generic decor category and description.
    NAMES.put("brick_half_slab", "Brick Half-Slab"); NAMES.put("wool", "Wool");
    NAMES.put("glowrock", "Glow Rock"); NAMES.put("lamp", "Lamp");
    NAMES.put("bright_light", "Bright Light"); NAMES.put("torch", "Torch");
    NAMES.put("door_bottom", "Door (Bottom)"); NAMES.put("door_top", "Door (Top)");
    NAMES.put("portal_frame", "Portal Frame"); NAMES.put("portal", "Portal");
    NAMES.put("glass_clear", "Clear Glass"); NAMES.put("glass_white", "White Glass");
    NAMES.put("glass_light_gray", "Light Gray Glass"); NAMES.put("glass_gray", "Gray Glass");
    NAMES.put("glass_black", "Black Glass"); NAMES.put("glass_red", "Red Glass");
    NAMES.put("glass_orange", "Orange Glass"); NAMES.put("glass_yellow", "Yellow Glass");
    NAMES.put("glass_lime", "Lime Glass"); NAMES.put("glass_green", "Green Glass");
    NAMES.put("glass_cyan", "Cyan Glass"); NAMES.put("glass_blue", "Blue Glass");
    NAMES.put("glass_light_blue", "Light Blue Glass"); NAMES.put("glass_purple", "Purple Glass");
    NAMES.put("glass_magenta", "Magenta Glass"); NAMES.put("glass_pink", "Pink Glass");
    NAMES.put("glass_brown", "Brown Glass");
    NAMES.put("sign", "Sign"); NAMES.put("stairs_wood", "Wood Stairs");
    NAMES.put("stairs_stone", "Stone Stairs"); NAMES.put("stairs_brick", "Brick Stairs");
    NAMES.put("redstone_dust", "Redstone Dust"); NAMES.put("redstone_torch", "Redstone Torch");
    NAMES.put("redstone_lamp", "Redstone Lamp"); NAMES.put("lever", "Lever");
    NAMES.put("button_stone", "Stone Button"); NAMES.put("repeater", "Repeater");
    NAMES.put("note_block", "Note Block");
    NAMES.put("flower_pink", "Pink Flower"); NAMES.put("flower_white", "White Flower");
    NAMES.put("flower_orange", "Orange Flower"); NAMES.put("flower_purple", "Purple Flower");
    NAMES.put("flower_tulip", "Tulip"); NAMES.put("flower_daisy", "Daisy");
    NAMES.put("flower_sunflower", "Sunflower");
    NAMES.put("tardis", "TARDIS");
    NAMES.put("bookcase", "Bookcase"); NAMES.put("torch_block", "Torch Block");
  }

  // --- Behaviour profile ----------------------------------------------
  // {collision, interact, lightRange, lightIntensity, lightFlicker, lightPowered}
  private static final Map<String, Object[]> PROFILE = new HashMap<>();
  static {
    // Column order must match the index reads in info(): p[0] collision, p[1] interact, p[2] range
    // as Float, p[3] intensity as Float, p[4] flicker, p[5] powered. The float literals box to
    // Float, which the (Float) casts need; an int here would throw ClassCastException.
    PROFILE.put("_default", new Object[] { "full", null, 0f, 0f, false, false });
    PROFILE.put("grass", p("full", null, 0f, 0f));
    PROFILE.put("dirt",  p("full", null, 0f, 0f));
    PROFILE.put("stone", p("full", null, 0f, 0f));
    PROFILE.put("stone_bricks", p("full", null, 0f, 0f));
    PROFILE.put("wood",  p("full", null, 0f, 0f));
    PROFILE.put("sand",  p("full", null, 0f, 0f));
    PROFILE.put("sand_bricks", p("full", null, 0f, 0f));
    PROFILE.put("water", p("full", null, 0f, 0f));
    PROFILE.put("bricks", p("full", null, 0f, 0f));
    PROFILE.put("wool",  p("full", null, 0f, 0f));
    PROFILE.put("snow",  p("full", null, 0f, 0f));
    PROFILE.put("leaves",p("full", null, 0f, 0f));
    PROFILE.put("hedge", p("full", null, 0f, 0f));
    PROFILE.put("bookcase", p("full", null, 0f, 0f));
    PROFILE.put("portal_frame", p("full", null, 0f, 0f));
    // Slab and stairs kinds only label the collision here; collisionText turns them into
    // Half-height, Quarter-height and Stairs text.
    PROFILE.put("stone_slab",      p("slab", null, 0f, 0f));
    PROFILE.put("stone_half_slab", p("half_slab", null, 0f, 0f));
    PROFILE.put("brick_slab",      p("slab", null, 0f, 0f));
    PROFILE.put("brick_half_slab", p("half_slab", null, 0f, 0f));
    PROFILE.put("stairs_wood",  p("stairs", null, 0f, 0f));
    PROFILE.put("stairs_stone", p("stairs", null, 0f, 0f));
    PROFILE.put("stairs_brick", p("stairs", null, 0f, 0f));
    // Both door halves share the door_toggle interaction, so either half reports the same action.
    PROFILE.put("door_bottom", p("door", "door_toggle", 0f, 0f));
    PROFILE.put("door_top",    p("door", "door_toggle", 0f, 0f));
    PROFILE.put("sign", p("none", "sign_edit", 0f, 0f));
    PROFILE.put("portal", p("none", "use_portal", 0f, 0f));
    // Light columns are reach in blocks and a brightness multiplier; lightScore multiplies them,
    // so glowrock scores 12 x 0.40 = 4.8 and lamp 15 x 0.45 = 6.75.
    PROFILE.put("glowrock",     p("full", null, 12f, 0.40f));
    PROFILE.put("lamp",         p("full", null, 15f, 0.45f));
    PROFILE.put("bright_light", p("full", null, 20f, 0.50f));
    // The six-argument form sets the flicker flag; torch is the only entry that passes true.
    PROFILE.put("torch", p("none", null, 8f, 0.35f, true, false));
    PROFILE.put("torch_block",  p("full", null, 8f, 0.25f));
    PROFILE.put("redstone_dust",  p("none", null, 0f, 0f));
    PROFILE.put("redstone_torch", p("none", null, 24f, 0.25f));
    // Powered is true only here, so poweredLight is set for redstone_lamp alone; its score is 48 x
    // 0.15 = 7.2.
    PROFILE.put("redstone_lamp",  p("full", null, 48f, 0.15f, false, true));
    PROFILE.put("lever", p("none", "lever_toggle", 0f, 0f));
    PROFILE.put("button_stone", p("none", "button_press", 0f, 0f));
    PROFILE.put("repeater", p("none", "repeater_cycle", 0f, 0f));
    PROFILE.put("note_block", p("full", "note_play", 0f, 0f));
    PROFILE.put("tardis", p("full", "enter_tardis", 0f, 0f));
  }

  /**
   * Four-argument form for the common case, with flicker and powered both false. The floats are
   * boxed into the array, keeping the column layout that info() reads.
   */
  private static Object[] p(Object col, Object interact, float range, float intensity) {
    return new Object[] { col, interact, range, intensity, false, false };
  }

  /**
   * Full form, used where flicker or powered must be set.
   */
  private static Object[] p(Object col, Object interact, float range, float intensity,
                            boolean flicker, boolean powered) {
    return new Object[] { col, interact, range, intensity, flicker, powered };
  }

  // Which built-in blocks show the redstone tag.
  private static final Set<String> REDSTONE = new HashSet<>(Arrays.asList(
      "redstone_dust", "redstone_torch", "redstone_lamp",
      "lever", "button_stone", "repeater"));

  /**
   * Uppercases only the first character and returns an empty string unchanged, so a bare flower_
   * gives an empty colour without an index error. Underscores inside stay, so light_blue becomes
   * Light_blue.
   */
  private static String cap(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** Display name only (no description needed). */
  public static String name(String type) {
    // info returns null only for a null type, so a null type comes back as null and every other
    // type, even an unknown one, gets a resolved name.
    Info i = info(type);
    return i == null ? type : i.name;
  }

  // --- Public read API --------------------------------------------------

  public static final class Info {
    /**
     * A value object built fresh by each info() call; interact is a key for interactText and
     * collision a key for collisionText.
     */
    public final String type, cat, name, desc, how, interact, collision;
    public final float lightDistance, lightIntensity;
    public final boolean flicker, poweredLight, redstone;
    Info(String type, String cat, String name, String desc, String how,
         String interact, String collision, float ld, float li,
         boolean flicker, boolean powered, boolean redstone) {
      // The constructor is package-private, so Info values come from info() or other code in this
      // package.
      this.type = type; this.cat = cat; this.name = name; this.desc = desc;
      this.how = how; this.interact = interact; this.collision = collision;
      this.lightDistance = ld; this.lightIntensity = li;
      this.flicker = flicker; this.poweredLight = powered; this.redstone = redstone;
    }
    /** Light distance times light intensity. */
    public float lightScore() { return lightDistance * lightIntensity; }
  }

  /** Full description for any block type, or null for a null type. */
  public static Info info(String type) {
    // A null type short-circuits; every other input, known or not, reaches a branch that returns a
    // non-null Info.
    if (type == null) return null;
    // Prefabs are checked before the cb_ prefix and the static tables, so a prefab type never
    // reads INFO or PROFILE.
    if (Prefabs.isPrefab(type)) {
      // Prefabs describe themselves: size and the full price.
      Prefabs.Prefab pf = Prefabs.get(type);
      // When Prefabs.get finds nothing, a generic prefab entry is returned with no collision and
      // no light.
      if (pf == null) return new Info(type, "prefab", "Prefab", "A prefab building.",
          "Place it like a block - you'll see the price first.", null, "none", 0f, 0f, false, false, false);
      // The description joins the prefab text, its size, its price and Prefabs.landPrice; with w
      // 5, h 4, d 6 and price 120 it reads "... 5 x 4 x 6 blocks - 120 CB (1 CB per block of
      // space), plus" the land price per unclaimed chunk.
      return new Info(type, "prefab", pf.name,
          pf.description + " " + pf.w + " x " + pf.h + " x " + pf.d
          + " blocks - " + pf.price + " CB (1 CB per block of space), plus "
          + Prefabs.landPrice + " CB for each unclaimed chunk it covers.",
          "Place it like a block: a preview shows where it goes (R turns it) and the price before anything is built.",
          null, "none", 0f, 0f, false, false, false);
    }
    // Custom blocks take their name, glow and transparency from CustomBlocks instead of PROFILE. A
    // glowing one gets range 10 and intensity 0.35; its own name is used only once it is loaded,
    // otherwise Custom block.
    if (type.startsWith("cb_")) {
      CustomBlocks.Info i = CustomBlocks.info(BlockType.byId(type));
      // A null lookup result counts as neither glowing nor see-through.
      boolean glow = i != null && i.glow;
      boolean trans = i != null && i.transparent;
      String nm = (i != null && i.loaded) ? i.name : "Custom block";
      return new Info(type, "custom", nm,
          "A player-made block from the Cloud Market." + (glow ? " Glows softly." : "") + (trans ? " See-through." : ""),
          "Place on any surface. Solid.", null, "full",
          glow ? 10f : 0f, glow ? 0.35f : 0f, false, false, false);
    }
    String[] d = INFO.get(type);
    // Types without an INFO row get generated text chosen by prefix; the three prefixes are
    // distinct, so at most one branch matches.
    if (d == null) {
      if (type.startsWith("flower_")) {
        // flower_pink gives Pink flower here; NAMES then replaces it with Pink Flower in the final
        // Info.
        String col = cap(type.replace("flower_", ""));
        d = new String[] { "nature", col + " flower", "A decorative flower.",
            "Place on top of grass or dirt. You can walk through it." };
      } else if (type.startsWith("glass_")) {
        // Glass keeps lower case and swaps underscores for spaces, so an unlisted glass_dark_red
        // would read dark red glass; listed ones take their NAMES entry.
        String col = type.replace("glass_", "").replace('_', ' ');
        d = new String[] { "glass", NAMES.getOrDefault(type, col + " glass"),
            "See-through stained glass.", "Place anywhere. Light passes through." };
      } else if (type.startsWith("wool_")) {
        // Wool is capitalised, so wool_red becomes Red wool, the name used since NAMES has no
        // wool_ entries.
        String col = cap(type.replace("wool_", ""));
        d = new String[] { "wool", NAMES.getOrDefault(type, col + " wool"),
            "Soft coloured wool.", "Place on any surface." };
      } else {
        // Any other unknown type shows its raw id as the name, unless NAMES lists it, under the
        // decor category.
        d = new String[] { "decor", NAMES.getOrDefault(type, type), "A CloudLife block.", "Place on any surface." };
      }
    }
    // The profile lookup is separate from the text lookup, so a type can have text without a
    // profile and fall back below.
    Object[] p = PROFILE.get(type);
    // Flowers get no collision and no light, matching the walk-through text above.
    if (p == null && type.startsWith("flower_")) p = p("none", null, 0f, 0f);
    // Glass borrows the profile stored under glass_clear; if that lookup gives null, p stays null
    // and the defaults on the next lines apply.
    if (p == null && type.startsWith("glass_")) p = PROFILE.get("glass_clear");
    if (p == null && type.startsWith("wool_")) p = PROFILE.get("wool");
    // Without any profile the block is full, non-interactive and unlit.
    String collision = p != null ? (String) p[0] : "full";
    String interact = p != null ? (String) p[1] : null;
    // These unbox Float and Boolean values, relying on the column order set in the PROFILE table.
    float ld = p != null ? (Float) p[2] : 0f;
    float li = p != null ? (Float) p[3] : 0f;
    boolean flicker = p != null && (Boolean) p[4];
    boolean powered = p != null && (Boolean) p[5];
    // The final name prefers NAMES over d[1]. The redstone flag comes only from the REDSTONE set,
    // so note_block, filed under the redstone category, still has it false, as do custom blocks
    // and prefabs, which return earlier with false.
    return new Info(type, d[0], NAMES.getOrDefault(type, d[1]), d[2], d[3],
        interact, collision, ld, li, flicker, powered, REDSTONE.contains(type));
  }

  /** What a block DOES when you interact with it, or null if it doesn't. */
  public static String interactText(String interact) {
    // Maps an interact key from a profile to hint text; a null key and any unlisted key both give
    // null, so null means no hint either way.
    if (interact == null) return null;
    switch (interact) {
      case "door_toggle":   return "Right-click to open / close";
      case "sign_edit":     return "Right-click to edit the text";
      case "use_portal":    return "Walk into it to travel";
      case "lever_toggle":  return "Right-click to switch power on/off";
      case "button_press":  return "Right-click for a short power pulse";
      case "repeater_cycle":return "Right-click to change its delay";
      case "note_play":     return "Right-click to play a note";
      case "enter_tardis":  return "Right-click to step inside";
      default: return null;
    }
  }

  /** Plain-English collision, or passes through for unknown values. */
  public static String collisionText(String c) {
    // A null collision reads as full, matching the default info() uses when a block has no
    // profile.
    if (c == null) c = "full";
    switch (c) {
      case "full":      return "Solid - you can stand on it";
      case "none":      return "No collision - walk through it";
      case "slab":      return "Half-height";
      case "half_slab": return "Quarter-height";
      case "stairs":    return "Stairs - walk up them";
      case "door":      return "Door collision";
      // Unlisted kinds come back unchanged, so a new collision kind shows its raw key.
      default:          return c;
    }
  }
}
