/*
 * Runs a creative building overlay: an orbiting camera over a work plane, seven drawing tools that
 * turn press-drag-release strokes into cell maps, and a confirm bar that prices the plan on the
 * server and then applies it. Input handlers send presses to 2D buttons first, then to camera
 * gestures, then to strokeStart, strokeMove and strokeEnd, which write into live (the preview) or
 * into plan and terrain (the committed sketch). Each committed change goes through rebuild, which
 * merges terrain and plan into combined and arms a short timer; update counts it down and then
 * requestQuote posts body() for a price. build posts the same body with the quoted total, paints
 * the result into the local world and refreshes the chunks the server names. A sequence counter
 * makes late quote replies from superseded requests be ignored.
 */
package cloud.cyritro.mycraft.ui;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;
import static cloud.cyritro.mycraft.world.Block.WORLD_HEIGHT;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockCatalog;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Prefabs;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;

/**
 * The builder's creative mode. A free camera hovers above your land; you
 * sculpt with tools - walls, floors, rooms, demolish, terrain, painting and
 * prefabs - and Build sends the whole plan to the server as one build.
 *
 * <p>The client PLANS (turning strokes into cells) and the server PRICES
 * (build_quote) and APPLIES (build_apply). The bill, including any land that
 * must be bought (shown with a gold outline), is shown before anything is spent.
 *
 * <p><b>Touch</b>: one finger draws (a press-drag-release stroke), tools live
 * in big buttons at the left, and two fingers move the camera (pinch to zoom).
 * <b>Desktop</b>: left-drag draws, right-drag turns the camera, the wheel
 * zooms, WASD pans and the number keys pick tools.
 */
public final class BuildMode extends OverlayKit {

    /**
     * Tool order matters: drawTools numbers the rail buttons by position, and keyDown maps
     * NUM_1..NUM_7 to values() by ordinal, so reordering or adding a constant changes the key
     * bindings. help is the text drawSettings wraps under the tool name.
     */
    enum Tool {
        WALL("Wall", "Draw walls: drag a line."),
        FLOOR("Floor", "Draw floors and planes in any shape, on any level."),
        ROOM("Room", "Drag a rectangle: walls, floor and (optionally) a ceiling."),
        TERRAIN("Terrain", "Raise, lower, flatten or smooth the ground."),
        PAINT("Paint", "Repaint blocks with the material."),
        DEMOLISH("Demolish", "Drag over blocks on this level to remove them."),
        PREFAB("Prefabs", "Pick a building, then click to place it.");
        final String label, help;

        Tool(String label, String help) {
            this.label = label;
            this.help = help;
        }
    }

    /**
     * The ordinal is the index of the Shape choice row in drawSettings, so the constant order must
     * match that row's option array.
     */
    enum Shape {
        RECT("Rectangle"), ELLIPSE("Ellipse"), BRUSH("Brush");
        final String label;

        Shape(String l) {
            label = l;
        }
    }

    /**
     * As with Shape, the ordinal indexes the Action choice buttons; terrainAt switches on the
     * value to decide how each brushed column's target height moves.
     */
    enum Terra {
        RAISE("Raise"), LOWER("Lower"), FLATTEN("Flatten"), SMOOTH("Smooth");
        final String label;

        Terra(String l) {
            label = l;
        }
    }

    // -------- state --------

    /** True while build mode itself is active (camera free, tools live). */
    public boolean active;
    /** True while showing the spectral prefab preview + Confirm Build bar only. */
    public boolean confirmOnly;

    // dependencies
    private final ApiClient api;
    private final World world;
    private final BlockTextures textures;
    private final Hotbar hotbar;
    /**
     * Callbacks default to harmless values so the mode works before the host wires them: worldId
     * is clamped to at least 1 in body, onBalance receives the balance from quote and build
     * replies, refreshChunk gets the chunk coordinates the server rewrote, and playSfx is called
     * with 1 after a successful build.
     */
    public IntSupplier worldId = () -> 1;
    public LongConsumer onBalance = b -> {};
    public Consumer<String> notify = m -> {};
    public Runnable onExit = () -> {};
    public BiConsumer<Integer, Integer> refreshChunk = (cx, cz) -> {};
    public Consumer<Integer> playSfx = k -> {};

    /**
     * Read once at construction; it picks the touch labels, the camera pad, and whether keyboard
     * panning runs in update.
     */
    private final boolean touch = MobileUi.active();

    // ----- tool settings -----
    private Tool tool = Tool.WALL;
    private Shape shape = Shape.RECT;
    private Terra terra = Terra.RAISE;
    /**
     * Plain block ids; a stair id gets its '#facing' suffix only when withFacing copies it into a
     * cell, so these fields never carry one.
     */
    private String material = "stone_bricks";
    private String floorMaterial = "wood";
    private String terrainMaterial = "grass";
    /**
     * Ranges are kept by the settings rows: wall height 1..32, thickness 1..6, floor thickness
     * 1..4.
     */
    private int wallHeight = 4, thickness = 1, floorThickness = 1;
    private int storyHeight = 5;
    private int level = 0;          // 0 = ground; each = storyHeight above it
    private int brush = 2;          // brush size for floor brush, terrain and paint
    /**
     * Number of cells above the floor that Demolish clears, 1..40; demolishFloor also includes the
     * floor cell itself.
     */
    private int demolishHeight = 5;
    /**
     * erase switches the floor tool to removing planned cells instead of adding them; ceiling only
     * matters for rooms at least three cells wide each way.
     */
    private boolean demolishFloor, ceiling = true, erase;
    private String prefabId;
    private int rot;

    // ----- the free camera -----
    private final Vector3 focus = new Vector3();   // what we orbit
    /**
     * Orbit angles in degrees and distance in blocks: update places the camera at focus plus (sin
     * yaw * cos pitch, sin pitch, cos yaw * cos pitch) * dist. Right-drag holds pitch to 15..88,
     * and every zoom path holds dist to 6..120.
     */
    private float yaw = 45, pitch = 52, dist = 26;
    /**
     * First-person view direction captured by enter and put back by exit.
     */
    private final Vector3 savedDir = new Vector3();
    /**
     * Ground height under the player when the mode was entered; level 0 and every story are
     * measured from it.
     */
    private int baseY = 64;

    // ----- the plan -----
    /** key(x,y,z) -> block id: manual edits on top of the terrain sketch. */
    private final LinkedHashMap<Long, String> plan = new LinkedHashMap<>();
    /** terrain sketch: key(x,0,z) -> {baseY, newY}. */
    private final LinkedHashMap<Long, int[]> terrain = new LinkedHashMap<>();
    /** the combined, priceable block map ("air" cells = demolished). */
    private Map<Long, String> combined = new LinkedHashMap<>();
    /** the server's last quote (JSON) and whether it is current. */
    private JsonObject quote;
    /**
     * Text the confirm bar shows in place of the price; rebuild, clearPlan and each new request
     * reset it.
     */
    private String quoteError;
    /**
     * Bumped by each quote request, each build and clearPlan; a quote reply whose captured number
     * no longer matches is dropped.
     */
    private int quoteSeq;
    private boolean quoting;
    /**
     * Debounce countdown in seconds: rebuild sets 0.35, update subtracts frame time and fires
     * requestQuote when it crosses zero, and -1 means idle.
     */
    private float quoteIn = -1;
    /** Held prefabs (the snap ghost / confirm preview) place instead of sketch. */
    private Object[] prefabPlan; // {id, x, y, z, rot} when a prefab is active
    /** Set while a build request is in flight. */
    private boolean building;

    // ----- stroke state -----
    private boolean stroking;
    /**
     * Both point at the same array at stroke start; strokeMove replaces only dragB, so dragA stays
     * the anchor.
     */
    private int[] dragA, dragB;   // stroke start/end cells
    /**
     * Target height for Flatten, fixed at stroke start so every column of one stroke levels to the
     * same y.
     */
    private int flattenY;
    /**
     * Columns already raised or lowered in the current stroke, so Raise and Lower change each
     * column at most once per drag.
     */
    private final Set<Long> strokeCols = new HashSet<>();
    /**
     * Values may be "air", which render3d outlines in red instead of drawing as cubes.
     */
    private final LinkedHashMap<Long, String> live = new LinkedHashMap<>(); // preview

    // undo: pushes of (plan, terrain, prefabPlan) snapshots
    private final ArrayDeque<Object[]> undo = new ArrayDeque<>();

    // desktop camera-drag
    private int camButton = -1;
    /**
     * Last pointer position in screen pixels, or the two-finger midpoint during a gesture; drag
     * events are turned into deltas against it.
     */
    private float lastX, lastY;
    // touch: two fingers move the camera
    private final Map<Integer, float[]> pointers = new HashMap<>();
    /**
     * Finger distance at the previous two-finger event; -1 until a gesture has its first sample,
     * so that first event only records it.
     */
    private float pinchDist = -1;

    // rendering
    private final ShapeRenderer shapes3d = new ShapeRenderer(5000);
    /**
     * The camera from the latest update; the input handlers use it for picking because they
     * receive no camera of their own.
     */
    private Camera lastCamera;

    // hover
    private float mouseScreenX = -1, mouseScreenY = -1;
    private int[] hover; // cell under the cursor

    // material picker
    private int picking = -1; // -1 closed, 0 wall mat, 1 floor mat, 2 terrain mat
    /**
     * Vertical offset of the picker grid in pixels, never below zero; reset to 0 whenever the
     * picker opens.
     */
    private float pickScroll;
    /**
     * Scratch colour returned by colorOf; cube reads its components at once, so one instance
     * serves every cube.
     */
    private final Color tmpC = new Color();

    // layout captured during render
    public float topInset;
    /**
     * Ground heights per column for floorY on level 0, keyed with y = 0; cleared at each stroke
     * start and whenever it passes 20000 entries.
     */
    private final Map<Long, Integer> groundCache = new HashMap<>();
    private float settingsX, settingsW, rowY; // settings panel left edge and width, and the next row's top

    /**
     * The settings go to OverlayKit; the world is read for picking and ground probes and is
     * written only through applyLocally.
     */
    public BuildMode(ApiClient api, World world, BlockTextures textures, Hotbar hotbar, GameSettings settings) {
        super(settings);
        this.api = api;
        this.world = world;
        this.textures = textures;
        this.hotbar = hotbar;
    }

    /** Cell key: x/z ±2^20-1, y 0..4095. */
    static long key(int x, int y, int z) {
        // Packs a cell into one long: x+2^20 from bit 34 upward, z+2^20 in bits 12..33, y in the
        // low 12 bits. Example: key(0, 64, 0) stores 0x100000 in both coordinate fields and 64 in
        // the low bits, and kx and kz subtract the offset back to 0. A y outside 0..4095 is
        // masked, so ky returns it modulo 4096.
        return (((long) (x + 0x100000)) << 34) | ((long) (z + 0x100000) << 12) | (y & 0xFFFL);
    }

    static int kx(long k) {
        // The unsigned shift brings the top field down without sign extension before the offset is
        // removed.
        return (int) ((k >>> 34) - 0x100000);
    }

    static int ky(long k) {
        // The low 12 bits, so the result is always 0..4095.
        return (int) (k & 0xFFF);
    }

    static int kz(long k) {
        // Masks the 22 bits that start at bit 12, then removes the offset.
        return (int) (((k >>> 12) & 0x3FFFFF) - 0x100000);
    }

    // ================================================================ lifecycle

    /** Enter build mode: pose the camera above the player and take the keys. */
    public void enter(Camera camera, Vector3 playerPos) {
        // Re-entering is ignored, so the saved first-person direction is not overwritten by the
        // orbit view.
        if (active) {
            return;
        }
        active = true;
        confirmOnly = false;
        visible = true;
        savedDir.set(camera.direction);
        // The ground under the player anchors baseY; when the band search finds nothing, two
        // blocks below the player's feet is used instead.
        int top = topAt((int) Math.floor(playerPos.x), (int) Math.floor(playerPos.z), (int) Math.floor(playerPos.y));
        baseY = top == Integer.MIN_VALUE ? (int) Math.floor(playerPos.y) - 2 : top;
        level = 0;
        focus.set(playerPos.x, baseY + 1, playerPos.z);
        // atan2 of the negated view direction gives the orbit yaw that puts the camera behind the
        // focus, looking the same way it did in first person.
        yaw = (float) Math.toDegrees(Math.atan2(-camera.direction.x, -camera.direction.z));
        // The held block becomes the wall material only when placeable accepts it.
        if (hotbar.currentType() != BlockType.AIR && placeable(hotbar.slotId(hotbar.activeSlot()))) {
            material = hotbar.slotId(hotbar.activeSlot());
        }
        // Default selection, so the Prefab tool has something to place.
        if (prefabId == null && !Prefabs.all().isEmpty()) {
            prefabId = Prefabs.all().get(0).id;
        }
        toast(touch ? "Build mode - drag to draw, two fingers to move the camera"
                : "Build mode - left-drag to draw, right-drag to turn, WASD to move");
    }

    /** Leave build mode (keeping or clearing the plan) and restore the camera. */
    public void exit(Camera camera) {
        // Nothing to do unless one of the two modes is showing.
        if (!active && !confirmOnly) {
            return;
        }
        boolean wasActive = active;
        active = false;
        confirmOnly = false;
        visible = false;
        stroking = false;
        live.clear();
        picking = -1;
        // A confirm-only preview holds no user sketch, so its prefab plan is dropped; a full
        // session keeps its plan for the next entry.
        if (!wasActive) {
            clearPlan(false);
        }
        // The camera is put back only after a full session, because confirm-only mode never moved
        // it.
        if (wasActive && camera != null && savedDir.len2() > 0) {
            camera.direction.set(savedDir);
            camera.up.set(0, 1, 0);
            camera.update();
        }
        onExit.run();
    }

    /**
     * Show a prefab placement with only the confirm bar, replacing any plan.
     */
    public void confirmPrefab(String id, int x, int y, int z, int r) {
        // Prefabs.get returns null until the catalogue has loaded, and the user is asked to retry.
        Prefabs.Prefab p = Prefabs.get(id);
        if (p == null) {
            notify.accept("Prefabs are still loading - try again in a moment");
            return;
        }
        // Any existing sketch is dropped without an undo entry; the placement is then priced at
        // once rather than after the debounce.
        clearPlan(false);
        confirmOnly = true;
        visible = true;
        prefabPlan = new Object[]{p.id, x, y, z, r};
        requestQuote(0);
    }

    /**
     * Decides whether a block id may be used as a build material. Ids starting with cb_ are always
     * allowed. When the server list Prefabs.buildTypes is empty, a fixed exclusion set applies;
     * otherwise the id must be in that list. Door ids are refused in both cases.
     */
    private boolean placeable(String id) {
        if (id == null || Prefabs.isPrefab(id)) {
            return false;
        }
        if (id.startsWith("cb_")) {
            return true;
        }
        List<String> t = Prefabs.buildTypes;
        return t.isEmpty() ? !id.startsWith("door") && !id.contains("redstone_dust") && !id.equals("tardis")
                : t.contains(id) && !id.startsWith("door");
    }

    // ================================================================ world probing

    /** Highest non-air, non-flower block in a band around nearY, or MIN_VALUE when there is none. */
    private int topAt(int x, int z, int nearY) {
        // Scans downward from 48 above to 64 below nearY, clamped to 1..250, and returns the first
        // solid that is not a flower. Example: nearY 64 scans y 112 down to 1, since 64-64 = 0 is
        // raised to 1.
        for (int y = Math.min(250, nearY + 48); y >= Math.max(1, nearY - 64); y--) {
            BlockType t = world.getBlockWorld(x, y, z);
            if (t != BlockType.AIR && !t.isFlower()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** The work surface's base Y: ground level, or the level being built on. */
    private int workY() {
        // Example: baseY 64, level 2 and storyHeight 5 give 74; negative levels go below the
        // ground.
        return baseY + level * storyHeight;
    }

    /** The floor Y for a cell on the current level (terrain on level 0). */
    private int floorY(int x, int z) {
        // Above or below ground, every column uses the flat story plane; only level 0 follows the
        // terrain.
        if (level != 0) {
            return workY();
        }
        long k = key(x, 0, z);
        Integer y = groundCache.get(k);
        if (y == null) {
            int t = topAt(x, z, baseY);
            y = t == Integer.MIN_VALUE ? workY() : t;
            if (groundCache.size() > 20000) {
                groundCache.clear();
            }
            groundCache.put(k, y);
        }
        return y;
    }

    /**
     * The input handlers pass raw screen coordinates with y measured from the top, which is what
     * getPickRay expects.
     */
    private Ray ray(float sx, float sy, Camera camera) {
        return camera.getPickRay(sx, sy);
    }

    /**
     * Intersect the view ray with the horizontal plane of the current level at
     * the work Y - the anchor every draw tool and the prefab ghost snap to.
     * Returns {x, y, z} cells, or null when the ray misses this level.
     */
    private int[] pickPlane(float sx, float sy, Camera camera) {
        if (level == 0) {
            // Level 0 picks the actual ground surface under the mouse
            // - fall back to the base plane in the sky.
            int[] b = pickBlock(sx, sy, camera);
            if (b != null) {
                return new int[]{b[0], workY(), b[2]};
            }
        }
        // Otherwise the ray is intersected with the plane at workY()+1, the top face of the work
        // level, so the picked cell is the one the ray lands on.
        Ray r = ray(sx, sy, camera);
        float py = workY() + 1;
        // A near-horizontal ray would only reach the plane at an unusable distance.
        if (Math.abs(r.direction.y) < 1e-4f) {
            return null;
        }
        float t = (py - r.origin.y) / r.direction.y;
        // t < 0 means the plane is behind the camera; a hit beyond 600 blocks is treated as a
        // miss.
        if (t < 0 || t > 600) {
            return null;
        }
        // y is reported as workY() rather than the plane height, so callers build upward from the
        // level's floor cell.
        return new int[]{(int) Math.floor(r.origin.x + r.direction.x * t), workY(),
                (int) Math.floor(r.origin.z + r.direction.z * t)};
    }

    /** Pick the block under a screen point (voxel DDA); used on level 0 and by terrain and paint. */
    private int[] pickBlock(float sx, float sy, Camera camera) {
        // Steps voxel by voxel along the ray: tdx, tdy and tdz are the ray lengths needed to cross
        // one cell on each axis, and tmx, tmy and tmz are the lengths to the next cell boundary on
        // each axis.
        Ray r = ray(sx, sy, camera);
        Vector3 o = r.origin, d = r.direction;
        int x = (int) Math.floor(o.x), y = (int) Math.floor(o.y), z = (int) Math.floor(o.z);
        // A zero direction component gets a step of -1, but its next boundary is set to MAX_VALUE,
        // so that axis is never stepped.
        int stx = d.x > 0 ? 1 : -1, sty = d.y > 0 ? 1 : -1, stz = d.z > 0 ? 1 : -1;
        float tdx = d.x == 0 ? Float.MAX_VALUE : Math.abs(1 / d.x);
        float tdy = d.y == 0 ? Float.MAX_VALUE : Math.abs(1 / d.y);
        float tdz = d.z == 0 ? Float.MAX_VALUE : Math.abs(1 / d.z);
        float tmx = d.x == 0 ? Float.MAX_VALUE : (stx > 0 ? x + 1 - o.x : o.x - x) * tdx;
        float tmy = d.y == 0 ? Float.MAX_VALUE : (sty > 0 ? y + 1 - o.y : o.y - y) * tdy;
        float tmz = d.z == 0 ? Float.MAX_VALUE : (stz > 0 ? z + 1 - o.z : o.z - z) * tdz;
        // Each pass tests the current cell first, so a camera inside a block returns that block.
        // The loop stops after 1200 cells, or once the next boundary lies more than 500 units
        // away.
        for (int i = 0; i < 1200; i++) {
            // Cells outside the world's height are skipped rather than read.
            if (y >= 0 && y < WORLD_HEIGHT) {
                BlockType t = world.getBlockWorld(x, y, z);
                if (t != BlockType.AIR) {
                    return new int[]{x, y, z};
                }
            }
            // Advances along the axis whose boundary comes first; ties fall through to y, then z.
            if (tmx < tmy && tmx < tmz) {
                x += stx;
                tmx += tdx;
            } else if (tmy < tmz) {
                y += sty;
                tmy += tdy;
            } else {
                z += stz;
                tmz += tdz;
            }
            if (Math.min(tmx, Math.min(tmy, tmz)) > 500) {
                break;
            }
        }
        return null;
    }

    // ================================================================ update (camera + hover)

    public void update(float dt, Camera camera) {
        // Runs each frame while active: keyboard pan, focus easing, orbit camera placement, the
        // quote debounce and the hover pick, in that order, so the hover pick uses the freshly
        // posed camera.
        if (!active) {
            return;
        }
        // desktop keyboard pan (disabled while the material picker is open)
        if (!touch && picking < 0) {
            // Pan speed grows with zoom, at least 8 blocks per second. fx and fz point from the
            // focus toward the camera, so W subtracts them to move away from it, and A and D use
            // the perpendicular (fz, -fx).
            float sp = Math.max(8, dist * 1.1f) * dt;
            float fx = (float) Math.sin(Math.toRadians(yaw)), fz = (float) Math.cos(Math.toRadians(yaw));
            float mx = 0, mz = 0;
            if (Gdx.input.isKeyPressed(Keys.W) || Gdx.input.isKeyPressed(Keys.UP)) {
                mx -= fx;
                mz -= fz;
            }
            if (Gdx.input.isKeyPressed(Keys.S) || Gdx.input.isKeyPressed(Keys.DOWN)) {
                mx += fx;
                mz += fz;
            }
            if (Gdx.input.isKeyPressed(Keys.A) || Gdx.input.isKeyPressed(Keys.LEFT)) {
                mx -= fz;
                mz += fx;
            }
            if (Gdx.input.isKeyPressed(Keys.D) || Gdx.input.isKeyPressed(Keys.RIGHT)) {
                mx += fz;
                mz -= fx;
            }
            focus.add(mx * sp, 0, mz * sp);
            if (Gdx.input.isKeyPressed(Keys.Q)) {
                yaw += 90 * dt;
            }
            if (Gdx.input.isKeyPressed(Keys.E)) {
                yaw -= 90 * dt;
            }
        }
        // ease the focus to the work plane
        focus.y += (workY() + 1 - focus.y) * Math.min(1, 8 * dt);
        // The focus closes min(1, 8*dt) of its gap to the work plane each frame, so a level change
        // glides the camera instead of jumping; at 60 fps that is about 13% of the remaining
        // distance per frame.
        float cp = (float) Math.cos(Math.toRadians(pitch));
        float spch = (float) Math.sin(Math.toRadians(pitch));
        // Example: yaw 0, pitch 52 and dist 26 put the camera about 20.5 above the focus and 16.0
        // toward +z, looking back at it.
        camera.position.set(
                focus.x + (float) Math.sin(Math.toRadians(yaw)) * cp * dist,
                focus.y + dist * spch,
                focus.z + (float) Math.cos(Math.toRadians(yaw)) * cp * dist);
        camera.up.set(0, 1, 0);
        camera.direction.set(focus).sub(camera.position).nor();
        camera.update();

        // debounce price requests
        if (quoteIn > 0 && (quoteIn -= dt) <= 0) {
            // Fires once, because requestQuote sets quoteIn back to -1.
            requestQuote(0);
        }
        lastCamera = camera;
        // re-pick the hover under the current mouse every frame so the outline
        // stays locked on the block while the camera moves
        hoverAt(mouseScreenX, mouseScreenY, camera);
    }

    /** Cursor moved: pick the plane/block under the screen point. */
    private void hoverAt(float sx, float sy, Camera camera) {
        // A negative x means no cursor position has been seen yet.
        if (sx < 0 || camera == null) {
            hover = null;
            return;
        }
        // Terrain and Paint work on actual blocks; the other tools work on the level's plane.
        hover = (tool == Tool.TERRAIN || tool == Tool.PAINT)
                ? pickBlock(sx, sy, camera) : pickPlane(sx, sy, camera);
    }

    // ================================================================ rendering (3D)

    /** Tinted ghost cubes + the boundary line while building; the spectral preview when confirming. */
    public void render3d(Camera camera) {
        if (!active && !confirmOnly) {
            return;
        }
        // Ghosts are translucent: blending is on, the depth test is on so terrain hides them, and
        // depth writes are off so overlapping ghosts do not hide one another.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA,
                GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        shapes3d.setProjectionMatrix(camera.combined);

        // The preview draws combined, the merged sketch, so terrain edits show as well as manual
        // strokes.
        Map<Long, String> show = combined;
        List<long[]> prefabCells = prefabPlan != null ? prefabCells(prefabPlan) : null;

        shapes3d.begin(ShapeRenderer.ShapeType.Filled);
        int drawn = 0;
        // held building (confirm preview or snap ghost)
        if (prefabCells != null) {
            // The drawn counter is shared with the sketch loop below, so a big prefab uses up the
            // 6000-cube budget before any sketch cells are drawn; live cells may continue up to
            // 9000.
            for (long[] c : prefabCells) {
                // c[3] is the cell's index in the rotated list; it is used to fetch the block type
                // from the prefab's blocks list at the same position.
                cube(c[0], c[1], c[2], colorOf(Prefabs.get((String) prefabPlan[0]).blocks.get((int) c[3]).type), 0.5f);
                if (++drawn > 6000) break;
            }
        }
        // sketch cells (ground-relative on level 0)
        for (Map.Entry<Long, String> e : show.entrySet()) {
            if (drawn++ > 6000) break;
            long k = e.getKey();
            // Demolished cells are skipped here and outlined in the second pass.
            if (!"air".equals(e.getValue())) {
                cube(kx(k), ky(k), kz(k), colorOf(e.getValue()), 0.42f);
            }
        }
        // live (un-committed) drag preview
        for (Map.Entry<Long, String> e : live.entrySet()) {
            if (drawn++ > 9000) break;
            long k = e.getKey();
            if (!"air".equals(e.getValue())) {
                cube(kx(k), ky(k), kz(k), colorOf(e.getValue()), 0.3f);
            }
        }
        shapes3d.end();
        // demolished cells are drawn as red outlines, on top of everything
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        shapes3d.begin(ShapeRenderer.ShapeType.Line);
        shapes3d.setColor(1, 0.25f, 0.25f, 0.9f);
        int lines = 0;
        for (Map.Entry<Long, String> e : show.entrySet()) {
            if (!"air".equals(e.getValue())) continue;
            if (lines++ > 4000) break;
            long k = e.getKey();
            // ShapeRenderer.box extends its depth toward -z, so the z corner is given at the far
            // side: the outline covers z+0.04..z+0.96, kept inside the cell.
            shapes3d.box(kx(k) + 0.04f, ky(k) + 0.04f, kz(k) + 0.96f, 0.92f, 0.92f, 0.92f);
        }
        shapes3d.setColor(1, 0.4f, 0.4f, 0.6f);
        for (Map.Entry<Long, String> e : live.entrySet()) {
            if (!"air".equals(e.getValue())) continue;
            if (lines++ > 6000) break;
            long k = e.getKey();
            shapes3d.box(kx(k) + 0.04f, ky(k) + 0.04f, kz(k) + 0.96f, 0.92f, 0.92f, 0.92f);
        }
        // White bounding box of the held prefab's rotated footprint, rising p.h blocks from its
        // origin corner.
        if (prefabPlan != null) {
            Prefabs.Prefab p = Prefabs.get((String) prefabPlan[0]);
            int r = (int) prefabPlan[4];
            shapes3d.setColor(1, 1, 1, 0.9f);
            shapes3d.box((int) prefabPlan[1], (int) prefabPlan[2], (int) prefabPlan[3] + p.depth(r),
                    p.width(r), p.h, p.depth(r));
        }
        // gold outlines of the chunks the quote says must be bought
        JsonObject q = quote;
        if (q != null && q.has("chunks_to_buy")) {
            shapes3d.setColor(0.98f, 0.8f, 0.08f, 0.95f);
            // Drawn just above the work plane during a session; in confirm-only mode the level
            // offset is ignored and the ground base is used.
            float gy = (active ? workY() : baseY) + 1.02f;
            for (JsonElement c : q.getAsJsonArray("chunks_to_buy")) {
                // Chunk coordinates times CHUNK_SIZE give the chunk's corner in blocks; the four
                // lines trace its square border.
                int cx = c.getAsJsonObject().get("chunk_x").getAsInt() * CHUNK_SIZE;
                int cz = c.getAsJsonObject().get("chunk_z").getAsInt() * CHUNK_SIZE;
                shapes3d.line(cx, gy, cz, cx + CHUNK_SIZE, gy, cz);
                shapes3d.line(cx + CHUNK_SIZE, gy, cz, cx + CHUNK_SIZE, gy, cz + CHUNK_SIZE);
                shapes3d.line(cx + CHUNK_SIZE, gy, cz + CHUNK_SIZE, cx, gy, cz + CHUNK_SIZE);
                shapes3d.line(cx, gy, cz + CHUNK_SIZE, cx, gy, cz);
            }
        }
        // builder grid on the work plane around the cursor
        if (active) {
            int[] c = hover;
            // The grid centres on the hovered cell, or on the focus when nothing is hovered.
            int gcx = c != null ? c[0] : (int) focus.x;
            int gcz = c != null ? c[2] : (int) focus.z;
            float gy = workY() + 1.01f;
            shapes3d.setColor(1, 1, 1, 0.12f);
            // 25 lines each way, running from 12 below to 13 above the centre, so the centre cell
            // sits in the middle.
            for (int i = -12; i <= 12; i++) {
                shapes3d.line(gcx + i, gy, gcz - 12, gcx + i, gy, gcz + 13);
                shapes3d.line(gcx - 12, gy, gcz + i, gcx + 13, gy, gcz + i);
            }
            // the cell outline under the cursor
            if (hover != null && picking < 0 && tool != Tool.PREFAB) {
                shapes3d.setColor(0.6f, 0.65f, 1f, 1f);
                // Brush tools outline the brush's square extent of 2r+1 cells; other tools outline
                // one cell. Example: brush 3 gives r 2 and a 5-by-5 outline.
                boolean fine = tool == Tool.TERRAIN || tool == Tool.PAINT
                        || (tool == Tool.FLOOR && shape == Shape.BRUSH);
                int r = fine ? brush - 1 : 0;
                // Block-picking tools outline the top face of the hit block; plane tools outline
                // on the work plane.
                float y = (tool == Tool.TERRAIN || tool == Tool.PAINT) ? hover[1] + 1.02f : gy;
                shapes3d.line(hover[0] - r, y, hover[2] - r, hover[0] + r + 1, y, hover[2] - r);
                shapes3d.line(hover[0] + r + 1, y, hover[2] - r, hover[0] + r + 1, y, hover[2] + r + 1);
                shapes3d.line(hover[0] + r + 1, y, hover[2] + r + 1, hover[0] - r, y, hover[2] + r + 1);
                shapes3d.line(hover[0] - r, y, hover[2] + r + 1, hover[0] - r, y, hover[2] - r);
            }
        }
        shapes3d.end();
        // Depth writes and testing are restored for whatever renders next.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
    }

    /** Render a prefab at an explicit placement and rotation as a preview,
     * without the plan cells or the land outlines. */
    public void renderHeld(Camera camera, String id, int x, int y, int z, int r) {
        // Draws a prefab at a given spot by swapping in a temporary prefabPlan, an empty combined
        // map and no quote, calling render3d, then restoring every swapped field so the real plan
        // is left as it was.
        Prefabs.Prefab p = Prefabs.get(id);
        if (p == null) return;
        Object[] save = prefabPlan;
        prefabPlan = new Object[]{p.id, x, y, z, r};
        boolean wasConfirm = confirmOnly;
        confirmOnly = true;
        Map<Long, String> c = combined; combined = new LinkedHashMap<>();
        JsonObject q = quote; quote = null; // hide the gold land outlines behind the preview
        render3d(camera);
        quote = q;
        combined = c;
        confirmOnly = wasConfirm;
        prefabPlan = save;
    }

    /**
     * Strips a '#facing' suffix before looking up the tint. Air, used for demolition marks, gets a
     * fixed pale colour. The result is the shared tmpC, so it must be used before the next call.
     */
    private Color colorOf(String type) {
        int hash = type.indexOf('#');
        BlockType t = BlockType.byId(hash >= 0 ? type.substring(0, hash) : type);
        tmpC.set(BlockTextures.tint(t));
        if (t == BlockType.AIR) {
            tmpC.set(0.7f, 0.7f, 0.9f, 1f);
        }
        return tmpC;
    }

    /**
     * Filled cube inset by 0.02 on each side so neighbouring ghosts show a seam; z follows the
     * same far-corner convention as the outline boxes.
     */
    private void cube(long x, long y, long z, Color c, float a) {
        shapes3d.setColor(c.r, c.g, c.b, a);
        shapes3d.box(x + 0.02f, y + 0.02f, z + 0.98f, 0.96f, 0.96f, 0.96f);
    }

    /** Every block of a rotated prefab, as {x, y, z, cell index}. */
    private List<long[]> prefabCells(Object[] pp) {
        // An unknown id yields an empty list, so render3d draws no cells for it.
        Prefabs.Prefab p = Prefabs.get((String) pp[0]);
        List<long[]> out = new ArrayList<>();
        if (p == null) {
            return out;
        }
        List<Prefabs.Cell> cs = p.cells((int) pp[4]);
        for (int i = 0; i < cs.size(); i++) {
            Prefabs.Cell c = cs.get(i);
            // Cells are offsets from the placement corner stored in the plan array.
            out.add(new long[]{(int) pp[1] + c.x, (int) pp[2] + c.y, (int) pp[3] + c.z, i});
        }
        return out;
    }

    /** Stairs get a facing from the camera's yaw, appended as "#facing". */
    private String withFacing(String type) {
        // Maps the camera yaw plus 180 to a quarter turn: atan2 of its sine and cosine folds the
        // angle into -180..180, it is divided by 90 and rounded, and floorMod keeps the result
        // 0..3. Example: yaw 45 gives 225, folded to -135; -1.5 rounds to -1, giving facing 3.
        // Only ids starting with stairs_ get the suffix.
        if (type.startsWith("stairs_")) {
            int f = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(
                    Math.sin(Math.toRadians(yaw + 180)),
                    Math.cos(Math.toRadians(yaw + 180)))) / 90f), 4);
            return type + "#" + f;
        }
        return type;
    }

    // ================================================================ tool geometry

    private void wallCells(int[] a, int[] b, Map<Long, String> out) {
        // Snap the drag to an axis line or a 45-degree diagonal, keeping the
        // length of the dominant axis.
        int dx = b[0] - a[0], dz = b[2] - a[2];
        // Example: a(0,0) to b(5,1): 5 > 2, so dz becomes 0 and the wall runs 6 cells along +x.
        // a(0,0) to b(3,2): neither axis dominates, so both become 3 and the wall steps diagonally
        // over 4 cells.
        int adx = Math.abs(dx), adz = Math.abs(dz);
        if (adx > adz * 2) {
            dz = 0;
        } else if (adz > adx * 2) {
            dx = 0;
        } else {
            // diagonal: one block per step along the longer leg, both towards b
            int m = Math.max(adx, adz);
            dx = Integer.signum(dx) * m;
            dz = Integer.signum(dz) * m;
        }
        // n is the step count; step runs 0..n, so both end cells are included.
        int n = Math.max(Math.abs(dx), Math.abs(dz));
        int sx = Integer.signum(dx), sz = Integer.signum(dz);
        // the wall's thickness grows sideways from its running axis
        int px = dz == 0 ? 0 : (sz > 0 ? 1 : -1), pz = dx == 0 ? 0 : (sx > 0 ? -1 : 1);
        // With the perpendicular chosen above, a wall running +x (sx 1, sz 0) gets px 0 and pz -1,
        // so extra thickness goes toward -z, while a wall running +z gets px 1.
        if (dx == 0 && dz == 0) {
            px = 1;
            pz = 0; // a click-drag with no travel: thickness east
        }
        if (dx != 0 && dz != 0) {
            px = sz > 0 ? 1 : -1;
            pz = 0; // diagonal: widen along x
        }
        String t = withFacing(material);
        for (int step = 0; step <= n; step++) {
            int x = a[0] + sx * step, z = a[2] + sz * step;
            for (int k = 0; k < thickness; k++) {
                int wx = x + px * k, wz = z + pz * k;
                // Each thickness column sits on its own floor height, so on level 0 the wall
                // follows the ground.
                int wy = floorY(wx, wz);
                // Starts one above the floor cell, because floorY is the surface block itself.
                for (int y = wy + 1; y <= wy + wallHeight; y++) {
                    out.put(key(wx, y, wz), t);
                }
            }
        }
    }

    /**
     * Builds a room over the dragged rectangle; both corner cells are included.
     */
    private void roomCells(int[] a, int[] b, Map<Long, String> out) {
        int x0 = Math.min(a[0], b[0]), x1 = Math.max(a[0], b[0]);
        int z0 = Math.min(a[2], b[2]), z1 = Math.max(a[2], b[2]);
        String fl = withFacing(floorMaterial), wl = withFacing(material);
        // the floor sits on the highest ground under the room:
        // lower columns are filled up to the floor
        int wy = Integer.MIN_VALUE;
        // Takes the highest floor in the rectangle so the whole room floor is level.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                wy = Math.max(wy, floorY(x, z));
            }
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                out.put(key(x, wy, z), fl);
                // Columns lower than the floor are filled with floor material from just above
                // their ground up to wy-1.
                for (int y = floorY(x, z) + 1; y < wy; y++) {
                    out.put(key(x, y, z), fl); // fill up to the floor
                }
                boolean edge = x - x0 < thickness || x1 - x < thickness
                        || z - z0 < thickness || z1 - z < thickness;
                // A cell is a wall cell when it lies within thickness of any side. Example: x
                // 0..4, z 0..3 and thickness 1 make the ring x 0 or 4, or z 0 or 3.
                if (edge) {
                    for (int y = wy + 1; y <= wy + wallHeight; y++) {
                        out.put(key(x, y, z), wl);
                    }
                }
                // The ceiling goes one above the wall top, and only when both sides span at least
                // three cells, so a line-shaped drag gets no lid.
                if (ceiling && x1 - x0 >= 2 && z1 - z0 >= 2) {
                    out.put(key(x, wy + wallHeight + 1, z), fl);
                }
            }
        }
    }

    /**
     * Visits each column of the dragged rectangle, or only those inside the inscribed ellipse. The
     * radii add 0.5 so the ellipse reaches the rectangle's outer edges. Example: x 0..4 gives
     * centre 2 and radius 2.5, so x 0 (ex -0.8) is kept on the centre row.
     */
    private void areaCols(int[] a, int[] b, boolean ellipse, BiConsumer<Integer, Integer> col) {
        int x0 = Math.min(a[0], b[0]), x1 = Math.max(a[0], b[0]);
        int z0 = Math.min(a[2], b[2]), z1 = Math.max(a[2], b[2]);
        float cx = (x0 + x1) / 2f, cz = (z0 + z1) / 2f;
        float rx = (x1 - x0) / 2f + 0.5f, rz = (z1 - z0) / 2f + 0.5f;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (ellipse) {
                    float ex = (x - cx) / rx, ez = (z - cz) / rz;
                    if (ex * ex + ez * ez > 1) {
                        continue;
                    }
                }
                col.accept(x, z);
            }
        }
    }

    /**
     * Disc of columns around c with radius r = brush-1; the bound r*r + r rounds the disc outward.
     * Example: brush 2 (r 1, bound 2) keeps the whole 3x3, brush 3 (r 2, bound 6) drops the four
     * corners and keeps 21 columns, and brush 1 is the single column.
     */
    private void brushCols(int[] c, BiConsumer<Integer, Integer> col) {
        int r = brush - 1;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (x * x + z * z <= r * r + r) {
                    col.accept(c[0] + x, c[2] + z);
                }
            }
        }
    }

    /** One floor-plane column into out (erase marks its cells for removal). */
    private void floorAt(int x, int z, Map<Long, String> out) {
        // Writes floorThickness cells downward from the column's floor height, so on level 0 they
        // replace the ground surface and the blocks below it. In erase mode the value is null,
        // which mergeFloor turns into removal from plan and strokeLive into an air preview.
        int wy = floorY(x, z);
        String fl = withFacing(material);
        for (int k = 0; k < floorThickness; k++) {
            if (erase) {
                out.put(key(x, wy - k, z), null);
            } else {
                out.put(key(x, wy - k, z), fl);
            }
        }
    }

    /**
     * Only cells the world currently holds as non-air are marked, so empty space adds nothing to
     * the plan. The range is wy+1..wy+demolishHeight, starting at wy when demolishFloor is set.
     */
    private void demolishCells(int[] a, int[] b, Map<Long, String> out) {
        areaCols(a, b, false, (x, z) -> {
            int wy = floorY(x, z);
            for (int y = demolishFloor ? wy : wy + 1; y <= wy + demolishHeight; y++) {
                if (world.getBlockWorld(x, y, z) != BlockType.AIR) {
                    out.put(key(x, y, z), "air");
                }
            }
        });
    }

    /**
     * Repaints a ball of radius r = brush-1 around the hit block, using the same r*r + r bound as
     * brushCols but in three dimensions.
     */
    private void paintAt(int[] c, Map<Long, String> out) {
        int r = brush - 1;
        String t = withFacing(material);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + y * y + z * z > r * r + r) continue;
                    int bx = c[0] + x, by = c[1] + y, bz = c[2] + z;
                    BlockType bt = world.getBlockWorld(bx, by, bz);
                    if (bt == BlockType.AIR) continue;
                    // paint the SURFACE: a solid with an air neighbour repaints;
                    // buried blocks are left alone (they are never seen)
                    boolean exposed = world.getBlockWorld(bx + 1, by, bz) == BlockType.AIR
                            || world.getBlockWorld(bx - 1, by, bz) == BlockType.AIR
                            || world.getBlockWorld(bx, by + 1, bz) == BlockType.AIR
                            || world.getBlockWorld(bx, by - 1, bz) == BlockType.AIR
                            || world.getBlockWorld(bx, by, bz + 1) == BlockType.AIR
                            || world.getBlockWorld(bx, by, bz - 1) == BlockType.AIR;
                    if (exposed) out.put(key(bx, by, bz), t);
                }
            }
        }
    }

    /**
     * First gathers the brushed disc of columns, creating a sketch entry {top, top} for any column
     * not yet sketched and skipping columns with no ground in range. Then each column's target
     * col[1] is changed in place, while col[0] keeps the original ground; every target stays
     * within 24 of it.
     */
    private void terrainAt(int[] c) {
        int r = brush - 1;
        Map<Long, int[]> cols = new HashMap<>();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (x * x + z * z <= r * r + r) {
                    int bx = c[0] + x, bz = c[2] + z;
                    long k = key(bx, 0, bz);
                    int[] col = terrain.get(k);
                    if (col == null) {
                        int top = topAt(bx, bz, c[1]);
                        if (top == Integer.MIN_VALUE) {
                            continue;
                        }
                        terrain.put(k, col = new int[]{top, top});
                    }
                    cols.put(k, col);
                }
            }
        }
        for (Map.Entry<Long, int[]> e : cols.entrySet()) {
            int[] col = e.getValue();
            switch (terra) {
                // Raise and Lower move one block per call and are also clamped to 1..250. Example:
                // a base of 64 raised 30 times stops at 88.
                case RAISE -> col[1] = Math.min(col[0] + 24, Math.min(250, col[1] + 1));
                case LOWER -> col[1] = Math.max(col[0] - 24, Math.max(1, col[1] - 1));
                // Flatten sets the stroke's flattenY, clamped to within 24 of this column's own
                // ground.
                case FLATTEN -> col[1] = Math.max(col[0] - 24, Math.min(col[0] + 24, flattenY));
                // Smooth sets the target to the rounded mean of the 3x3 neighbourhood, using
                // sketched targets where present and the world top otherwise; columns are updated
                // one at a time, so later ones already see earlier results.
                case SMOOTH -> {
                    long k = e.getKey();
                    int sum = 0, n = 0;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            int[] nb = terrain.get(key(kx(k) + dx, 0, kz(k) + dz));
                            int ny = nb != null ? nb[1] : topAt(kx(k) + dx, kz(k) + dz, col[1]);
                            if (ny != Integer.MIN_VALUE) {
                                sum += ny;
                                n++;
                            }
                        }
                    }
                    if (n > 0) {
                        col[1] = Math.round(sum / (float) n);
                    }
                }
            }
        }
    }

    // ================================================================ combine + price

    private void terrainCells(Map<Long, String> out) {
        // Turns each sketched column's {from, to} into cells. Example: 64 to 66 writes dirt at 64
        // if it was grass, dirt at 65 and the surface material at 66; 64 to 62 writes air at 63
        // and 64 and resurfaces 62 if it is dirt. Unchanged columns write nothing.
        for (Map.Entry<Long, int[]> e : terrain.entrySet()) {
            int x = kx(e.getKey()), z = kz(e.getKey());
            int from = e.getValue()[0], to = e.getValue()[1];
            if (to > from) {
                // peel the grass off a raised column and build up in dirt
                if (world.getBlockWorld(x, from, z) == BlockType.GRASS) {
                    out.put(key(x, from, z), "dirt");
                }
                for (int y = from + 1; y <= to; y++) {
                    out.put(key(x, y, z), y == to ? terrainMaterial : "dirt");
                }
            } else if (to < from) {
                for (int y = to + 1; y <= from; y++) {
                    out.put(key(x, y, z), "air");
                }
                if (world.getBlockWorld(x, to, z) == BlockType.DIRT) {
                    out.put(key(x, to, z), terrainMaterial); // the new surface
                }
            }
        }
    }

    /**
     * Terrain cells go in first and plan overrides them. The old quote and error are dropped, and
     * a 0.35 s debounce is armed unless there is nothing to price.
     */
    private void rebuild() {
        LinkedHashMap<Long, String> c = new LinkedHashMap<>();
        terrainCells(c);
        c.putAll(plan); // manual strokes win over the terrain sketch
        combined = c;
        quote = null;
        quoteError = null;
        quoteIn = c.isEmpty() && prefabPlan == null ? -1 : 0.35f;
    }

    /**
     * Plan gets a shallow copy because its values are strings; terrain gets a deep copy because
     * terrainAt edits its int arrays in place. At most 30 snapshots are kept, and the oldest is
     * dropped from the tail.
     */
    private void pushUndo() {
        LinkedHashMap<Long, int[]> t = new LinkedHashMap<>();
        for (Map.Entry<Long, int[]> e : terrain.entrySet()) {
            t.put(e.getKey(), e.getValue().clone());
        }
        undo.push(new Object[]{new LinkedHashMap<>(plan), t, prefabPlan});
        while (undo.size() > 30) {
            undo.removeLast();
        }
    }

    /**
     * Restores the newest snapshot wholesale and re-prices through rebuild; the casts match the
     * element order written by pushUndo.
     */
    private void undoLast() {
        if (undo.isEmpty()) {
            toast("Nothing to undo");
            return;
        }
        Object[] u = undo.pop();
        plan.clear();
        plan.putAll((Map<Long, String>) u[0]);
        terrain.clear();
        terrain.putAll((Map<Long, int[]>) u[1]);
        prefabPlan = (Object[]) u[2];
        rebuild();
    }

    /**
     * keepUndo saves a snapshot only when there is something to lose. Bumping quoteSeq makes any
     * in-flight quote reply be ignored, and quoteIn -1 stops the debounce.
     */
    private void clearPlan(boolean keepUndo) {
        if (keepUndo && (!plan.isEmpty() || !terrain.isEmpty() || prefabPlan != null)) {
            pushUndo();
        }
        plan.clear();
        terrain.clear();
        prefabPlan = null;
        combined = new LinkedHashMap<>();
        quote = null;
        quoteError = null;
        quoteIn = -1;
        quoteSeq++;
    }

    // ================================================================ stroke input

    private void strokeStart(float sx, float sy, Camera camera) {
        // The starting cell comes from the same picker hover uses for this tool; a miss starts no
        // stroke.
        int[] c = (tool == Tool.TERRAIN || tool == Tool.PAINT)
                ? pickBlock(sx, sy, camera) : pickPlane(sx, sy, camera);
        if (c == null) {
            return;
        }
        // A Prefab click replaces the whole sketch with one held placement centred on the cursor;
        // for example, a footprint 7 wide puts the corner at cursor x - 3. It is priced through
        // rebuild and never sets stroking.
        if (tool == Tool.PREFAB) {
            Prefabs.Prefab p = Prefabs.get(prefabId);
            if (p == null) {
                toast("Pick a prefab first");
                return;
            }
            pushUndo();
            plan.clear();
            terrain.clear();
            prefabPlan = new Object[]{p.id, c[0] - p.width(rot) / 2, workY(), c[2] - p.depth(rot) / 2, rot};
            rebuild();
            return;
        }
        // a live stroke supersedes a held prefab
        if (prefabPlan != null) {
            pushUndo();
            prefabPlan = null;
        } else {
            pushUndo();
        }
        stroking = true;
        groundCache.clear(); // fresh ground profile for this stroke
        // Start and end share one array until the first move.
        dragA = dragB = c;
        strokeCols.clear();
        // Terrain, Paint and the floor Brush act on press, writing straight into the sketch; the
        // other tools only show a live preview until release.
        if (tool == Tool.TERRAIN) {
            // Flatten levels to the pressed column's sketched height if it has one, otherwise to
            // the picked block's y.
            flattenY = terrain.containsKey(key(c[0], 0, c[2])) ? terrain.get(key(c[0], 0, c[2]))[1] : c[1];
            terrainAt(c);
            strokeCols.add(key(c[0], 0, c[2]));
            rebuild();
        } else if (tool == Tool.PAINT) {
            paintAt(c, plan);
            rebuild();
        } else if (tool == Tool.FLOOR && shape == Shape.BRUSH) {
            brushFloor(c);
        }
        strokeLive();
    }

    /**
     * Brush strokes commit on every event rather than at release, and each call re-prices.
     */
    private void brushFloor(int[] c) {
        // the brush paints (or erases) floor cells under the cursor
        Map<Long, String> m = new LinkedHashMap<>();
        brushCols(c, (x, z) -> floorAt(x, z, m));
        mergeFloor(m);
        rebuild();
    }

    /**
     * null means erase: the cell is removed from plan rather than stored, so Erase only takes back
     * planned cells and never marks world blocks as air.
     */
    private void mergeFloor(Map<Long, String> m) {
        for (Map.Entry<Long, String> e : m.entrySet()) {
            if (e.getValue() == null) {
                plan.remove(e.getKey());
            } else {
                plan.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Ignored unless a stroke has started; a miss keeps the last good end cell.
     */
    private void strokeMove(float sx, float sy, Camera camera) {
        if (!stroking) {
            return;
        }
        int[] c = (tool == Tool.TERRAIN || tool == Tool.PAINT)
                ? pickBlock(sx, sy, camera) : pickPlane(sx, sy, camera);
        if (c == null) {
            return;
        }
        dragB = c;
        if (tool == Tool.TERRAIN) {
            long k = key(c[0], 0, c[2]);
            // Raise and Lower act once per column per stroke, so holding still does not keep
            // stacking; Smooth and Flatten reapply on every move.
            if (strokeCols.add(k) || terra == Terra.SMOOTH || terra == Terra.FLATTEN) {
                terrainAt(c);
                rebuild();
            }
        } else if (tool == Tool.PAINT) {
            paintAt(c, plan);
            rebuild();
        } else if (tool == Tool.FLOOR && shape == Shape.BRUSH) {
            brushFloor(c);
        }
        strokeLive();
    }

    /** Recompute the live preview from the stroke's current drag. */
    private void strokeLive() {
        // Rebuilt from scratch on each event from dragA and dragB, so the preview shows exactly
        // what strokeEnd would commit. Floor erase cells show as air, which render3d outlines in
        // red.
        live.clear();
        if (!stroking || dragA == null) {
            return;
        }
        switch (tool) {
            case WALL -> wallCells(dragA, dragB, live);
            case ROOM -> roomCells(dragA, dragB, live);
            case DEMOLISH -> demolishCells(dragA, dragB, live);
            case FLOOR -> {
                if (shape != Shape.BRUSH) {
                    Map<Long, String> m = new LinkedHashMap<>();
                    areaCols(dragA, dragB, shape == Shape.ELLIPSE, (x, z) -> floorAt(x, z, m));
                    for (Map.Entry<Long, String> e : m.entrySet()) {
                        live.put(e.getKey(), e.getValue() == null ? "air" : e.getValue());
                    }
                }
            }
            // Terrain, Paint, Prefab and the floor Brush have no drag preview, because their work
            // is already in the sketch.
            default -> {
            }
        }
    }

    /**
     * Commits the drag with the same geometry the preview used, then rebuilds. An oversized plan
     * is still kept and only warned about; requestQuote is what refuses to price more than 40000
     * cells.
     */
    private void strokeEnd() {
        if (!stroking) {
            return;
        }
        stroking = false;
        switch (tool) {
            case WALL -> wallCells(dragA, dragB, plan);
            case ROOM -> roomCells(dragA, dragB, plan);
            case DEMOLISH -> demolishCells(dragA, dragB, plan);
            case FLOOR -> {
                if (shape != Shape.BRUSH) {
                    Map<Long, String> m = new LinkedHashMap<>();
                    areaCols(dragA, dragB, shape == Shape.ELLIPSE, (x, z) -> floorAt(x, z, m));
                    mergeFloor(m);
                }
            }
            default -> {
            }
        }
        live.clear();
        rebuild();
        if (combined.size() > 40000) {
            toast("That's a lot of blocks - 40,000 at most in one build");
        }
    }

    // ================================================================ price + build

    private JsonObject body() {
        // Payload for both quote and apply. A held prefab is sent as id and placement only.
        // Otherwise the cells are palette-compressed: each distinct type becomes one palette
        // entry, numbered in order of first appearance, and each cell becomes [x, y, z, index]. A
        // type ending in '#n' becomes an object with the base id and facing n.
        JsonObject b = new JsonObject();
        b.addProperty("world_id", Math.max(1, worldId.getAsInt()));
        if (prefabPlan != null) {
            b.addProperty("prefab", (String) prefabPlan[0]);
            b.addProperty("x", (int) prefabPlan[1]);
            b.addProperty("y", (int) prefabPlan[2]);
            b.addProperty("z", (int) prefabPlan[3]);
            b.addProperty("rot", (int) prefabPlan[4]);
            return b;
        }
        b.addProperty("tool", tool.name().toLowerCase(Locale.ROOT));
        // palette-compress the combined map for the wire
        Map<String, Integer> pal = new LinkedHashMap<>();
        JsonArray palette = new JsonArray(), cells = new JsonArray();
        // Example: combined {A: stone_bricks, B: a stairs id ending '#2', C: stone_bricks} gives
        // palette [stone_bricks, {t, m: {facing: 2}}] and cells with indices 0, 1, 0 after their
        // coordinates.
        for (Map.Entry<Long, String> e : combined.entrySet()) {
            String t = e.getValue();
            Integer pi = pal.get(t);
            if (pi == null) {
                pi = pal.size();
                pal.put(t, pi);
                int hash = t.indexOf('#');
                if (hash >= 0) {
                    JsonObject o1 = new JsonObject();
                    o1.addProperty("t", t.substring(0, hash));
                    JsonObject m = new JsonObject();
                    // The suffix comes from withFacing, which writes a digit 0..3.
                    m.addProperty("facing", Integer.parseInt(t.substring(hash + 1)));
                    o1.add("m", m);
                    palette.add(o1);
                } else {
                    palette.add(t);
                }
            }
            long k = e.getKey();
            JsonArray c = new JsonArray();
            c.add(kx(k));
            c.add(ky(k));
            c.add(kz(k));
            c.add(pi);
            cells.add(c);
        }
        b.add("palette", palette);
        b.add("cells", cells);
        return b;
    }

    private boolean hasPlan() {
        return prefabPlan != null || !combined.isEmpty();
    }

    /**
     * Posts build_quote at once. A non-prefab plan over 40000 cells is refused locally with an
     * error instead. The reply is handled on the render thread through postRunnable, and only if
     * no newer request, build or clear has bumped quoteSeq since.
     */
    private void requestQuote(int unused) {
        quoteIn = -1;
        if (!hasPlan()) {
            quote = null;
            return;
        }
        if (prefabPlan == null && combined.size() > 40000) {
            quoteError = "Too big for one build (40,000 blocks at most) - build it in parts.";
            return;
        }
        int seq = ++quoteSeq;
        quoting = true;
        quoteError = null;
        api.cbPost("build_quote", body()).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (seq != quoteSeq) {
                return; // a newer stroke superseded this request
            }
            quoting = false;
            // Any failure clears the quote, so Build stays disabled until a later quote succeeds.
            if (t != null || o == null) {
                quote = null;
                quoteError = ApiClient.errorText(t);
            } else {
                quote = o;
                if (o.has("balance")) {
                    onBalance.accept(o.get("balance").getAsLong());
                }
            }
        }));
    }

    /**
     * Applies the quoted plan; it needs a current quote whose can_afford is true and no build
     * already running. expect_total carries the quoted total, and a reply flagged repriced
     * replaces the quote and waits for another press.
     */
    private void build() {
        if (building || quote == null) {
            return;
        }
        if (!bool(quote, "can_afford")) {
            toast("Not enough CloudBits for this - it costs " + fmt(num(quote, "total")) + " CB");
            return;
        }
        building = true;
        JsonObject b = body();
        b.addProperty("expect_total", num(quote, "total"));
        // cells needed for the optimistic local paint (big plans are left to the chunk refresh)
        final Map<Long, String> cells = new LinkedHashMap<>(combined);
        final Object[] pp = prefabPlan;
        // Bumping quoteSeq drops any quote reply still in flight, so it cannot overwrite the bar
        // while the build runs.
        final int seq = ++quoteSeq;
        api.cbPost("build_apply", b).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            building = false;
            if (t != null || o == null) {
                toast(ApiClient.errorText(t));
                // After a failure a fresh quote is requested, so the bar shows the current price
                // again.
                quoteSeq = seq;
                requestQuote(0);
                return;
            }
            if (bool(o, "repriced")) {
                quote = o;
                toast("The price changed to " + fmt(num(o, "total")) + " CB - check it and press Build again");
                return;
            }
            if (o.has("balance")) {
                onBalance.accept(o.get("balance").getAsLong());
            }
            long total = num(o, "total");
            // The land count for the message comes from the apply reply's own chunks_to_buy.
            int bought = o.has("chunks_to_buy") ? o.getAsJsonArray("chunks_to_buy").size() : 0;
            notify.accept((pp != null ? Prefabs.get((String) pp[0]).name + " built" : "Built")
                    + " - " + fmt(total) + " CB"
                    + (bought > 0 ? " (including " + bought + " chunk" + (bought > 1 ? "s" : "") + " of land, now yours)" : ""));
            playSfx.accept(1);
            // optimistic local paint so the build appears with no refetch flash
            applyLocally(cells, pp);
            // refresh the chunks the server rewrote
            if (o.has("chunks")) {
                for (JsonElement c : o.getAsJsonArray("chunks")) {
                    JsonArray a = c.getAsJsonArray();
                    refreshChunk.accept(a.get(0).getAsInt(), a.get(1).getAsInt());
                }
            }
            undo.clear(); // a server-side build is not locally undoable
            clearPlan(false);
            // A confirm-only build ends that mode; visible falls back to whether a full session is
            // active.
            if (confirmOnly) {
                confirmOnly = false;
                visible = active;
                onExit.run();
            }
        }));
    }

    /** Paint the applied build into the local world so it appears immediately. */
    private void applyLocally(Map<Long, String> cells, Object[] pp) {
        // A prefab's whole box is set to air first so it replaces what stood there, then each of
        // its cells is placed with its facing. Sketches over 20000 cells are not painted here and
        // are left to the chunk refresh.
        if (pp != null) {
            Prefabs.Prefab p = Prefabs.get((String) pp[0]);
            int r = (int) pp[4];
            int ox = (int) pp[1], oy = (int) pp[2], oz = (int) pp[3];
            // clear the prefab's whole footprint before placing its cells
            for (int x = 0; x < p.width(r); x++) {
                for (int y = 0; y < p.h; y++) {
                    for (int z = 0; z < p.depth(r); z++) {
                        set(ox + x, oy + y, oz + z, "air");
                    }
                }
            }
            for (Prefabs.Cell c : p.cells(r)) {
                set(c.x + ox, c.y + oy, c.z + oz, c.facing >= 0 ? c.type + "#" + c.facing : c.type);
            }
            return;
        }
        if (cells.size() > 20000) {
            return; // the chunk refetch paints big builds
        }
        for (Map.Entry<Long, String> e : cells.entrySet()) {
            long k = e.getKey();
            set(kx(k), ky(k), kz(k), e.getValue());
        }
    }

    /**
     * Writes one cell into the local world from a type string with an optional '#facing' suffix,
     * then calls clearMutation on the world's mutation cache for that cell.
     */
    private void set(int x, int y, int z, String t) {
        int hash = t.indexOf('#');
        BlockType bt = BlockType.byId(hash >= 0 ? t.substring(0, hash) : t);
        Block meta = new Block(bt);
        if (hash >= 0) {
            meta.facing = Integer.parseInt(t.substring(hash + 1));
        }
        world.setBlockWorld(x, y, z, bt, meta);
        world.mutationCache.clearMutation(x, y, z);
    }

    // ================================================================ 2D layer

    public void render() {
        // Draw order sets the layering: the tool rail, settings and help only during a full
        // session, then the confirm bar, then the picker over all of them, then the toast.
        if (!visible) {
            return;
        }
        beginFrame();
        if (active) {
            drawTools();
            drawSettings();
            drawHelp();
            if (touch) {
                drawCameraPad();
            }
        }
        drawConfirm();
        if (picking >= 0) {
            drawPicker();
        }
        drawToast();
    }

    /** The tool rail at the left. */
    private void drawTools() {
        // Rail buttons stack downward from just under topInset, and the panel behind them is sized
        // for every tool; at scale 1 seven tools give 7 * 42 + 6 = 300 units of panel.
        float bw = 112 * s, bh = 36 * s, gap = 6 * s;
        float x = 12 * s;
        float y = h - topInset - 16 * s - bh;
        fill();
        float panelX = x - 6 * s, panelY = y - (Tool.values().length - 1) * (bh + gap) - 6 * s,
                panelW = bw + 12 * s, panelH = Tool.values().length * (bh + gap) + 6 * s;
        round(panelX, panelY, panelW, panelH, 12 * s, PANEL);
        shapes.end();
        // i starts at 1 to match NUM_1 binding the first tool.
        int i = 1;
        for (Tool t : Tool.values()) {
            // desktop shows the number keys; touch shows plain labels
            button(x, y, bw, bh, (touch ? "" : (i + "  ")) + t.label,
                    tool == t ? PRIMARY : null, () -> selectTool(t));
            y -= bh + gap;
            i++;
        }
        y -= 6 * s;
        button(x, y, bw, bh, touch ? "Exit" : "Exit (G)", new Color(0.45f, 0.12f, 0.16f, 0.95f), () -> exit(lastCamera));
    }

    /**
     * Switching tool drops any stroke in progress and its preview without committing them.
     */
    private void selectTool(Tool t) {
        tool = t;
        stroking = false;
        live.clear();
        if (t == Tool.PREFAB && prefabId == null && !Prefabs.all().isEmpty()) {
            prefabId = Prefabs.all().get(0).id;
        }
    }

    /** One settings row: label on the left, [-] value [+] controls on the right. */
    private void row(String label, String value, Runnable minus, Runnable plus) {
        // Uses and advances the shared rowY cursor, so rows stack in call order inside the panel;
        // the value is centred in the 64-unit gap between the minus and plus buttons.
        float bh = 28 * s;
        text(small, label, settingsX + 12 * s, rowY - 8 * s, DIM);
        float bx = settingsX + settingsW - 12 * s - bh * 3 - 64 * s;
        button(bx, rowY - bh - 2 * s, bh, bh, "-", null, minus);
        layout.setText(font, value);
        text(font, value, bx + bh + (64 * s + bh - layout.width) / 2, rowY - bh / 2 + layout.height / 2 - 2 * s, Color.WHITE);
        button(bx + bh + 64 * s + bh, rowY - bh - 2 * s, bh, bh, "+", null, plus);
        rowY -= bh + 10 * s;
    }

    /**
     * Option buttons split the panel width evenly with 4-unit gaps; the current index is
     * highlighted, and a click passes the option's index to pick.
     */
    private void choice(String label, String[] options, int current, IntConsumer pick) {
        float bh = 28 * s;
        text(small, label, settingsX + 12 * s, rowY - 8 * s, DIM);
        rowY -= 18 * s;
        float bx = settingsX + 12 * s, avail = settingsW - 24 * s;
        float bw = (avail - (options.length - 1) * 4 * s) / options.length;
        for (int i = 0; i < options.length; i++) {
            final int ii = i;
            button(bx + i * (bw + 4 * s), rowY - bh, bw, bh, options[i],
                    i == current ? ACCENT : null, () -> pick.accept(ii));
        }
        rowY -= bh + 10 * s;
    }

    /**
     * slot selects which material field the picker writes: 0 the main material, 1 floor, 2
     * terrain. The leading spaces in the label leave room for the icon drawn over the button's
     * left side.
     */
    private void materialRow(String label, String id, int slot) {
        float bh = 40 * s;
        text(small, label, settingsX + 12 * s, rowY - 8 * s, DIM);
        rowY -= 16 * s;
        float bx = settingsX + 12 * s, bw = settingsW - 24 * s;
        button(bx, rowY - bh, bw, bh, "      " + BlockCatalog.name(id) + "  (change)", null,
                () -> {
                    picking = slot;
                    pickScroll = 0;
                });
        drawTexture(textures.icon(BlockType.byId(id)), bx + 6 * s, rowY - bh + 5 * s, bh - 10 * s, bh - 10 * s);
        rowY -= bh + 10 * s;
    }

    /**
     * Lays out the settings panel each frame: settingsX, settingsW and rowY are set here and read
     * by row, choice, materialRow and drawPrefabList. Each tool shows its own rows; brush is one
     * field shared by the floor brush, terrain and paint, so a value set under one carries to the
     * others.
     */
    private void drawSettings() {
        settingsW = 290 * s;
        settingsX = w - settingsW - 12 * s;
        float top = h - topInset - 16 * s;
        // Panel height is capped at 560 units and leaves at least 120 units below it.
        float ph = Math.min(top - 120 * s, 560 * s);
        fill();
        round(settingsX, top - ph, settingsW, ph, 14 * s, PANEL);
        shapes.end();
        rowY = top - 14 * s;
        text(font, tool.label, settingsX + 12 * s, rowY - 6 * s, Color.WHITE);
        rowY -= 34 * s;
        rowY -= wrapped(small, tool.help, settingsX + 12 * s, rowY, settingsW - 24 * s, DIM) + 10 * s;
        switch (tool) {
            case WALL -> {
                materialRow("Material", material, 0);
                row("Height", Integer.toString(wallHeight), () -> wallHeight = Math.max(1, wallHeight - 1), () -> wallHeight = Math.min(32, wallHeight + 1));
                row("Thickness", Integer.toString(thickness), () -> thickness = Math.max(1, thickness - 1), () -> thickness = Math.min(6, thickness + 1));
                levelRows();
            }
            case ROOM -> {
                materialRow("Walls", material, 0);
                materialRow("Floor and ceiling", floorMaterial, 1);
                row("Height", Integer.toString(wallHeight), () -> wallHeight = Math.max(1, wallHeight - 1), () -> wallHeight = Math.min(32, wallHeight + 1));
                row("Thickness", Integer.toString(thickness), () -> thickness = Math.max(1, thickness - 1), () -> thickness = Math.min(6, thickness + 1));
                choice("Ceiling", new String[]{"On", "Off"}, ceiling ? 0 : 1, i -> ceiling = i == 0);
                levelRows();
            }
            case DEMOLISH -> {
                row("Height", Integer.toString(demolishHeight), () -> demolishHeight = Math.max(1, demolishHeight - 1), () -> demolishHeight = Math.min(40, demolishHeight + 1));
                choice("Floor too", new String[]{"No", "Yes"}, demolishFloor ? 1 : 0, i -> demolishFloor = i == 1);
                levelRows();
            }
            case FLOOR -> {
                materialRow("Material", material, 0);
                choice("Shape", new String[]{"Rectangle", "Ellipse", "Brush"}, shape.ordinal(), i -> shape = Shape.values()[i]);
                choice("Mode", new String[]{"Add", "Erase plan"}, erase ? 1 : 0, i -> erase = i == 1);
                row("Thickness", Integer.toString(floorThickness), () -> floorThickness = Math.max(1, floorThickness - 1), () -> floorThickness = Math.min(4, floorThickness + 1));
                if (shape == Shape.BRUSH) {
                    row("Brush", Integer.toString(brush), () -> brush = Math.max(1, brush - 1), () -> brush = Math.min(12, brush + 1));
                }
                levelRows();
            }
            case TERRAIN -> {
                choice("Action", new String[]{"Raise", "Lower", "Flatten", "Smooth"}, terra.ordinal(), i -> terra = Terra.values()[i]);
                row("Brush", Integer.toString(brush), () -> brush = Math.max(1, brush - 1), () -> brush = Math.min(12, brush + 1));
                materialRow("Surface", terrainMaterial, 2);
            }
            case PAINT -> {
                materialRow("Material", material, 0);
                row("Brush", Integer.toString(brush), () -> brush = Math.max(1, brush - 1), () -> brush = Math.min(8, brush + 1));
            }
            case PREFAB -> drawPrefabList(top - ph);
            default -> {
            }
        }
    }

    /**
     * Level runs -4..20 and story height 2..16; both feed workY.
     */
    private void levelRows() {
        row("Level", level == 0 ? "Ground" : Integer.toString(level), () -> level = Math.max(-4, level - 1), () -> level = Math.min(20, level + 1));
        row("Story height", Integer.toString(storyHeight), () -> storyHeight = Math.max(2, storyHeight - 1), () -> storyHeight = Math.min(16, storyHeight + 1));
    }

    /**
     * Lists prefabs until the next row would cross the panel bottom, so later entries are not
     * shown. The Level button here only raises the level.
     */
    private void drawPrefabList(float bottom) {
        float bh = 30 * s;
        button(settingsX + 12 * s, rowY - bh, (settingsW - 28 * s) / 2, bh, touch ? "Turn" : "Turn (R)", null, () -> rot = (rot + 1) % 4);
        button(settingsX + 16 * s + (settingsW - 28 * s) / 2, rowY - bh, (settingsW - 28 * s) / 2, bh, "Level " + (level == 0 ? "G" : Integer.toString(level)) + " +", null, () -> level = Math.min(20, level + 1));
        rowY -= bh + 8 * s;
        List<Prefabs.Prefab> list = Prefabs.all();
        if (list.isEmpty()) {
            text(small, "Loading prefabs...", settingsX + 12 * s, rowY - 8 * s, DIM);
            return;
        }
        float ih = 34 * s;
        for (Prefabs.Prefab p : list) {
            if (rowY - ih < bottom + 8 * s) {
                break; // keep the list inside the panel
            }
            final String id = p.id;
            button(settingsX + 12 * s, rowY - ih, settingsW - 24 * s, ih, "      " + p.name + "  -  " + fmt(p.price) + " CB",
                    id.equals(prefabId) ? ACCENT : null, () -> prefabId = id);
            drawTexture(textures.icon(BlockType.byId(p.icon)), settingsX + 18 * s, rowY - ih + 4 * s, ih - 8 * s, ih - 8 * s);
            rowY -= ih + 4 * s;
        }
    }

    /** A one-line key/gesture hint along the top. */
    private void drawHelp() {
        // Placed between the tool rail (140 units) and the settings panel (290 plus margins); when
        // fewer than 200 units remain it uses the full width, and the text is ellipsized to fit.
        String help = touch ? "Drag: draw  -  two fingers: move / zoom  -  pad: turn"
                : "Left-drag: draw   Right-drag: turn   Middle-drag / WASD: move   Wheel: zoom   PgUp/PgDn: level   Ctrl+Z: undo   Enter: build";
        layout.setText(small, help);
        // stay between the tool rail and the settings panel
        float left = 140 * s;
        float right = w - 290 * s - 24 * s;
        if (right - left < 200 * s) { left = 12 * s; right = w - 12 * s; }
        float tw = Math.min(layout.width + 24 * s, right - left), x = left + (right - left - tw) / 2;
        float y = h - topInset - 40 * s;
        fill();
        round(x, y, tw, 28 * s, 10 * s, new Color(0, 0, 0, 0.5f));
        shapes.end();
        String shown = ellipsize(small, help, tw - 16 * s);
        layout.setText(small, shown);
        text(small, shown, x + (tw - layout.width) / 2, y + 14 * s + layout.height / 2,
                new Color(1, 1, 1, 0.8f));
    }

    /** The touch camera d-pad: pan, turn and zoom with the thumbs. */
    private void drawCameraPad() {
        // 3x3 pad: arrows pan by 6 blocks, L and R turn 30 degrees, and + and - zoom by 0.8 and
        // 1.25 within 6..120.
        float b = 44 * s, x = 14 * s, y = 150 * s;
        button(x + b, y + b, b, b, "^", null, () -> panBy(0, -6));
        button(x, y, b, b, "<", null, () -> panBy(-6, 0));
        button(x + 2 * b, y, b, b, ">", null, () -> panBy(6, 0));
        button(x + b, y - b, b, b, "v", null, () -> panBy(0, 6));
        button(x, y + b, b, b, "L", null, () -> yaw += 30);
        button(x + 2 * b, y + b, b, b, "R", null, () -> yaw -= 30);
        button(x, y - b, b, b, "+", null, () -> dist = Math.max(6, dist * 0.8f));
        button(x + 2 * b, y - b, b, b, "-", null, () -> dist = Math.min(120, dist * 1.25f));
    }

    /**
     * right and back are in camera terms: back moves along (fx, fz), toward where the camera sits,
     * and right along (fz, -fx).
     */
    private void panBy(float right, float back) {
        float fx = (float) Math.sin(Math.toRadians(yaw)), fz = (float) Math.cos(Math.toRadians(yaw));
        focus.add(fx * back + fz * right, 0, fz * back - fx * right);
    }

    /** The bottom confirm bar: cost breakdown + Build + Clear/Undo/Cancel. */
    private void drawConfirm() {
        // Shown while there is a plan or in confirm-only mode. Buttons are laid out right to left:
        // Build, then Clear or Cancel, then Undo only during a full session; the text takes the
        // remaining width.
        boolean any = hasPlan();
        if (!any && !confirmOnly) {
            return;
        }
        float bw = Math.min(w - 24 * s, 760 * s), bh = 64 * s;
        float x = (w - bw) / 2, y = 96 * s;
        fill();
        round(x - 1.5f * s, y - 1.5f * s, bw + 3 * s, bh + 3 * s, 14 * s, EDGE);
        round(x, y, bw, bh, 14 * s, PANEL);
        shapes.end();
        // buttons on the right
        float btn = 34 * s, by = y + (bh - btn) / 2;
        // touch labels are just the verb
        String buildL = touch ? "Build" : "Build (Enter)";
        float buildW = buttonWidth(buildL);
        float clearW = buttonWidth(confirmOnly ? "Cancel" : "Clear");
        float undoW = active ? buttonWidth("Undo") : 0;
        float bx = x + bw - 12 * s - buildW;
        // Build is clickable only with a current affordable quote and no build in flight;
        // otherwise it is grey and has no action.
        boolean ok = quote != null && bool(quote, "can_afford") && !building;
        button(bx, by, buildW, btn, building ? "Building..." : buildL,
                ok ? GOOD : new Color(0.25f, 0.25f, 0.3f, 0.9f), ok ? this::build : null);
        bx -= clearW + 8 * s;
        button(bx, by, clearW, btn, confirmOnly ? "Cancel" : "Clear", null,
                () -> {
                    if (confirmOnly) {
                        exit(lastCamera);
                    } else {
                        clearPlan(true);
                    }
                });
        if (active) {
            bx -= undoW + 8 * s;
            button(bx, by, undoW, btn, "Undo", null, this::undoLast);
        }
        // breakdown text
        float tw = bx - x - 24 * s;
        String l1, l2;
        Color c2 = DIM;
        // Message priority: an error first, then the unpriced block count with a working note
        // while a quote is pending, then the priced breakdown.
        if (quoteError != null) {
            l1 = "Can't build this";
            l2 = quoteError;
            c2 = new Color(1, 0.5f, 0.5f, 1);
        } else if (quote == null) {
            l1 = prefabPlan != null ? Prefabs.get((String) prefabPlan[0]).name : combined.size() + " blocks planned";
            l2 = (quoting || quoteIn > 0) ? "Working out the price..." : "";
        } else {
            // The breakdown reads blocks, land_cost, total, label, can_afford and balance from the
            // quote.
            long blocks = num(quote, "blocks"), land = num(quote, "land_cost"), total = num(quote, "total");
            int chunks = quote.has("chunks_to_buy") ? quote.getAsJsonArray("chunks_to_buy").size() : 0;
            l1 = str(quote, "label", "Build") + "  -  " + fmt(total) + " CB";
            l2 = fmt(blocks) + " blocks x 1 CB" + (prefabPlan != null ? " (its whole space)" : " changed")
                    + (chunks > 0 ? "  +  " + chunks + " chunk" + (chunks > 1 ? "s" : "") + " of land ("
                    + fmt(land) + " CB, gold outline)" : "");
            if (!bool(quote, "can_afford")) {
                l2 += "  -  you have " + fmt(num(quote, "balance")) + " CB";
                c2 = new Color(1, 0.6f, 0.4f, 1);
            }
        }
        text(font, ellipsize(font, l1, tw), x + 14 * s, y + bh - 14 * s, Color.WHITE);
        text(small, ellipsize(small, l2, tw), x + 14 * s, y + 22 * s, c2);
    }

    // ================================================================ material picker

    private List<String> pickerTypes() {
        // Offers the server's build list when loaded, else the built-in catalogue, filtered
        // through placeable, plus any cb_ blocks in the hotbar that are not listed yet.
        List<String> src = Prefabs.buildTypes.isEmpty() ? BlockCatalog.BUILT_IN : Prefabs.buildTypes;
        List<String> out = new ArrayList<>();
        for (String t : src) {
            if (placeable(t) && !"air".equals(t)) {
                out.add(t);
            }
        }
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            String id = hotbar.slotId(i);
            if (id != null && id.startsWith("cb_") && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * The grid fits as many 74-unit cells per row as the width allows, then stretches them to
     * fill; at scale 1 a width of 728 gives (728+8)/82 = 8 columns of 84 units. Cells outside the
     * grid area after scrolling are skipped.
     */
    private void drawPicker() {
        float pw = Math.min(w - 40 * s, 760 * s), ph = Math.min(h - 80 * s, 520 * s);
        float x = (w - pw) / 2, y = (h - ph) / 2;
        panel(x, y, pw, ph);
        text(font, "Choose a material", x + 16 * s, y + ph - 16 * s, Color.WHITE);
        button(x + pw - 16 * s - buttonWidth("Close"), y + ph - 44 * s, buttonWidth("Close"), 30 * s, "Close", null, () -> picking = -1);
        List<String> types = pickerTypes();
        float cell = 74 * s, gap = 8 * s, gx = x + 16 * s, gw = pw - 32 * s, gtop = y + ph - 56 * s, gbottom = y + 16 * s;
        int cols = Math.max(1, (int) ((gw + gap) / (cell + gap)));
        float cw = (gw - (cols - 1) * gap) / cols;
        for (int i = 0; i < types.size(); i++) {
            float cx = gx + (i % cols) * (cw + gap);
            float cy = gtop - ((i / cols) + 1) * (cell + gap) + pickScroll;
            if (cy < gbottom || cy + cell > gtop) {
                continue;
            }
            final String id = types.get(i);
            // The id matching the field being picked is highlighted; choosing one writes that
            // field and closes the picker.
            String cur = picking == 1 ? floorMaterial : picking == 2 ? terrainMaterial : material;
            button(cx, cy, cw, cell, "", id.equals(cur) ? ACCENT : null, () -> {
                if (picking == 1) floorMaterial = id;
                else if (picking == 2) terrainMaterial = id;
                else material = id;
                picking = -1;
            });
            float is = cell * 0.5f;
            drawTexture(textures.icon(BlockType.byId(id)), cx + (cw - is) / 2, cy + cell - is - 6 * s, is, is);
            String n = ellipsize(small, BlockCatalog.name(id), cw - 6 * s);
            layout.setText(small, n);
            text(small, n, cx + (cw - layout.width) / 2, cy + 6 * s + layout.height, Color.WHITE);
        }
    }

    // ================================================================ input routing

    private boolean overUi(float x, float y) {
        // Covers 2D buttons and, during a session, the rail strip at the left and the settings
        // panel at the right, so presses there never start a stroke.
        return hitAt(x, y) != null || (active && (x > w - 302 * s || x < 140 * s));
    }

    /**
     * Routing order: 2D buttons, then the modal picker, then confirm-only mode (which only
     * swallows presses in the bar's band, 90..170 units up), then the panel areas, then world
     * input. A second finger cancels the stroke and starts a camera gesture, the right or middle
     * button starts a camera drag, and any other press starts a stroke.
     */
    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        float ux = sx, uy = uiY(sy);
        mouseX = ux;
        mouseY = uy;
        Hit hit = hitAt(ux, uy);
        if (hit != null) {
            if (hit.action != null) {
                hit.action.run();
            }
            return true;
        }
        if (picking >= 0) {
            return true; // modal
        }
        if (!active) {
            return confirmOnly && uy < 170 * s && uy > 90 * s; // swallow the bar's margins
        }
        if (overUi(ux, uy)) {
            return true;
        }
        pointers.put(pointer, new float[]{sx, sy});
        if (pointers.size() >= 2) {
            stroking = false; // a second finger turns the stroke into a camera move
            live.clear();
            pinchDist = -1;
            return true;
        }
        lastX = sx;
        lastY = sy;
        mouseScreenX = sx;
        mouseScreenY = sy; // hover follows the press point
        if (button == Input.Buttons.RIGHT
                || button == Input.Buttons.MIDDLE) {
            camButton = button;
        } else {
            camButton = -1;
            if (lastCamera != null) {
                strokeStart(sx, sy, lastCamera);
            }
        }
        return true;
    }

    /**
     * Two fingers zoom by the ratio of the previous to the current finger distance and pan by the
     * midpoint's movement; for example, fingers moving from 200 to 250 apart scale dist by 0.8,
     * zooming in. The first event after the second finger lands only records the distance.
     */
    @Override
    public boolean touchDragged(int sx, int sy, int pointer) {
        if (!visible) return false;
        mouseX = sx;
        mouseY = uiY(sy);
        if (!active) {
            return confirmOnly;
        }
        if (pointers.containsKey(pointer)) {
            pointers.put(pointer, new float[]{sx, sy});
        }
        if (pointers.size() >= 2) {
            // pinch to zoom + drag to move, from two fingers
            float[] a = null, b = null;
            for (float[] p : pointers.values()) {
                if (a == null) a = p;
                else if (b == null) b = p;
            }
            float d = (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
            float mx = (a[0] + b[0]) / 2, my = (a[1] + b[1]) / 2;
            if (pinchDist > 0) {
                dist = Math.max(6, Math.min(120, dist * pinchDist / Math.max(1, d)));
                panBy(-(mx - lastX) * dist * 0.004f, -(my - lastY) * dist * 0.004f);
            }
            pinchDist = d;
            lastX = mx;
            lastY = my;
            return true;
        }
        float dx = sx - lastX, dy = sy - lastY;
        lastX = sx;
        lastY = sy;
        mouseScreenX = sx;
        mouseScreenY = sy; // keep hover (tool-area indicator) tracking while dragging
        if (camButton >= 0) {
            // right-drag orbits, middle-drag pans
            if (camButton == Input.Buttons.RIGHT) {
                // Right-drag turns 0.3 degrees of yaw and 0.25 of pitch per pixel, with pitch kept
                // to 15..88.
                yaw -= dx * 0.3f;
                pitch = Math.max(15, Math.min(88, pitch + dy * 0.25f));
            } else {
                // Middle-drag pans, scaled by dist so a pan covers more ground when zoomed out.
                panBy(-dx * dist * 0.003f, -dy * dist * 0.003f);
            }
            return true;
        }
        if (lastCamera != null) {
            strokeMove(sx, sy, lastCamera);
        }
        return true;
    }

    /**
     * The gesture check happens before this pointer is removed, so lifting one of two fingers does
     * not commit a stroke; that stroke was already cancelled when the second finger landed.
     */
    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (!active) {
            return confirmOnly && hitAt(sx, uiY(sy)) != null;
        }
        boolean wasGesture = pointers.size() >= 2;
        pointers.remove(pointer);
        if (pointers.size() < 2) {
            pinchDist = -1;
        }
        if (wasGesture) {
            return true;
        }
        if (camButton >= 0) {
            camButton = -1;
            return true;
        }
        strokeEnd();
        return true;
    }

    /**
     * Only moves during a session update the hover position that update picks from.
     */
    @Override
    public boolean mouseMoved(int sx, int sy) {
        mouseX = sx;
        mouseY = uiY(sy);
        if (!active) {
            return false;
        }
        mouseScreenX = sx;
        mouseScreenY = sy;
        return true;
    }

    /**
     * The wheel scrolls the picker when it is open, otherwise zooms: each notch multiplies dist by
     * 1.12 or 0.89 within 6..120.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (!visible) return false;
        if (picking >= 0) {
            pickScroll = Math.max(0, pickScroll + amountY * 40 * s);
            return true;
        }
        if (!active) {
            return false;
        }
        dist = Math.max(6, Math.min(120, dist * (amountY > 0 ? 1.12f : 0.89f)));
        return true;
    }

    /**
     * Confirm-only mode takes every key: Enter builds and Escape cancels. In a session keys exit,
     * build, undo with Ctrl, clear, rotate, change level, handle Escape (picker first, then the
     * stroke, then exit) and pick tools 1..7; every key is consumed.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (confirmOnly && !active) {
            if (keycode == Keys.ENTER) {
                build();
                return true;
            }
            if (keycode == Keys.ESCAPE) {
                exit(lastCamera);
                return true;
            }
            return true;
        }
        if (!active) {
            return false;
        }
        boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
        switch (keycode) {
            case Keys.G -> exit(lastCamera);
            case Keys.ENTER -> build();
            case Keys.Z -> {
                if (ctrl) undoLast();
            }
            case Keys.DEL, Keys.FORWARD_DEL -> clearPlan(true);
            case Keys.R -> {
                // Rotation also turns a held prefab in place and re-prices it.
                rot = (rot + 1) % 4;
                if (prefabPlan != null) {
                    prefabPlan[4] = rot;
                    rebuild();
                }
            }
            case Keys.PAGE_UP, Keys.RIGHT_BRACKET -> level = Math.min(20, level + 1);
            case Keys.PAGE_DOWN, Keys.LEFT_BRACKET -> level = Math.max(-4, level - 1);
            case Keys.ESCAPE -> {
                if (picking >= 0) {
                    picking = -1;
                } else if (stroking) {
                    stroking = false;
                    live.clear();
                } else {
                    exit(lastCamera);
                }
            }
            default -> {
                // Keys 1..7 index Tool.values() by ordinal.
                if (keycode >= Keys.NUM_1 && keycode <= Keys.NUM_7) {
                    selectTool(Tool.values()[keycode - Keys.NUM_1]);
                    return true;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Key releases are swallowed while either mode is showing.
     */
    @Override
    public boolean keyUp(int keycode) {
        return active || confirmOnly;
    }

    @Override
    public boolean keyTyped(char c) {
        return active || confirmOnly;
    }

    @Override
    public void dispose() {
        // shapes3d is created by this class, so it is disposed here after the base resources.
        super.dispose();
        shapes3d.dispose();
    }
}
