/*
 * Stand-in for CloudLife's web game server: one process on this machine, all state in memory. It
 * answers the requests the client sends (site forms on index.php, cb_action calls, and game
 * actions on ?page=cloudlife) from its own accounts, sessions, worlds, blocks, chat, market and
 * land, with terrain made from a function of (x, z). It is not the real server; it does the plain
 * version of each job so the client can be played and tested here.
 *
 * Start: GameServerStandIn [PORT] (default 8080), then type the printed address into the login
 * screen's Server URL field, or pass it as the game's first argument.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class GameServerStandIn {
    static final int START_BALANCE = 1000;
    static final int LAND_PRICE = 250;
    static final int BLOCK_PRICE = 1;
    static final int TARDIS_WORLD_BASE = 1000;
    static final long MUSIC_MS = 3000;
    static final int HUT_PRICE = 120;

    /** A signed-up player, with everything the server keeps about them. */
    static final class Account {
        int id;
        String name, password, email;
        long balance = START_BALANCE;
        final Set<Integer> owned = new LinkedHashSet<>();
        int equippedSkin;
        JsonObject prefs = defaultPrefs();
        int world = 1;
        final Map<Integer, double[]> positions = new HashMap<>();
        long seenAt;
        String lastMessage;
        long lastMessageAt;
        boolean fly;
        int[] tardis;          // {world, x, y, z} of the exterior, null until created
        final List<JsonObject> waypoints = new ArrayList<>();
    }

    /** The official world, a realm, or a TARDIS interior. */
    static final class WorldInfo {
        int id, maxPlayers = 20;
        String name, owner, password, weather = "dynamic", timeMode = "cycle", status = "active";
        String banner = "#6366f1", motd = "", surface = "grass", sub = "dirt";
        int timeHour = 12;
        boolean realm, allowFly = true;
        final JsonArray npcs = new JsonArray();
    }

    /** A claimed chunk of land. */
    static final class Land {
        String owner, name;
        boolean fly, build;
    }

    /** A market item: a block (three face colours) or a skin (one colour). */
    static final class Item {
        int id, price, sales, color;
        String name, kind, creator;
        boolean glow, transparent;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Account> accountsById = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> handoffs = new HashMap<>();
    private final Set<String> claimedHandoffs = new LinkedHashSet<>();
    private final Map<Integer, WorldInfo> worlds = new LinkedHashMap<>();
    /** "world:cx:cz" -> ("x:y:z" -> block object as sent in get_chunk). */
    private final Map<String, Map<String, JsonObject>> edits = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, Land> land = new HashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final List<JsonObject> chat = new ArrayList<>();
    private int nextAccountId = 1, nextChatId = 1, nextTardisId = 1;
    private HttpServer http;
    private byte[] music;

    public static void main(String[] args) throws IOException {
        GameServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("CloudLife stand-in server at " + server.baseUrl());
    }

    /** Starts on 127.0.0.1:port; port 0 takes a free one. */
    public static GameServerStandIn start(int port) throws IOException {
        GameServerStandIn s = new GameServerStandIn();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    GameServerStandIn() {
        WorldInfo official = world(1, "Official world");
        official.realm = false;
        WorldInfo garden = world(2, "Sky Garden");
        garden.owner = "Ada";
        garden.weather = "snow";
        garden.timeMode = "day";
        garden.allowFly = false;
        garden.banner = "#22c55e";
        garden.motd = "Snowy gardens, no flying";
        garden.surface = "snow";
        JsonObject guide = new JsonObject();
        guide.addProperty("id", 1);
        guide.addProperty("name", "Guide Ada");
        guide.addProperty("x", 4);
        guide.addProperty("y", 67);
        guide.addProperty("z", 4);
        guide.addProperty("yaw", 0);
        guide.addProperty("behavior", "idle");
        JsonArray dialog = new JsonArray();
        dialog.add("Welcome to the Sky Garden!");
        dialog.add("Mind the snow.");
        guide.add("dialog", dialog);
        guide.addProperty("skin_item_id", 0);
        garden.npcs.add(guide);
        WorldInfo market = world(3, "Night Market");
        market.owner = "Ada";
        market.password = "moon";
        market.weather = "rain";
        market.timeMode = "night";
        market.banner = "#a855f7";
        market.motd = "Ask Ada for the password";
        market.surface = "sand";
        WorldInfo ruins = world(4, "Old Ruins");
        ruins.owner = "Bob";
        ruins.status = "archived";
        Land square = new Land();
        square.owner = "Mayor";
        square.name = "Town Square";
        land.put("1:3:3", square);
        item(101, "Ruby Block", "block", 50, 0xcc2233, false, false);
        item(102, "Sky Tile", "block", 80, 0x55aaff, false, true);
        item(103, "Glow Cube", "block", 120, 0xffdd44, true, false);
        item(104, "Golden Throne", "block", 5000, 0xd4af37, false, false);
        item(201, "Red Hoodie", "skin", 150, 0xdd3333, false, false);
        item(202, "Ocean Suit", "skin", 200, 0x2266cc, false, false);
        try {
            music = Files.readAllBytes(Path.of("stubs", "tone.mp3"));
        } catch (IOException e) {
            music = new byte[0];
        }
    }

    private WorldInfo world(int id, String name) {
        WorldInfo w = new WorldInfo();
        w.id = id;
        w.name = name;
        w.realm = true;
        worlds.put(id, w);
        return w;
    }

    private void item(int id, String name, String kind, int price, int color, boolean glow, boolean transparent) {
        Item it = new Item();
        it.id = id;
        it.name = name;
        it.kind = kind;
        it.price = price;
        it.color = color;
        it.glow = glow;
        it.transparent = transparent;
        it.creator = "Studio";
        items.put(id, it);
    }

    static JsonObject defaultPrefs() {
        JsonObject start = new JsonObject();
        start.addProperty("spawn_mode", "last");
        start.addProperty("show_start", true);
        start.addProperty("hud", true);
        JsonArray hotbar = new JsonArray();
        hotbar.add(JsonNull.INSTANCE);
        for (String t : new String[]{"grass", "stone", "wood", "glass", "door_bottom", "torch", "stairs_stone", "portal", "tardis"}) hotbar.add(t);
        JsonObject p = new JsonObject();
        p.add("start", start);
        p.add("hotbar", hotbar);
        return p;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String sid = cookie(ex, "PHPSESSID");
            if (sid == null) {
                sid = hex(16);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
            }
            if (path.endsWith("/music/tone.mp3")) {
                send(ex, 200, "audio/mpeg", music);
                return;
            }
            if (query.containsKey("oauth_start")) {
                send(ex, 200, "text/html; charset=utf-8", oauthPage(query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject reply;
            synchronized (this) {
                if ("cloudlife".equals(query.get("page"))) {
                    reply = game(sid, fields(ex, body));
                } else if (query.containsKey("cb_action")) {
                    Account a = sessions.get(sid);
                    JsonObject in = "POST".equals(ex.getRequestMethod()) && body.length > 0
                            ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                    reply = a == null ? fail("Please sign in", "login_required", true) : cb(a, query.get("cb_action"), query, in);
                } else {
                    reply = site(sid, fields(ex, body));
                }
            }
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", fail(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    /** Form fields of a multipart or url-encoded body. */
    private static Map<String, String> fields(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (type == null || !type.startsWith("multipart/form-data")) return parseUrlEncoded(text);
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> out = new HashMap<>();
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4);
            out.put(key, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return out;
    }

    private static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        o.addProperty("message", error);
        return o;
    }

    static JsonObject fail(String error, String flag, boolean value) {
        JsonObject o = fail(error);
        o.addProperty(flag, value);
        return o;
    }

    // ------------------------------------------------------------------ site forms

    private JsonObject site(String sid, Map<String, String> f) {
        if (f.containsKey("login_submit")) {
            Account a = accounts.get(f.getOrDefault("username", "").toLowerCase(Locale.ROOT));
            if (a == null || !a.password.equals(f.get("password"))) return fail("Invalid username or password");
            sessions.put(sid, a);
            return ok();
        }
        if (f.containsKey("register_submit")) {
            String name = f.getOrDefault("username", "").trim();
            if (name.length() < 3) return fail("Username must be at least 3 characters");
            if (accounts.containsKey(name.toLowerCase(Locale.ROOT))) return fail("Username already taken");
            if (!f.getOrDefault("email", "").contains("@")) return fail("Enter a valid email address");
            String pw = f.getOrDefault("passwordr", "");
            if (pw.length() < 8) return fail("Password must be at least 8 characters");
            if (!pw.equals(f.get("confirm_password"))) return fail("Passwords do not match");
            sessions.put(sid, register(name, pw, f.get("email")));
            return ok();
        }
        String action = f.getOrDefault("action", "");
        if ("linked_providers".equals(action)) {
            JsonObject providers = new JsonObject();
            for (String p : new String[]{"google", "steam"}) {
                JsonObject one = new JsonObject();
                one.addProperty("configured", true);
                providers.add(p, one);
            }
            JsonObject o = ok();
            o.add("providers", providers);
            return o;
        }
        if ("oauth_handoff_claim".equals(action)) {
            String token = f.getOrDefault("handoff", "");
            if (claimedHandoffs.contains(token)) return fail("This sign-in was already used");
            Account a = handoffs.remove(token);
            if (a == null) {
                JsonObject o = ok();
                o.addProperty("success", false);
                o.addProperty("pending", true);
                return o;
            }
            claimedHandoffs.add(token);
            sessions.put(sid, a);
            return ok();
        }
        return fail("Unknown request");
    }

    private Account register(String name, String password, String email) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.name = name;
        a.password = password;
        a.email = email;
        accounts.put(name.toLowerCase(Locale.ROOT), a);
        accountsById.put(a.id, a);
        return a;
    }

    /** The provider's page in the browser: signing in there completes the app's handoff. */
    private String oauthPage(Map<String, String> q) {
        String provider = q.get("oauth_start").replaceAll("[^a-z]", "");
        String token = q.getOrDefault("handoff", "");
        if (!token.matches("[0-9a-f]{64}")) return "<html><body>Bad sign-in link.</body></html>";
        synchronized (this) {
            String name = provider + "_player";
            Account a = accounts.get(name);
            if (a == null) a = register(name, hex(12), name + "@example.invalid");
            handoffs.put(token, a);
            return "<html><body>Signed in with " + provider + " as " + a.name
                    + ". You can go back to " + q.getOrDefault("app", "the app") + ".</body></html>";
        }
    }

    // ------------------------------------------------------------------ game actions

    private JsonObject game(String sid, Map<String, String> f) {
        String action = f.getOrDefault("mycraft_action", "");
        if ("get_server_time".equals(action)) {
            JsonObject o = ok();
            o.addProperty("server_time", System.currentTimeMillis());
            return o;
        }
        if ("auth_existing".equals(action)) return authExisting(sid);
        Account a = tokens.get(f.get("token"));
        if (a == null) return fail("Invalid token");
        a.seenAt = System.currentTimeMillis();
        switch (action) {
            case "heartbeat": {
                JsonObject m = new JsonObject();
                m.addProperty("key", "tone-" + a.world);
                m.addProperty("url", "music/tone.mp3");
                m.addProperty("duration_ms", MUSIC_MS);
                JsonObject cb = new JsonObject();
                cb.add("music", m);
                JsonObject o = ok();
                o.add("cb", cb);
                return o;
            }
            case "get_position": {
                double[] p = position(a);
                JsonObject o = ok();
                o.add("position", xyz(p[0], p[1], p[2]));
                o.addProperty("world_id", a.world);
                o.add("world_flags", flags(a.world));
                return o;
            }
            case "update_position":
                a.positions.put(a.world, new double[]{num(f, "x"), num(f, "y"), num(f, "z")});
                return ok();
            case "get_players":
                return players(a);
            case "get_player_state": {
                JsonObject st = new JsonObject();
                st.addProperty("current_world_id", a.world);
                JsonObject o = ok();
                o.add("state", st);
                return o;
            }
            case "get_chunk":
                return chunk(a.world, (int) num(f, "chunk_x"), (int) num(f, "chunk_z"));
            case "check_chunk_updates":
                return chunkUpdates(a.world, f);
            case "place_block":
                return place(a, (int) num(f, "x"), (int) num(f, "y"), (int) num(f, "z"), f.get("block_type"), f.get("metadata"));
            case "toggle_door":
                return toggleDoor(a, (int) num(f, "x"), (int) num(f, "y"), (int) num(f, "z"));
            case "use_portal":
                return usePortal(a, (int) num(f, "x"), (int) num(f, "y"), (int) num(f, "z"));
            case "enter_tardis":
                return enterTardis(a, (int) num(f, "x"), (int) num(f, "y"), (int) num(f, "z"));
            case "tardis_create":
                return createTardis(a, (int) num(f, "x"), (int) num(f, "y"), (int) num(f, "z"));
            case "tardis_waypoints_list": {
                JsonObject o = ok();
                JsonArray list = new JsonArray();
                a.waypoints.forEach(list::add);
                o.add("waypoints", list);
                return o;
            }
            case "tardis_waypoint_save":
                return saveWaypoint(a, f.getOrDefault("name", "").trim());
            case "tardis_travel":
                return travel(a, f.getOrDefault("selector", ""));
            case "text_command":
                return command(a, f.getOrDefault("command", "").trim());
            case "get_global_chat": {
                long last = (long) num(f, "last_id");
                JsonArray list = new JsonArray();
                // The asker's own lines are left out: the client shows them as they are sent.
                for (JsonObject m : chat) {
                    if (m.get("id").getAsLong() > last && !m.get("username").getAsString().equals(a.name)) list.add(m);
                }
                JsonObject o = ok();
                o.add("messages", list);
                return o;
            }
            default:
                return fail("Unknown action " + action);
        }
    }

    private static double num(Map<String, String> f, String key) {
        try {
            return Double.parseDouble(f.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject xyz(double x, double y, double z) {
        JsonObject p = new JsonObject();
        p.addProperty("x", x);
        p.addProperty("y", y);
        p.addProperty("z", z);
        return p;
    }

    private static JsonObject flags(int world) {
        JsonObject f = new JsonObject();
        f.addProperty("tardis_interior", world >= TARDIS_WORLD_BASE);
        return f;
    }

    /** Eye height above the block a player stands on, in wire coordinates (render - 0.5). */
    static double standY(int groundY) {
        return groundY + 1 + 1.6 - 0.5;
    }

    private double[] position(Account a) {
        double[] p = a.positions.get(a.world);
        if (p != null) return p;
        if (a.world >= TARDIS_WORLD_BASE) return new double[]{6, standY(64), 6};
        return new double[]{0, standY(height(a.world, 0, 0)), 0};
    }

    private JsonObject players(Account me) {
        JsonArray list = new JsonArray();
        long now = System.currentTimeMillis();
        for (Account a : accountsById.values()) {
            if (a.world != me.world || a.seenAt == 0 || !a.positions.containsKey(a.world)) continue;
            double[] p = a.positions.get(a.world);
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("username", a.name);
            o.addProperty("x", p[0]);
            o.addProperty("y", p[1]);
            o.addProperty("z", p[2]);
            o.addProperty("yaw", 0);
            o.addProperty("is_online", now - a.seenAt < 30_000 ? "1" : "0");
            if (a.lastMessage != null && now - a.lastMessageAt < 8_000) o.addProperty("last_message", a.lastMessage);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("players", list);
        return o;
    }

    // ------------------------------------------------------------------ terrain and blocks

    /** Ground height of a column: gentle hills, flat floors inside TARDISes. */
    static int height(int world, int x, int z) {
        if (world >= TARDIS_WORLD_BASE) return 64;
        return 64 + (int) Math.round(3 * Math.sin(x / 9.0 + world) + 2 * Math.cos(z / 7.0));
    }

    static boolean tree(int world, int x, int z) {
        int lx = Math.floorMod(x, 16), lz = Math.floorMod(z, 16);
        if (world >= TARDIS_WORLD_BASE || lx < 2 || lx > 13 || lz < 2 || lz > 13) return false;
        if (Math.abs(x) < 8 && Math.abs(z) < 8) return false;
        return Math.floorMod(x * 73856093 ^ z * 19349663, 151) == 0;
    }

    private static String key(int world, int cx, int cz) {
        return world + ":" + cx + ":" + cz;
    }

    private String checksum(int world, int cx, int cz) {
        return "v" + versions.getOrDefault(key(world, cx, cz), 0);
    }

    private JsonObject chunk(int world, int cx, int cz) {
        WorldInfo info = worlds.get(world);
        JsonArray terrain = new JsonArray(), trees = new JsonArray(), blocks = new JsonArray();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = cx * 16 + lx, z = cz * 16 + lz;
                JsonObject t = new JsonObject();
                t.addProperty("x", x);
                t.addProperty("z", z);
                t.addProperty("height", height(world, x, z));
                t.addProperty("surface", world >= TARDIS_WORLD_BASE ? "stone_bricks" : info != null ? info.surface : "grass");
                t.addProperty("sub", info != null ? info.sub : "stone");
                terrain.add(t);
                if (tree(world, x, z)) {
                    JsonObject tr = new JsonObject();
                    tr.addProperty("x", x);
                    tr.addProperty("z", z);
                    tr.addProperty("y", height(world, x, z) + 1);
                    tr.addProperty("height", 4);
                    trees.add(tr);
                }
            }
        }
        if (world >= TARDIS_WORLD_BASE && cx == 0 && cz == 0) interior(blocks);
        edits.getOrDefault(key(world, cx, cz), Map.of()).values().forEach(blocks::add);
        JsonObject o = ok();
        o.addProperty("checksum", checksum(world, cx, cz));
        o.add("terrain", terrain);
        o.add("trees", trees);
        o.add("blocks", blocks);
        return o;
    }

    /** A TARDIS interior: a glass room on the floor, a lamp, and the exit door on the north wall. */
    private static void interior(JsonArray blocks) {
        for (int x = 2; x <= 10; x++) {
            for (int z = 2; z <= 10; z++) {
                for (int y = 65; y <= 68; y++) {
                    boolean wall = x == 2 || x == 10 || z == 2 || z == 10;
                    if (!wall && y < 68) continue;
                    if (x == 6 && z == 2 && y <= 66) continue;
                    blocks.add(block(x, y, z, y == 68 ? "stone_bricks" : "glass", null, 0));
                }
            }
        }
        blocks.add(block(9, 65, 9, "lamp", null, 0));
        for (int y = 65; y <= 66; y++) {
            JsonObject meta = new JsonObject();
            meta.addProperty("facing", 0);
            meta.addProperty("tardis_exit", true);
            blocks.add(block(6, y, 2, y == 65 ? "door_bottom" : "door_top", meta, 0));
        }
    }

    static JsonObject block(int x, int y, int z, String type, JsonObject meta, int placedBy) {
        JsonObject b = new JsonObject();
        b.addProperty("x", x);
        b.addProperty("y", y);
        b.addProperty("z", z);
        b.addProperty("block_type", type);
        if (meta != null) b.add("metadata", meta);
        if (placedBy > 0) b.addProperty("placed_by", placedBy);
        return b;
    }

    private JsonObject edit(int world, int x, int y, int z) {
        return edits.getOrDefault(key(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16)), Map.of()).get(x + ":" + y + ":" + z);
    }

    private void setBlock(int world, int x, int y, int z, String type, JsonObject meta, int placedBy) {
        String k = key(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        edits.computeIfAbsent(k, unused -> new LinkedHashMap<>()).put(x + ":" + y + ":" + z, block(x, y, z, type, meta, placedBy));
        versions.merge(k, 1, Integer::sum);
    }

    private JsonObject chunkUpdates(int world, Map<String, String> f) {
        JsonArray asked = JsonParser.parseString(f.getOrDefault("chunks", "[]")).getAsJsonArray();
        JsonObject known = JsonParser.parseString(f.getOrDefault("versions", "{}")).getAsJsonObject();
        JsonArray updated = new JsonArray();
        for (JsonElement e : asked) {
            int cx = e.getAsJsonObject().get("x").getAsInt(), cz = e.getAsJsonObject().get("z").getAsInt();
            JsonElement v = known.get(cx + "," + cz);
            if (v == null || v.isJsonNull() || !v.getAsString().equals(checksum(world, cx, cz))) {
                JsonObject c = new JsonObject();
                c.addProperty("x", cx);
                c.addProperty("z", cz);
                updated.add(c);
            }
        }
        JsonObject o = ok();
        o.add("updated_chunks", updated);
        return o;
    }

    /** Null when a may build at (x, z) of its world, else the refusal. */
    private JsonObject landRefusal(Account a, int world, int x, int z) {
        Land l = land.get(key(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        if (l == null || l.owner.equals(a.name) || l.build) return null;
        return fail("This land belongs to " + l.owner, "land_denied", true);
    }

    private JsonObject place(Account a, int x, int y, int z, String type, String metadata) {
        if (y < 1 || y > 255 || type == null || type.isEmpty()) return fail("Can't place there");
        JsonObject denied = landRefusal(a, a.world, x, z);
        if (denied != null) return denied;
        JsonObject meta = metadata == null || metadata.isEmpty() ? null : JsonParser.parseString(metadata).getAsJsonObject();
        setBlock(a.world, x, y, z, type, meta, a.id);
        return ok();
    }

    private JsonObject toggleDoor(Account a, int x, int y, int z) {
        JsonObject bottom = edit(a.world, x, y, z);
        if (a.world >= TARDIS_WORLD_BASE && x == 6 && y == 65 && z == 2) {
            int[] t = a.tardis;
            if (t == null) return fail("This TARDIS has no exterior");
            a.world = t[0];
            JsonObject o = teleport(a, t[1], standY(t[2] - 1), t[3] + 2, "You step out of the TARDIS");
            o.addProperty("world_id", a.world);
            o.add("world_flags", flags(a.world));
            return o;
        }
        if (bottom == null || !bottom.get("block_type").getAsString().startsWith("door")) return fail("No door here");
        JsonObject denied = landRefusal(a, a.world, x, z);
        if (denied != null) return denied;
        for (int dy = 0; dy <= 1; dy++) {
            JsonObject half = edit(a.world, x, y + dy, z);
            if (half == null || !half.get("block_type").getAsString().startsWith("door")) continue;
            JsonObject meta = half.has("metadata") ? half.getAsJsonObject("metadata").deepCopy() : new JsonObject();
            meta.addProperty("open", !(meta.has("open") && meta.get("open").getAsBoolean()));
            setBlock(a.world, x, y + dy, z, half.get("block_type").getAsString(), meta, a.id);
        }
        return ok();
    }

    private JsonObject teleport(Account a, double x, double y, double z, String message) {
        a.positions.put(a.world, new double[]{x, y, z});
        JsonObject o = ok();
        o.addProperty("message", message);
        o.addProperty("action", "teleport");
        o.add("position", xyz(x, y, z));
        return o;
    }

    private JsonObject usePortal(Account a, int x, int y, int z) {
        JsonObject b = edit(a.world, x, y, z);
        if (b == null || !"portal".equals(b.get("block_type").getAsString())) return fail("No portal here");
        int target = a.world == 1 ? 2 : 1;
        a.world = target;
        JsonObject o = teleport(a, 0, standY(height(target, 0, 0)), 0, "The portal takes you to " + worlds.get(target).name);
        o.addProperty("world_id", target);
        o.add("world_flags", flags(target));
        return o;
    }

    private Account tardisAt(int world, int x, int y, int z) {
        for (Account a : accountsById.values()) {
            int[] t = a.tardis;
            if (t != null && t[0] == world && t[1] == x && t[2] == y && t[3] == z) return a;
        }
        return null;
    }

    private JsonObject enterTardis(Account a, int x, int y, int z) {
        Account owner = tardisAt(a.world, x, y, z);
        if (owner == null) return fail("No TARDIS found here");
        if (owner != a) return fail("This TARDIS belongs to " + owner.name);
        a.world = TARDIS_WORLD_BASE + a.id;
        JsonObject o = teleport(a, 6, standY(64), 6, "Welcome aboard your TARDIS");
        o.addProperty("world_id", a.world);
        o.add("world_flags", flags(a.world));
        return o;
    }

    /** Makes the TARDIS block at (x, y, z) the player's TARDIS; one they already had moves here. */
    private JsonObject createTardis(Account a, int x, int y, int z) {
        JsonObject b = edit(a.world, x, y, z);
        if (b == null || !"tardis".equals(b.get("block_type").getAsString())) return fail("Place a TARDIS block first");
        if (tardisAt(a.world, x, y, z) != null) return fail("That TARDIS already has an owner");
        boolean moved = a.tardis != null;
        if (moved) setBlock(a.tardis[0], a.tardis[1], a.tardis[2], a.tardis[3], "air", null, a.id);
        a.tardis = new int[]{a.world, x, y, z};
        JsonObject o = ok();
        o.addProperty("message", moved ? "Your TARDIS has moved here" : "TARDIS created");
        return o;
    }

    private JsonObject saveWaypoint(Account a, String name) {
        if (a.tardis == null) return fail("You have no TARDIS");
        if (name.isEmpty()) return fail("Name the waypoint");
        JsonObject w = new JsonObject();
        w.addProperty("name", name);
        w.addProperty("world_id", a.tardis[0]);
        w.addProperty("x", a.tardis[1]);
        w.addProperty("y", a.tardis[2]);
        w.addProperty("z", a.tardis[3]);
        a.waypoints.add(w);
        JsonObject o = ok();
        o.addProperty("message", "Waypoint \"" + name + "\" saved");
        return o;
    }

    private JsonObject travel(Account a, String selector) {
        if (a.tardis == null) return fail("You have no TARDIS");
        int i;
        try {
            i = Integer.parseInt(selector.trim()) - 1;
        } catch (NumberFormatException e) {
            return fail("Choose a waypoint");
        }
        if (i < 0 || i >= a.waypoints.size()) return fail("No such waypoint");
        JsonObject w = a.waypoints.get(i);
        int[] to = {w.get("world_id").getAsInt(), w.get("x").getAsInt(), w.get("y").getAsInt(), w.get("z").getAsInt()};
        setBlock(a.tardis[0], a.tardis[1], a.tardis[2], a.tardis[3], "air", null, a.id);
        setBlock(to[0], to[1], to[2], to[3], "tardis", null, a.id);
        a.tardis = to;
        JsonObject o = ok();
        o.addProperty("message", "TARDIS travelled to " + w.get("name").getAsString());
        return o;
    }

    private JsonObject command(Account a, String command) {
        String[] w = command.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "/say": {
                String text = command.substring(4).trim();
                if (text.isEmpty()) return fail("Say something");
                JsonObject m = new JsonObject();
                m.addProperty("id", nextChatId++);
                m.addProperty("username", a.name);
                m.addProperty("message", text);
                chat.add(m);
                a.lastMessage = text;
                a.lastMessageAt = System.currentTimeMillis();
                return ok();
            }
            case "/tp":
                if (w.length < 4) return fail("Usage: /tp x y z");
                try {
                    return teleport(a, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), "Teleported");
                } catch (NumberFormatException e) {
                    return fail("Usage: /tp x y z");
                }
            case "/fly": {
                a.fly = !a.fly;
                JsonObject o = ok();
                o.addProperty("fly_enabled", a.fly);
                o.addProperty("message", "Fly " + (a.fly ? "enabled" : "disabled"));
                return o;
            }
            case "/weather": {
                if (w.length < 2) return fail("Usage: /weather rain|snow|clear");
                JsonObject o = ok();
                if ("clear".equalsIgnoreCase(w[1])) o.addProperty("action", "clearweather");
                else o.addProperty("weather", w[1].toLowerCase(Locale.ROOT));
                o.addProperty("message", "Weather: " + w[1]);
                return o;
            }
            case "/gamemode": {
                JsonObject o = ok();
                o.addProperty("action", "gamemode");
                o.addProperty("message", "Game mode: creative");
                return o;
            }
            default:
                return fail("Unknown command " + w[0]);
        }
    }

    // ------------------------------------------------------------------ cb actions

    private JsonObject cb(Account a, String action, Map<String, String> q, JsonObject in) {
        switch (action) {
            case "start_menu":
                return startMenu(a);
            case "prefs": {
                JsonObject o = ok();
                o.add("prefs", a.prefs.deepCopy());
                return o;
            }
            case "prefs_save":
                if (in.has("prefs") && in.get("prefs").isJsonObject()) a.prefs = in.getAsJsonObject("prefs");
                return ok();
            case "join_world":
                return join(a, in);
            case "browse_realms": {
                String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JsonArray list = new JsonArray();
                for (WorldInfo w : worlds.values()) {
                    if (w.realm && w.name.toLowerCase(Locale.ROOT).contains(needle)) list.add(realm(a, w));
                }
                JsonObject o = ok();
                o.add("realms", list);
                return o;
            }
            case "equip_skin": {
                int id = in.has("item_id") ? in.get("item_id").getAsInt() : 0;
                if (id != 0 && !a.owned.contains(id)) return fail("You don't own that skin");
                a.equippedSkin = id;
                return ok();
            }
            case "balance": {
                JsonObject o = ok();
                o.addProperty("balance", a.balance);
                return o;
            }
            case "locker": {
                JsonArray list = new JsonArray();
                for (int id : a.owned) {
                    Item it = items.get(id);
                    if (!q.containsKey("kind") || it.kind.equals(q.get("kind"))) list.add(item(a, it));
                }
                JsonObject o = ok();
                o.add("items", list);
                o.addProperty("equipped_skin", a.equippedSkin);
                return o;
            }
            case "market_browse": {
                String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JsonArray list = new JsonArray();
                for (Item it : items.values()) {
                    if (it.kind.equals(q.getOrDefault("kind", it.kind)) && it.name.toLowerCase(Locale.ROOT).contains(needle)) {
                        list.add(item(a, it));
                    }
                }
                JsonObject o = ok();
                o.add("items", list);
                o.addProperty("more", false);
                return o;
            }
            case "market_buy": {
                Item it = items.get(in.has("id") ? in.get("id").getAsInt() : 0);
                if (it == null) return fail("No such item");
                if (a.owned.contains(it.id)) return fail("You already own " + it.name);
                if (a.balance < it.price) return fail("Not enough CloudBits: " + it.name + " costs " + it.price + " CB");
                a.balance -= it.price;
                a.owned.add(it.id);
                it.sales++;
                JsonObject o = ok();
                o.addProperty("balance", a.balance);
                return o;
            }
            case "textures": {
                JsonObject textures = new JsonObject();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    Item it = id.matches("\\d+") ? items.get(Integer.parseInt(id)) : null;
                    if (it == null) continue;
                    JsonObject t = new JsonObject();
                    t.addProperty("name", it.name);
                    JsonObject props = new JsonObject();
                    props.addProperty("glow", it.glow);
                    props.addProperty("transparent", it.transparent);
                    t.add("props", props);
                    t.add("data", art(it));
                    textures.add(id, t);
                }
                JsonObject o = ok();
                o.add("textures", textures);
                return o;
            }
            case "skins_for_players": {
                JsonObject skins = new JsonObject();
                for (String id : q.getOrDefault("player_ids", "").split(",")) {
                    Account p = id.matches("\\d+") ? accountsById.get(Integer.parseInt(id)) : null;
                    if (p != null) skins.addProperty(id, p.equippedSkin);
                }
                JsonObject o = ok();
                o.add("skins", skins);
                o.addProperty("mine", a.equippedSkin);
                return o;
            }
            case "world_config":
                return worldConfig(parseInt(q.get("world_id"), a.world));
            case "land_near":
                return landNear(a, parseInt(q.get("world_id"), a.world), parseInt(q.get("chunk_x"), 0),
                        parseInt(q.get("chunk_z"), 0), parseInt(q.get("r"), 3));
            case "npc_talk":
                return npcTalk(a, in.has("npc_id") ? in.get("npc_id").getAsInt() : 0);
            case "build_prefabs":
                return prefabs();
            case "build_quote":
                return quote(a, in, cells(in));
            case "build_apply":
                return buildApply(a, in);
            default:
                return fail("Unknown cb_action " + action);
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private JsonObject startMenu(Account a) {
        JsonObject o = ok();
        o.addProperty("username", a.name);
        o.addProperty("balance", a.balance);
        long now = System.currentTimeMillis();
        o.addProperty("official_online", accountsById.values().stream().filter(p -> p.world == 1 && now - p.seenAt < 30_000).count());
        o.addProperty("current_world_id", a.world);
        JsonArray mine = new JsonArray(), featured = new JsonArray(), skins = new JsonArray();
        for (WorldInfo w : worlds.values()) {
            if (!w.realm) continue;
            if (a.name.equals(w.owner)) mine.add(realm(a, w));
            else featured.add(realm(a, w));
        }
        for (int id : a.owned) {
            Item it = items.get(id);
            if (!"skin".equals(it.kind)) continue;
            JsonObject s = new JsonObject();
            s.addProperty("id", it.id);
            s.addProperty("name", it.name);
            skins.add(s);
        }
        o.add("my_realms", mine);
        o.add("featured", featured);
        o.add("skins", skins);
        o.addProperty("equipped_skin", a.equippedSkin);
        return o;
    }

    private JsonObject realm(Account a, WorldInfo w) {
        JsonObject r = new JsonObject();
        r.addProperty("world_id", w.id);
        r.addProperty("name", w.name);
        r.addProperty("owner", w.owner);
        JsonObject tier = new JsonObject();
        tier.addProperty("name", "Free");
        r.add("tier_info", tier);
        long now = System.currentTimeMillis();
        r.addProperty("online", accountsById.values().stream().filter(p -> p.world == w.id && now - p.seenAt < 30_000).count());
        r.addProperty("max_players", w.maxPlayers);
        r.addProperty("status", w.status);
        r.addProperty("has_password", w.password != null);
        r.addProperty("role", a.name.equals(w.owner) ? "owner" : "visitor");
        r.addProperty("banner", w.banner);
        r.addProperty("motd", w.motd);
        return r;
    }

    private JsonObject join(Account a, JsonObject in) {
        int id = in.has("world_id") ? in.get("world_id").getAsInt() : 0;
        WorldInfo w = worlds.get(id);
        boolean ownTardis = id >= TARDIS_WORLD_BASE && id == TARDIS_WORLD_BASE + a.id && a.tardis != null;
        if ((w == null || !"active".equals(w.status)) && !ownTardis) return fail("World " + id + " not found");
        if (w != null && w.password != null && !a.name.equals(w.owner)) {
            String given = in.has("password") ? in.get("password").getAsString() : "";
            if (!w.password.equals(given)) return fail(given.isEmpty() ? "This realm needs a password" : "Wrong password");
        }
        a.world = id;
        if (in.has("spawn_mode") && "spawn".equals(in.get("spawn_mode").getAsString())) a.positions.remove(id);
        return ok();
    }

    private JsonObject worldConfig(int id) {
        JsonObject c = new JsonObject();
        WorldInfo w = worlds.get(id);
        c.addProperty("realm", w != null && w.realm);
        c.addProperty("name", w != null ? w.name : "TARDIS");
        c.addProperty("weather", w != null ? w.weather : "dynamic");
        c.addProperty("time_mode", w != null ? w.timeMode : "cycle");
        c.addProperty("time_hour", w != null ? w.timeHour : 12);
        c.add("npcs", w != null ? w.npcs : new JsonArray());
        c.addProperty("allow_fly", w == null || w.allowFly);
        JsonObject o = ok();
        o.add("config", c);
        return o;
    }

    private JsonObject landNear(Account a, int world, int cx, int cz, int r) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Land> e : land.entrySet()) {
            String[] k = e.getKey().split(":");
            int lx = Integer.parseInt(k[1]), lz = Integer.parseInt(k[2]);
            if (Integer.parseInt(k[0]) != world || Math.abs(lx - cx) > r || Math.abs(lz - cz) > r) continue;
            Land l = e.getValue();
            boolean mine = l.owner.equals(a.name);
            JsonObject o = new JsonObject();
            o.addProperty("chunk_x", lx);
            o.addProperty("chunk_z", lz);
            o.addProperty("owner", l.owner);
            if (l.name != null) o.addProperty("name", l.name);
            JsonObject can = new JsonObject();
            can.addProperty("fly", mine || l.fly);
            can.addProperty("build", mine || l.build);
            o.add("can", can);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("land", list);
        return o;
    }

    private JsonObject npcTalk(Account a, int npcId) {
        WorldInfo w = worlds.get(a.world);
        if (w != null) {
            for (JsonElement e : w.npcs) {
                JsonObject n = e.getAsJsonObject();
                if (n.get("id").getAsInt() != npcId) continue;
                JsonArray dialog = n.getAsJsonArray("dialog");
                JsonObject o = ok();
                o.addProperty("message", n.get("name").getAsString() + ": "
                        + dialog.get(Math.floorMod(nextChatId++, dialog.size())).getAsString());
                return o;
            }
        }
        return fail("Nobody to talk to here");
    }

    // ------------------------------------------------------------------ market art

    private JsonObject item(Account a, Item it) {
        JsonObject o = new JsonObject();
        o.addProperty("id", it.id);
        o.addProperty("name", it.name);
        o.addProperty("kind", it.kind);
        o.addProperty("official", true);
        o.addProperty("creator", it.creator);
        o.addProperty("sales", it.sales);
        o.addProperty("price", it.price);
        o.addProperty("owned", a.owned.contains(it.id));
        o.add("data", art(it));
        return o;
    }

    /** Solid-colour PNGs as data URLs: three 16x16 faces for a block, one 64x64 sheet for a skin. */
    private static JsonObject art(Item it) {
        JsonObject d = new JsonObject();
        if ("skin".equals(it.kind)) {
            d.addProperty("skin", png(64, 64, it.color));
        } else {
            d.addProperty("side", png(16, 16, it.color));
            d.addProperty("top", png(16, 16, lighter(it.color)));
            d.addProperty("bottom", png(16, 16, it.color));
        }
        return d;
    }

    private static int lighter(int rgb) {
        int r = Math.min(255, (rgb >> 16 & 255) + 40), g = Math.min(255, (rgb >> 8 & 255) + 40), b = Math.min(255, (rgb & 255) + 40);
        return r << 16 | g << 8 | b;
    }

    private static String png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xff000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ------------------------------------------------------------------ building

    /** The one prefab: a 5x4x5 wooden hut with a door in its front wall and a brick roof. */
    static JsonObject hut() {
        JsonArray blocks = new JsonArray();
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                for (int y = 0; y < 4; y++) {
                    boolean wall = x == 0 || x == 4 || z == 0 || z == 4;
                    String type = y == 3 ? "bricks" : wall ? "wood" : null;
                    if (x == 2 && z == 0 && y < 2) type = y == 0 ? "door_bottom" : "door_top";
                    if (type == null) continue;
                    JsonArray c = new JsonArray();
                    c.add(x);
                    c.add(y);
                    c.add(z);
                    c.add(type);
                    if (type.startsWith("door")) {
                        JsonObject m = new JsonObject();
                        m.addProperty("facing", 0);
                        c.add(m);
                    }
                    blocks.add(c);
                }
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", "hut");
        p.addProperty("name", "Wooden Hut");
        p.addProperty("category", "houses");
        p.addProperty("description", "A small wooden hut with a door and a brick roof.");
        p.addProperty("icon", "wood");
        JsonArray size = new JsonArray();
        size.add(5);
        size.add(4);
        size.add(5);
        p.add("size", size);
        p.addProperty("price", HUT_PRICE);
        p.add("blocks", blocks);
        return p;
    }

    private JsonObject prefabs() {
        JsonArray list = new JsonArray();
        list.add(hut());
        JsonArray types = new JsonArray();
        for (String t : new String[]{"stone", "stone_bricks", "bricks", "wood", "glass", "sand", "dirt", "grass", "snow", "wool"}) types.add(t);
        JsonObject o = ok();
        o.add("prefabs", list);
        o.addProperty("land_price", LAND_PRICE);
        o.add("types", types);
        return o;
    }

    /** The cells a build body asks for, as {x, y, z, type, meta-or-null}, or null when malformed. */
    private static List<Object[]> cells(JsonObject in) {
        List<Object[]> out = new ArrayList<>();
        if (in.has("prefab")) {
            JsonObject p = hut();
            if (!"hut".equals(in.get("prefab").getAsString())) return null;
            int ox = in.get("x").getAsInt(), oy = in.get("y").getAsInt(), oz = in.get("z").getAsInt();
            int rot = Math.floorMod(in.has("rot") ? in.get("rot").getAsInt() : 0, 4);
            int w = 5, d = 5;
            int rw = (rot & 1) == 0 ? w : d, rd = (rot & 1) == 0 ? d : w;
            for (int x = 0; x < rw; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < rd; z++) out.add(new Object[]{ox + x, oy + y, oz + z, "air", null});
            for (JsonElement e : p.getAsJsonArray("blocks")) {
                JsonArray c = e.getAsJsonArray();
                int x = c.get(0).getAsInt(), z = c.get(2).getAsInt();
                int rx = rot == 1 ? d - 1 - z : rot == 2 ? w - 1 - x : rot == 3 ? z : x;
                int rz = rot == 1 ? x : rot == 2 ? d - 1 - z : rot == 3 ? w - 1 - x : z;
                JsonObject meta = null;
                if (c.size() > 4) {
                    meta = new JsonObject();
                    meta.addProperty("facing", (c.get(4).getAsJsonObject().get("facing").getAsInt() + rot) % 4);
                }
                out.add(new Object[]{ox + rx, oy + c.get(1).getAsInt(), oz + rz, c.get(3).getAsString(), meta});
            }
            return out;
        }
        if (!in.has("palette") || !in.has("cells")) return null;
        JsonArray palette = in.getAsJsonArray("palette");
        for (JsonElement e : in.getAsJsonArray("cells")) {
            JsonArray c = e.getAsJsonArray();
            JsonElement pe = palette.get(c.get(3).getAsInt());
            String type = pe.isJsonObject() ? pe.getAsJsonObject().get("t").getAsString() : pe.getAsString();
            JsonObject meta = pe.isJsonObject() && pe.getAsJsonObject().has("m") ? pe.getAsJsonObject().getAsJsonObject("m") : null;
            out.add(new Object[]{c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt(), type, meta});
        }
        return out;
    }

    /** Prices a build: blocks, prefab and the unclaimed land it needs; fails on others' land. */
    private JsonObject quote(Account a, JsonObject in, List<Object[]> cells) {
        if (cells == null) return fail("Nothing to build");
        int world = a.world;
        long blockCost = 0;
        int count = 0;
        Set<String> buy = new LinkedHashSet<>(), touched = new LinkedHashSet<>();
        for (Object[] c : cells) {
            int x = (int) c[0], z = (int) c[2];
            if (!"air".equals(c[3])) {
                count++;
                blockCost += BLOCK_PRICE;
            }
            String chunk = Math.floorDiv(x, 16) + ":" + Math.floorDiv(z, 16);
            touched.add(chunk);
            Land l = land.get(world + ":" + chunk);
            if (l == null) buy.add(chunk);
            else if (!l.owner.equals(a.name)) return fail("Part of this build is on " + l.owner + "'s land");
        }
        if (in.has("prefab")) blockCost = HUT_PRICE;
        long landCost = (long) LAND_PRICE * buy.size();
        long total = blockCost + landCost;
        JsonObject o = ok();
        o.addProperty("total", total);
        o.addProperty("blocks", count);
        o.addProperty("land_cost", landCost);
        JsonArray chunks = new JsonArray();
        for (String ch : buy) {
            String[] k = ch.split(":");
            JsonObject c = new JsonObject();
            c.addProperty("chunk_x", Integer.parseInt(k[0]));
            c.addProperty("chunk_z", Integer.parseInt(k[1]));
            chunks.add(c);
        }
        o.add("chunks_to_buy", chunks);
        String tool = in.has("tool") ? in.get("tool").getAsString() : "build";
        o.addProperty("label", in.has("prefab") ? "Wooden Hut" : tool.substring(0, 1).toUpperCase(Locale.ROOT) + tool.substring(1));
        o.addProperty("can_afford", a.balance >= total);
        o.addProperty("balance", a.balance);
        JsonArray all = new JsonArray();
        for (String ch : touched) {
            String[] k = ch.split(":");
            JsonArray c = new JsonArray();
            c.add(Integer.parseInt(k[0]));
            c.add(Integer.parseInt(k[1]));
            all.add(c);
        }
        o.add("chunks", all);
        return o;
    }

    private JsonObject buildApply(Account a, JsonObject in) {
        List<Object[]> cells = cells(in);
        JsonObject q = quote(a, in, cells);
        if (!q.get("success").getAsBoolean()) return q;
        long total = q.get("total").getAsLong();
        if (!in.has("expect_total") || in.get("expect_total").getAsLong() != total) {
            q.addProperty("repriced", true);
            return q;
        }
        if (a.balance < total) return fail("Not enough CloudBits: this build costs " + total + " CB");
        a.balance -= total;
        for (JsonElement e : q.getAsJsonArray("chunks_to_buy")) {
            Land l = new Land();
            l.owner = a.name;
            land.put(a.world + ":" + e.getAsJsonObject().get("chunk_x").getAsInt() + ":" + e.getAsJsonObject().get("chunk_z").getAsInt(), l);
        }
        for (Object[] c : cells) setBlock(a.world, (int) c[0], (int) c[1], (int) c[2], (String) c[3], (JsonObject) c[4], a.id);
        q.addProperty("balance", a.balance);
        q.addProperty("land_changed", true);
        return q;
    }

    /** Signs the cookie's session in for the game: a new token for its account. */
    JsonObject authExisting(String sid) {
        Account a = sessions.get(sid);
        if (a == null) return fail("Not signed in");
        String token = hex(16);
        tokens.put(token, a);
        JsonObject o = ok();
        o.addProperty("token", token);
        o.addProperty("player_id", a.id);
        o.addProperty("signature", hex(8));
        return o;
    }
}
