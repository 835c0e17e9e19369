/*
 * Hands out BlockType slots from FIRST_CUSTOM upward to marketplace item ids and registers each
 * slot under "cb_" plus the id. For each new slot it starts an asynchronous texture fetch through
 * MarketTextures. When the JSON arrives, apply fills the slot's Info, writes the transparency and
 * glow flags onto the BlockType itself, marks the Info loaded and calls onLoaded. learn stores
 * item JSON with MarketTextures before resolving its type. The maps are concurrent, and the slot
 * counter is guarded by the class lock.
 */
package cloud.cyritro.mycraft.world;

import cloud.cyritro.mycraft.net.MarketTextures;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Maps marketplace item ids to local {@link BlockType} slots, and keeps the
 * decoded textures + rendering flags for those slots.
 *
 * Slots are handed out lazily in first-seen order and stay assigned for the
 * lifetime of the process.
 *
 * Textures are fetched asynchronously via {@link MarketTextures}; {@link #onLoaded}
 * fires once they are decoded.
 */
public final class CustomBlocks {

    private CustomBlocks() {}

    public static final class Info {
        public final int itemId;
        public volatile String name = "Custom block";
        /**
         * Written by the texture callback and read by other threads; volatile makes each write
         * visible to them.
         */
        public volatile byte[] side, top, bottom;   // decoded image bytes, null = not yet / failed
        public volatile boolean glow, transparent, loaded;
        Info(int itemId) { this.itemId = itemId; }
    }

    private static final Map<Integer, BlockType> byItem = new ConcurrentHashMap<>();
    private static final Map<BlockType, Info> infos = new ConcurrentHashMap<>();
    /**
     * Advanced only under the class lock and never decremented, so a slot is never handed out
     * twice.
     */
    private static int next = BlockType.FIRST_CUSTOM;

    /** Invoked when a custom type's textures finish loading. */
    public static volatile Consumer<BlockType> onLoaded = t -> {};

    /**
     * Resolve (and lazily register) the {@link BlockType} for an item id.
     * Returns {@link BlockType#AIR} for non-positive ids or once every slot
     * has been handed out.
     */
    public static BlockType typeFor(int itemId) {
        if (itemId <= 0) return BlockType.AIR;
        BlockType t = byItem.get(itemId);
        // Lock-free fast path. The check is repeated inside the lock so two threads resolving the
        // same id get one slot.
        if (t != null) return t;
        synchronized (CustomBlocks.class) {
            t = byItem.get(itemId);
            if (t != null) return t;
            // Once the slots run out, new ids get AIR and are not recorded, so each later call
            // repeats this check.
            if (next >= BlockType.VALUES.length) return BlockType.AIR;
            t = BlockType.VALUES[next++];
            BlockType.register(t, "cb_" + itemId);
            Info info = new Info(itemId);
            infos.put(t, info);
            byItem.put(itemId, t);
        }
        BlockType slot = t;
        // The fetch starts outside the lock and only for a fresh registration, because earlier
        // paths have already returned.
        MarketTextures.get(itemId).thenAccept(tex -> apply(slot, tex));
        return t;
    }

    /** The decoded info for a type if it is a custom block. */
    public static Info info(BlockType t) { return t == null ? null : infos.get(t); }

    /** Display name. */
    public static String name(BlockType t) {
        Info i = infos.get(t);
        // Types without an Info fall back to their own id string.
        return i == null ? t.id : i.name;
    }

    /** Seed the texture cache from item data the caller already has. */
    public static BlockType learn(JsonObject item) {
        // Items without an "id" member map to AIR. The item is handed to MarketTextures before
        // typeFor starts a fetch.
        if (item == null || !item.has("id")) return BlockType.AIR;
        MarketTextures.put(item);
        return typeFor(item.get("id").getAsInt());
    }

    private static void apply(BlockType t, JsonObject tex) {
        Info i = infos.get(t);
        // A null texture result leaves the Info unloaded, and onLoaded never fires for it.
        if (i == null || tex == null) return;
        String n = MarketTextures.str(tex, "name");
        if (n != null && !n.isEmpty()) i.name = n;
        JsonObject p = tex.has("props") && tex.get("props").isJsonObject()
                ? tex.getAsJsonObject("props") : null;
        i.glow = MarketTextures.flag(p, "glow");
        i.transparent = MarketTextures.flag(p, "transparent");
        JsonObject d = tex.has("data") && tex.get("data").isJsonObject()
                ? tex.getAsJsonObject("data") : null;
        i.side = MarketTextures.decodeDataUrl(MarketTextures.str(d, "side"));
        byte[] top = MarketTextures.decodeDataUrl(MarketTextures.str(d, "top"));
        byte[] bot = MarketTextures.decodeDataUrl(MarketTextures.str(d, "bottom"));
        // A missing or undecodable top or bottom image falls back to the side image, which may
        // itself be null.
        i.top = top != null ? top : i.side;
        i.bottom = bot != null ? bot : i.side;
        // Reflect the rendering flags on the type itself so the mesher needs no
        // lookup.
        t.visual = i.transparent ? BlockType.Visual.TRANSPARENT : BlockType.Visual.OPAQUE;
        // Chunk.emissives lists built before this line keep the old flag until recomputeEmissives
        // runs.
        t.emissive = i.glow;
        i.loaded = true;
        // loaded is set first, so the listener sees a complete Info. The listener runs on the
        // thread that executes the fetch callback.
        onLoaded.accept(t);
    }
}
