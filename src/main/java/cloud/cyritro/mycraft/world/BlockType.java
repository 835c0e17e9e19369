/*
 * Defines the fixed palette of builtin block types plus 96 spare slots that get new ids at run
 * time, and answers the per-type questions asked by rendering, lighting and collision: shape,
 * render pass, light range and intensity, and solidity. Each constant's ordinal is its numeric
 * code, which byOrdinal resolves against the cached VALUES array. String ids are resolved through
 * a concurrent id map that is filled at class initialization and updated by register. Lookups
 * never fail: null, unknown or out-of-range input comes back as AIR, and unregistered wool or
 * glass variants fall back to their base block.
 */
package cloud.cyritro.mycraft.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The block palette. Each entry has a shape for meshing and collision, and a render visual.
 *
 *  The palette is open-ended: ordinals below {@link #FIRST_CUSTOM} are fixed builtins; a CB custom
 *  item gets a runtime {@code CUSTOM_n} tail entry whose {@code id} is {@code "cb_<itemId>"}.
 *  Use {@link #byOrdinal} (dense array load), not {@link #values()}, on hot paths. */
public enum BlockType {
    /**
     * Ordinal 0, and the fallback result of byId and byOrdinal. Constant order fixes every
     * ordinal, so inserting or reordering builtins shifts all later numeric codes, including
     * FIRST_CUSTOM.
     */
    AIR("air", Shape.NONE, Visual.AIR, false),
    GRASS("grass", Shape.CUBE, Visual.OPAQUE, false),
    DIRT("dirt", Shape.CUBE, Visual.OPAQUE, false),
    STONE("stone", Shape.CUBE, Visual.OPAQUE, false),
    STONE_BRICKS("stone_bricks", Shape.CUBE, Visual.OPAQUE, false),
    STONE_SLAB("stone_slab", Shape.SLAB, Visual.OPAQUE, false),
    STONE_HALF_SLAB("stone_half_slab", Shape.HALF_SLAB, Visual.OPAQUE, false),
    WOOD("wood", Shape.CUBE, Visual.OPAQUE, false),
    SAND("sand", Shape.CUBE, Visual.OPAQUE, false),
    SAND_BRICKS("sand_bricks", Shape.CUBE, Visual.OPAQUE, false),
    BRICKS("bricks", Shape.CUBE, Visual.OPAQUE, false),
    BRICK_SLAB("brick_slab", Shape.SLAB, Visual.OPAQUE, false),
    BRICK_HALF_SLAB("brick_half_slab", Shape.HALF_SLAB, Visual.OPAQUE, false),
    SNOW("snow", Shape.CUBE, Visual.OPAQUE, false),
    /**
     * Hedge draws in the cutout pass while LEAVES stays opaque, yet isLeafLike counts both as
     * leaf-like.
     */
    HEDGE("hedge", Shape.CUBE, Visual.CUTOUT, false),
    LEAVES("leaves", Shape.CUBE, Visual.OPAQUE, false),
    FLOWER_RED("flower_red", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_YELLOW("flower_yellow", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_BLUE("flower_blue", Shape.FLOWER, Visual.CUTOUT, false),
    /**
     * Water is a CUBE that is neither AIR nor PORTAL, so isSolidForCollision reports it as solid.
     */
    WATER("water", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS("glass", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_CLEAR("glass_clear", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_RED("glass_red", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_BLUE("glass_blue", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_GREEN("glass_green", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_YELLOW("glass_yellow", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_PURPLE("glass_purple", Shape.CUBE, Visual.TRANSPARENT, false),
    WOOL("wool", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_RED("wool_red", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_ORANGE("wool_orange", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_YELLOW("wool_yellow", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_LIME("wool_lime", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_GREEN("wool_green", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_CYAN("wool_cyan", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_LIGHTBLUE("wool_lightblue", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_BLUE("wool_blue", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_PURPLE("wool_purple", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_MAGENTA("wool_magenta", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_PINK("wool_pink", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_BROWN("wool_brown", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_GRAY("wool_gray", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_LIGHTGRAY("wool_lightgray", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_BLACK("wool_black", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_WHITE("wool_white", Shape.CUBE, Visual.OPAQUE, false),
    /**
     * The two door halves are separate types, and isDoor matches either one.
     */
    DOOR_TOP("door_top", Shape.CUBE, Visual.CUTOUT, false),
    DOOR_BOTTOM("door_bottom", Shape.CUBE, Visual.CUTOUT, false),
    /**
     * A cube that isSolidForCollision singles out as walk-through, and the only entry drawn in the
     * additive pass.
     */
    PORTAL("portal", Shape.CUBE, Visual.ADDITIVE, false),
    PORTAL_FRAME("portal_frame", Shape.CUBE, Visual.OPAQUE, false),
    /**
     * The builtins with emissive set to true get their light values from explicit cases in
     * lightRange and lightIntensity, not from this flag.
     */
    GLOWROCK("glowrock", Shape.CUBE, Visual.OPAQUE, true),
    LAMP("lamp", Shape.CUBE, Visual.OPAQUE, true),
    BRIGHT_LIGHT("bright_light", Shape.CUBE, Visual.OPAQUE, true),
    TORCH("torch", Shape.TORCH, Visual.CUTOUT, true),
    TARDIS("tardis", Shape.TARDIS, Visual.OPAQUE, false),
    FLOWER_PINK("flower_pink", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_WHITE("flower_white", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_ORANGE("flower_orange", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_PURPLE("flower_purple", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_TULIP("flower_tulip", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_DAISY("flower_daisy", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_SUNFLOWER("flower_sunflower", Shape.FLOWER, Visual.CUTOUT, false),
    STAIRS_STONE("stairs_stone", Shape.STAIRS, Visual.OPAQUE, false),
    STAIRS_BRICK("stairs_brick", Shape.STAIRS, Visual.OPAQUE, false),
    STAIRS_WOOD("stairs_wood", Shape.STAIRS, Visual.OPAQUE, false),
    GLASS_WHITE("glass_white", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_LIGHT_GRAY("glass_light_gray", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_GRAY("glass_gray", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_BLACK("glass_black", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_ORANGE("glass_orange", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_LIME("glass_lime", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_CYAN("glass_cyan", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_LIGHT_BLUE("glass_light_blue", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_MAGENTA("glass_magenta", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_PINK("glass_pink", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_BROWN("glass_brown", Shape.CUBE, Visual.TRANSPARENT, false),
    TORCH_BLOCK("torch_block", Shape.CUBE, Visual.OPAQUE, true),
    SIGN("sign", Shape.SIGN, Visual.OPAQUE, false),
    NOTE_BLOCK("note_block", Shape.CUBE, Visual.OPAQUE, false),
    BOOKCASE("bookcase", Shape.CUBE, Visual.OPAQUE, false),
    REDSTONE_DUST("redstone_dust", Shape.DUST, Visual.CUTOUT, false),
    REDSTONE_TORCH("redstone_torch", Shape.TORCH, Visual.CUTOUT, true),
    /**
     * Not emissive and absent from the light switches, so lightRange and lightIntensity both
     * return 0 for it.
     */
    REDSTONE_LAMP("redstone_lamp", Shape.CUBE, Visual.OPAQUE, false),
    LEVER("lever", Shape.LEVER, Visual.OPAQUE, false),
    BUTTON_STONE("button_stone", Shape.BUTTON, Visual.OPAQUE, false),
    /**
     * Last builtin, at ordinal 83, which makes FIRST_CUSTOM 84; a new builtin placed before the
     * custom block pushes every CUSTOM_n ordinal up by one.
     */
    REPEATER("repeater", Shape.REPEATER, Visual.OPAQUE, false),
    // Runtime-populated slots for custom blocks; re-keyed to "cb_<itemId>" via register().
    CUSTOM_0("custom_0", Shape.CUBE, Visual.OPAQUE, false),
    /**
     * Every custom slot starts as an opaque, non-emissive cube under a placeholder id that the
     * class initializer never adds to the id map, so byId("custom_1") resolves to AIR until
     * register gives the slot a new id.
     */
    CUSTOM_1("custom_1", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_2("custom_2", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_3("custom_3", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_4("custom_4", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_5("custom_5", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_6("custom_6", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_7("custom_7", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_8("custom_8", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_9("custom_9", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_10("custom_10", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_11("custom_11", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_12("custom_12", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_13("custom_13", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_14("custom_14", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_15("custom_15", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_16("custom_16", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_17("custom_17", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_18("custom_18", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_19("custom_19", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_20("custom_20", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_21("custom_21", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_22("custom_22", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_23("custom_23", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_24("custom_24", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_25("custom_25", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_26("custom_26", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_27("custom_27", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_28("custom_28", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_29("custom_29", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_30("custom_30", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_31("custom_31", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_32("custom_32", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_33("custom_33", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_34("custom_34", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_35("custom_35", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_36("custom_36", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_37("custom_37", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_38("custom_38", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_39("custom_39", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_40("custom_40", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_41("custom_41", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_42("custom_42", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_43("custom_43", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_44("custom_44", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_45("custom_45", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_46("custom_46", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_47("custom_47", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_48("custom_48", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_49("custom_49", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_50("custom_50", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_51("custom_51", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_52("custom_52", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_53("custom_53", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_54("custom_54", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_55("custom_55", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_56("custom_56", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_57("custom_57", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_58("custom_58", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_59("custom_59", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_60("custom_60", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_61("custom_61", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_62("custom_62", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_63("custom_63", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_64("custom_64", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_65("custom_65", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_66("custom_66", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_67("custom_67", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_68("custom_68", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_69("custom_69", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_70("custom_70", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_71("custom_71", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_72("custom_72", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_73("custom_73", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_74("custom_74", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_75("custom_75", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_76("custom_76", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_77("custom_77", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_78("custom_78", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_79("custom_79", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_80("custom_80", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_81("custom_81", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_82("custom_82", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_83("custom_83", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_84("custom_84", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_85("custom_85", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_86("custom_86", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_87("custom_87", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_88("custom_88", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_89("custom_89", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_90("custom_90", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_91("custom_91", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_92("custom_92", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_93("custom_93", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_94("custom_94", Shape.CUBE, Visual.OPAQUE, false),
    /**
     * Last slot, at ordinal 179, so VALUES holds 180 entries, 96 of them custom slots.
     */
    CUSTOM_95("custom_95", Shape.CUBE, Visual.OPAQUE, false);

    /**
     * Shape is final per constant, so custom slots always stay CUBE; the shape drives
     * isSolidForCollision, isFlower and isLeafLike.
     */
    public enum Shape { NONE, CUBE, SLAB, HALF_SLAB, TORCH, TARDIS, FLOWER, STAIRS, SIGN, DUST, LEVER, BUTTON, REPEATER }

    /** Render pass category for this block's texture. */
    public enum Visual {
        /**
         * Each type has exactly one Visual, but unlike shape, the field holding it can be
         * reassigned after construction.
         */
        AIR, OPAQUE, CUTOUT, TRANSPARENT, ADDITIVE
    }

    /** Cached {@link #values()}, indexed by ordinal; avoids the array copy that values() makes. */
    public static final BlockType[] VALUES = values();

    /** First runtime {@code CUSTOM_n}; builtins are ordinals below this. */
    public static final int FIRST_CUSTOM = CUSTOM_0.ordinal();

    /** Serialization key. Mutable because runtime customs are re-keyed through {@link #register}. */
    public String id;
    /**
     * Fixed at construction, so every check that switches on shape gives the same answer for a
     * constant for the life of the program.
     */
    public final Shape shape;
    /**
     * Non-final, so a type's render pass can be changed after class initialization.
     */
    public Visual visual;
    /**
     * Read by lightRange and lightIntensity only for custom slots; builtins get their light values
     * from the switch cases alone.
     */
    public boolean emissive;
    /**
     * Radius of the block's point light, chosen per constant. For example, LAMP yields 96,
     * CUSTOM_5 with emissive set yields 56, and CUSTOM_5 without it yields 0.
     */
    public float lightRange() {
        return switch (this) {
            case GLOWROCK -> 64;
            case LAMP -> 96;
            case BRIGHT_LIGHT -> 128;
            case TORCH, TORCH_BLOCK -> 48;
            case REDSTONE_TORCH -> 64;
            // Reached by every builtin not listed above; isCustom is false for those, so they
            // return 0 whatever their emissive flag holds.
            default -> isCustom() && emissive ? 56 : 0;
        };
    }

    /** Intensity of the block's point light. Non-emitters return 0. */
    public float lightIntensity() {
        // Follows the same split as lightRange: named builtins have fixed values, emissive custom
        // slots share 2.0, and everything else gets 0.
        return switch (this) {
            case GLOWROCK -> 2.1f;
            case LAMP -> 3.0f;
            case BRIGHT_LIGHT -> 4.5f;               // brightest
            case TORCH -> 2.0f;                      // dimmer than a lamp
            case TORCH_BLOCK -> 1.5f;
            case REDSTONE_TORCH -> 1.5f;
            default -> isCustom() && emissive ? 2.0f : 0f;
        };
    }

    /**
     * Compares against FIRST_CUSTOM, which is declared above the id-map static block. The class
     * initializer calls this method while filling the map; if FIRST_CUSTOM were still 0 at that
     * point, every type would count as custom and none would be mapped.
     */
    public boolean isCustom() { return ordinal() >= FIRST_CUSTOM; }
    /**
     * Returns the number after the "cb_" prefix for a re-keyed custom slot; for example, id
     * "cb_42" gives substring "42" and result 42. Builtins, and custom slots still under their
     * placeholder id, return 0.
     */
    public int customItemId() { return isCustom() && id.startsWith("cb_") ? Integer.parseInt(id.substring(3)) : 0; }

    /** Flower-shaped props. */
    public boolean isFlower() { return shape == Shape.FLOWER; }
    /**
     * Props and markers the player passes through return false; the decision is made by shape
     * first, then by identity for the shapes that remain.
     */
    public boolean isSolidForCollision() {
        return switch (shape) {
            case NONE, TORCH, FLOWER -> false;
            case SIGN, DUST, LEVER, BUTTON, REPEATER -> false;  // props: walk through
            // Covers CUBE, SLAB, HALF_SLAB, STAIRS and TARDIS; PORTAL is the one cube excluded
            // here.
            default -> this != AIR && this != PORTAL;
        };
    }

    /** Leaf-like blocks (hedge, leaves, flowers, torches). */
    public boolean isLeafLike() {
        // Matches leaves and hedge by identity but flowers and torches by shape, so REDSTONE_TORCH
        // and every flower constant qualify too.
        return this == LEAVES || this == HEDGE || shape == Shape.FLOWER || shape == Shape.TORCH;
    }

    /** Either half of a door. */
    public boolean isDoor() { return this == DOOR_TOP || this == DOOR_BOTTOM; }

    /** By-id lookup maintained at class init + register(). */
    private static final Map<String, BlockType> BY_ID = new ConcurrentHashMap<>();
    static { for (BlockType t : VALUES) if (!t.isCustom()) BY_ID.put(t.id, t); }

    /** Re-key an entry under a new id. */
    static void register(BlockType t, String newId) {
        // Drops the old key first so the previous id stops resolving to this slot. For example,
        // re-keying CUSTOM_3 from "cb_5" to "cb_17" means byId("cb_5") no longer hits the map and
        // takes the cb_ fallback path instead of returning CUSTOM_3.
        if (t.id != null) BY_ID.remove(t.id);
        // The id field is updated before the map insert, so customItemId and the map agree on the
        // new id once both steps are done.
        t.id = newId;
        BY_ID.put(newId, t);
    }

    /**
     * Runs once per constant during class initialization, before VALUES, FIRST_CUSTOM and the id
     * map exist, so it only stores its arguments.
     */
    BlockType(String id, Shape shape, Visual visual, boolean emissive) {
        this.id = id; this.shape = shape; this.visual = visual; this.emissive = emissive;
    }

    /** Resolve a stored id; registered ids win, {@code cb_} ids go through CustomBlocks, unknown
     *  wool/glass variants fall back to the base block, anything else is AIR. */
    public static BlockType byId(String id) {
        // ConcurrentHashMap rejects null keys, so null must be turned away before the map lookup.
        if (id == null) return AIR;
        BlockType t = BY_ID.get(id);
        // Exact matches come first, so a registered id such as "wool_red" or "cb_17" resolves to
        // its own type before any prefix rule is tried.
        if (t != null) return t;
        if (id.startsWith("cb_")) {
            // Only unregistered cb_ ids reach here. The digits after the prefix are passed to
            // CustomBlocks.typeFor, and text that is not an int, such as "cb_x", resolves to AIR.
            try { return CustomBlocks.typeFor(Integer.parseInt(id.substring(3))); } catch (NumberFormatException e) { return AIR; }
        }
        // Unregistered variants degrade to the base block; for example, "wool_teal" becomes WOOL
        // and "glass_teal" becomes GLASS.
        if (id.startsWith("wool_")) return WOOL;
        if (id.startsWith("glass_")) return GLASS;
        return AIR;
    }

    /** Resolve an ordinal; out-of-range values degrade to AIR. */
    public static BlockType byOrdinal(int ordinal) {
        // Range check against the cached array instead of values(), which would copy it each call;
        // for example, -1 and 180 both return AIR.
        return (ordinal >= 0 && ordinal < VALUES.length) ? VALUES[ordinal] : AIR;
    }
}
