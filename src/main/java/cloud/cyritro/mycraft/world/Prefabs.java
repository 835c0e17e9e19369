/*
 * Parses the prefab catalog JSON into Prefab records, kept in an insertion-ordered map behind the
 * class lock, and publishes the land price and build types through volatile fields. load replaces
 * the whole catalog and sets loaded, and until it runs every lookup finds nothing. Lookups accept
 * a catalog id or the same id with the "prefab_" prefix. Prefab.cells rotates the cell offsets by
 * quarter turns for placement, and width and depth give the matching footprint.
 */
package cloud.cyritro.mycraft.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Client-side view of the prefab catalog. */
public final class Prefabs {

    private Prefabs() {}

    /** Prefix of inventory item ids that name a prefab. */
    public static final String PREFIX = "prefab_";

    public static final class Cell {
        public final int x, y, z;        // local offsets
        public final String type;
        /** -1 = no facing */
        public final int facing;
        Cell(int x, int y, int z, String type, int facing) {
            this.x = x; this.y = y; this.z = z; this.type = type; this.facing = facing;
        }
    }

    public static final class Prefab {
        public final String id, name, category, description, icon;
        public final int w, h, d;
        public final long price;
        public final List<Cell> blocks;
        Prefab(String id, String name, String category, String description, String icon,
               int w, int h, int d, long price, List<Cell> blocks) {
            this.id = id; this.name = name; this.category = category;
            this.description = description; this.icon = icon;
            this.w = w; this.h = h; this.d = d; this.price = price; this.blocks = blocks;
        }

        /** Footprint after {@code rot} quarter-turns. */
        public int width(int rot)  { return (rot & 1) == 0 ? w : d; }
        public int depth(int rot)  { return (rot & 1) == 0 ? d : w; }

        /** Cells in world-aligned offsets for a rotation. */
        public List<Cell> cells(int rot) {
            // Normalised to 0..3, so -1 acts as 3.
            rot = Math.floorMod(rot, 4);
            List<Cell> out = new ArrayList<>(blocks.size());
            for (Cell c : blocks) {
                int x = c.x, z = c.z;
                int rx, rz;
                switch (rot) {
                    // Rotation 1 maps (x, z) to (d-1-z, x). With w = 3 and d = 5, cell (0, 0)
                    // becomes (4, 0) and cell (2, 4) becomes (0, 2), all inside width(1) = 5 by
                    // depth(1) = 3.
                    case 1:  rx = d - 1 - z; rz = x; break;
                    case 2:  rx = w - 1 - x; rz = d - 1 - z; break;
                    case 3:  rx = z; rz = w - 1 - x; break;
                    default: rx = x; rz = z; break;
                }
                out.add(new Cell(rx, c.y, rz, c.type,
                        c.facing < 0 ? -1 : (c.facing + rot) % 4));
            }
            return out;
        }
    }

    private static final Map<String, Prefab> ALL = new LinkedHashMap<>();
    public static volatile boolean loaded;
    /**
     * Defaults to 250 until a catalog supplies land_price.
     */
    public static volatile long landPrice = 250;
    /** Build types in the order they were loaded. */
    public static volatile List<String> buildTypes = Collections.emptyList();

    public static synchronized void load(JsonObject o) {
        if (o == null || !o.has("prefabs")) return;
        // The old catalog is cleared before parsing. If a malformed entry throws from Gson, the
        // catalog stays partly filled and loaded keeps its previous value.
        ALL.clear();
        for (JsonElement e : o.getAsJsonArray("prefabs")) {
            JsonObject p = e.getAsJsonObject();
            JsonArray sz = p.getAsJsonArray("size");
            List<Cell> cells = new ArrayList<>();
            for (JsonElement be : p.getAsJsonArray("blocks")) {
                JsonArray b = be.getAsJsonArray();
                int facing = -1;
                // Each block is an array [x, y, z, type], with an optional fifth element that is
                // an object carrying "facing".
                if (b.size() > 4 && b.get(4).isJsonObject()
                        && b.get(4).getAsJsonObject().has("facing")) {
                    facing = b.get(4).getAsJsonObject().get("facing").getAsInt();
                }
                cells.add(new Cell(b.get(0).getAsInt(), b.get(1).getAsInt(),
                        b.get(2).getAsInt(), b.get(3).getAsString(), facing));
            }
            String id = p.get("id").getAsString();
            // A duplicate id replaces the earlier prefab but keeps its original position in the
            // iteration order.
            ALL.put(id, new Prefab(id, p.get("name").getAsString(),
                    p.get("category").getAsString(), p.get("description").getAsString(),
                    p.get("icon").getAsString(), sz.get(0).getAsInt(), sz.get(1).getAsInt(),
                    sz.get(2).getAsInt(), p.get("price").getAsLong(), cells));
        }
        // If land_price or types is absent, the previous value is kept.
        if (o.has("land_price")) landPrice = o.get("land_price").getAsLong();
        if (o.has("types")) {
            List<String> t = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("types")) t.add(e.getAsString());
            // The new list is published with a single volatile write, so readers never see it
            // half-built.
            buildTypes = t;
        }
        loaded = true;
    }

    public static boolean isPrefab(String itemId) {
        return itemId != null && itemId.startsWith(PREFIX);
    }

    /** By catalog id or by inventory item id. */
    public static synchronized Prefab get(String idOrItem) {
        if (idOrItem == null) return null;
        // Example: "prefab_hut" and "hut" find the same entry.
        return ALL.get(idOrItem.startsWith(PREFIX) ? idOrItem.substring(PREFIX.length()) : idOrItem);
    }

    public static synchronized List<Prefab> all() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(ALL.values());
    }

    /** Inventory item ids of all loaded prefabs. */
    public static synchronized List<String> itemIds() {
        List<String> out = new ArrayList<>();
        for (String id : ALL.keySet()) out.add(PREFIX + id);
        return out;
    }

    /** Block type shown as a prefab's icon. */
    public static BlockType iconType(String itemId) {
        Prefab p = get(itemId);
        // An id that is not in the catalog is shown with the STONE_BRICKS icon.
        return p == null ? BlockType.STONE_BRICKS : BlockType.byId(p.icon);
    }
}
