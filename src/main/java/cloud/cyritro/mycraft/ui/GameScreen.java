/*
 * Runs the gameplay screen: show() builds the camera, render stack, world, physics, input
 * backends, HUD and overlays and wires their callbacks, and render() then drives one frame. Each
 * frame runs settings checks, input, land polling, player physics, trails, chunk sync and
 * streaming, then draws the world (optionally through a scaled framebuffer), screen-space
 * nametags, queued custom-block refreshes, the HUD and the overlays. Block breaks, placements and
 * door toggles change the local world first and are rolled back when the server answer is missing
 * or unsuccessful. Every server callback is posted back to the GL thread with Gdx.app.postRunnable
 * before it touches screen state, apart from the build_prefabs load. Overlays share the input's
 * blocked and engaged flags: each one that opens blocks movement and frees the cursor, and closing
 * them restores it.
 */
package cloud.cyritro.mycraft.ui;

import static cloud.cyritro.mycraft.world.Block.CHUNK_SIZE;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.entity.AmbientCreatures;
import cloud.cyritro.mycraft.entity.RealmNpcs;
import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.entity.Skins;
import cloud.cyritro.mycraft.input.CompositeInput;
import cloud.cyritro.mycraft.input.ControllerInput;
import cloud.cyritro.mycraft.input.DesktopInput;
import cloud.cyritro.mycraft.input.GameInput;
import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.input.PointerLock;
import cloud.cyritro.mycraft.input.TouchInput;
import cloud.cyritro.mycraft.net.ChunkSync;
import cloud.cyritro.mycraft.net.MarketTextures;
import cloud.cyritro.mycraft.net.WebCoords;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.physics.Collider;
import cloud.cyritro.mycraft.physics.PlayerController;
import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.LitShaderProvider;
import cloud.cyritro.mycraft.render.PlayerTrailRenderer;
import cloud.cyritro.mycraft.render.ScaledFramebuffer;
import cloud.cyritro.mycraft.render.SkyEnvironment;
import cloud.cyritro.mycraft.render.WorldRenderer;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.weather.WeatherSnowConverter;
import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.CustomBlocks;
import cloud.cyritro.mycraft.world.Prefabs;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector3;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The gameplay screen.
 * Owns the 3D camera, the render stack, the player, the HUD and other players.
 */
public final class GameScreen extends InputAdapter implements Screen, GameInput.Listener {

    /**
     * Application root: supplies the API client, settings, session, sound, music and the FPS
     * optimizer used throughout.
     */
    private final Mycraft app;

    /**
     * Created in show(); resize() overwrites its viewport, and render() shrinks it for a scaled
     * framebuffer and restores it afterwards.
     */
    private PerspectiveCamera camera;
    /**
     * Lit model batch shared by the world renderer and the entity pass of each frame.
     */
    private ModelBatch batch;
    /**
     * Screen-space batch for nametags and speech bubbles; its projection is reset to the window
     * size every frame.
     */
    private SpriteBatch overlayBatch;
    private BlockTextures textures;
    private BlockMaterials materials;
    private ChunkMesher mesher;
    private World world;
    private WorldRenderer renderer;
    private ScaledFramebuffer scaledFramebuffer;
    private WeatherSnowConverter snowConverter;
    private Collider collider;
    private PlayerController player;
    private GameInput input;
    private SpeechBubble speechBubbles;
    private PlayerTrailRenderer playerTrails;
    private Hotbar hotbar;
    private Hud hud;
    private RemotePlayer.Pool remotePlayers;
    private RealmNpcs realmNpcs;
    private AmbientCreatures mobs;
    private Skins skins;
    private ChunkSync chunkSync;
    private SettingsMenu settingsMenu;
    private TardisConsole tardisConsole;
    /** Identity of the currently-streamed world; changes when the player teleports/changes realm. */
    private int currentWorldId = -1;
    /**
     * Null until applyRuntimeSettings first records the fullscreen state; later calls compare
     * against it to detect a toggle.
     */
    private Boolean appliedFullscreen;
    /**
     * -1 means no limit applied yet, so the first applyRuntimeSettings pushes maxFPS unless maxFPS
     * is itself -1.
     */
    private int appliedFpsLimit = -1;
    /**
     * Seeded in show() just before the first applyRuntimeSettings, so that call does not discard
     * every chunk mesh.
     */
    private String appliedLightingEffects = "";
    /**
     * Gates the T key and the TARDIS console; set by applyWorldChange from the world id and
     * overridden by applyWorldFlags.
     */
    private boolean worldIsTardisInterior;

    private CloudBitsBar cbBar;
    private InventoryOverlay inventory;
    private StoreOverlay store;
    private BuildMode buildMode;
    private WorldClock clock;
    /**
     * Server-side preference object; replaced when the "prefs" answer arrives, and savePrefs
     * writes the hotbar into it before posting.
     */
    private JsonObject prefs = new JsonObject();
    /**
     * Debounce timer for savePrefs in seconds; -1 is idle, a hotbar change arms it at 0.6, render
     * counts it down and dispose flushes it if still armed.
     */
    private float prefsSaveIn = -1f;
    // Custom-block texture loads happen on background threads; the GL upload + mesher
    // refresh + remesh must run on this (GL) thread, so completions are queued here.
    private final ConcurrentLinkedQueue<BlockType> customLoaded =
            new ConcurrentLinkedQueue<>();

    /**
     * Reused every frame for the streaming direction so no Vector3 is allocated per frame.
     */
    private final Vector3 tmpDir = new Vector3();
    /**
     * Frames and seconds counted toward the next HUD FPS reading; for example, 58 frames over 1.01
     * s report about 57.4 FPS.
     */
    private int fpsAccumFrames;
    private float fpsAccumDt;
    /**
     * Full-size viewport captured before a scaled render so it can be put back before screen-space
     * drawing.
     */
    private float fullViewportW;
    private float fullViewportH;

    /**
     * Only stores the application; everything else is built in show(), so render() or resize()
     * before show() would find null fields.
     */
    public GameScreen(Mycraft app) { this.app = app; }

    /**
     * Construction order matters: the world needs the mesher, chunk sync is attached to the world,
     * the remote player pool must exist before setupCloudBits (Skins takes it), and setupCloudBits
     * must run before the InputMultiplexer is built because it creates buildMode, inventory, store
     * and cbBar.
     */
    @Override public void show() {
        camera = new PerspectiveCamera(75, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.near = 0.1f;
        // Far plane is cut on mobile, trimming how much of the world the camera draws.
        camera.far = MobilePerformanceProfile.isMobile() ? 256f : 600f;
        // Initial pose at height 80 looking along +X, used until the server's spawn position
        // arrives.
        camera.position.set(0, 80, 0);
        camera.lookAt(1, 80, 0);
        camera.update();

        clock = new WorldClock(app.api);
        // Starts syncing the server clock; the sky, music, mobs and NPCs all read time from it.
        clock.sync();

        batch = new ModelBatch(new LitShaderProvider(app.settings));
        textures = new BlockTextures();
        materials = new BlockMaterials(textures);
        mesher = new ChunkMesher(materials, app.settings);
        world = new World(app.api, app.settings, mesher);
        renderer = new WorldRenderer(app.session, app.settings, world, clock);
        scaledFramebuffer = new ScaledFramebuffer();
        snowConverter = new WeatherSnowConverter(world, app.api);
        collider = new Collider(world);
        player = new PlayerController(world, collider, app.sfx);
        // Initial value only; render() reapplies autoJump from settings every frame, so settings
        // changes take effect without a restart.
        player.setAutoJumpEnabled(app.settings.autoJump);
        playerTrails = new PlayerTrailRenderer();
        hotbar = new Hotbar();
        hud = new Hud(textures, hotbar, app.settings);
        chunkSync = new ChunkSync(app.api, app.settings, world);
        world.attachChunkSync(chunkSync);
        mobs = new AmbientCreatures(app.sfx, app.settings);
        // Suppliers are read lazily, so mobs follow world changes; any world id of 0 or below
        // (including the initial -1) is reported as 1.
        mobs.attach(world, () -> currentWorldId > 0 ? currentWorldId : 1, () -> clock.serverTimeMs());
        remotePlayers = new RemotePlayer.Pool();
        realmNpcs = new RealmNpcs();
        settingsMenu = new SettingsMenu(app.settings);
        tardisConsole = new TardisConsole();
        wireTardisConsole();
        setupCloudBits();
        overlayBatch = new SpriteBatch();
        speechBubbles = new SpeechBubble();
        // Routes remote player events to the HUD chat, join/leave notifications and speech bubbles
        // above avatars.
        remotePlayers.events = new RemotePlayer.Pool.Events() {
            @Override public void onChat(String username, String message) {
                hud.addPlayerChat(username, message);
            }

            @Override public void onSpeech(int playerId, String message) {
                speechBubbles.show(playerId, message);
            }

            @Override public void onJoin(String username) {
                hud.notify(username + " joined the game");
            }

            @Override public void onLeave(String username) {
                hud.notify(username + " left the game");
            }
        };
        // Global chat received through chunk sync lands in the same HUD chat as player messages.
        chunkSync.globalChatCb = (u, m) -> hud.addPlayerChat(u, m);

        Controllers.getControllers(); // warm up controller detection
        app.aiOptimizer.setNotifier(hud::notify);
        // Pick the input backend for this platform: touch sticks on Android, mouse/keyboard
        // on desktop, then layer gamepad input on top of whichever is active.
        GameInput base = Gdx.app.getType() == Application.ApplicationType.Android
                ? new TouchInput(this, app.settings) : new DesktopInput(this);
        // The controller backend wraps the platform backend, so a gamepad works alongside touch or
        // mouse and keyboard.
        input = new CompositeInput(base, new ControllerInput(this));
        // Keep the new input backends in sync with the loaded/ saved settings.
        input.mouseSensitivity = app.settings.mouseSensitivity;
        input.invertY = app.settings.invertY;
        input.controllerSensitivity = app.settings.controllerSensitivity;
        // Closing the settings menu returns control to gameplay: unblock movement and re-engage
        // the cursor.
        settingsMenu.onClose = () -> { input.setInputBlocked(false); input.engage(true); };

        // libGDX offers each event to these processors in order until one returns true, so the
        // overlays claim clicks and keys first, this screen's key handling comes next, and
        // gameplay input only sees what all of them left.
        InputMultiplexer mux = new InputMultiplexer(buildMode, inventory, store, cbBar, this, tardisConsole, settingsMenu, input);
        Gdx.input.setInputProcessor(mux);
        // Matching the current lighting value prevents the next call from treating it as a change
        // and discarding every mesh.
        appliedLightingEffects = app.settings.lightingEffects;
        applyRuntimeSettings();

        // Authoritative spawn position from the server.
        hud.connectionStatus = "Connected";
        // Primes the server time before the async position and state requests below.
        chunkSync.primeServerTime();
        // The answer arrives on another thread and is posted to the GL thread before it touches
        // the player or world.
        app.api.getPosition().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o != null && o.has("success") && o.get("success").getAsBoolean()
                    && o.has("position") && o.get("position").isJsonObject()) {
                JsonObject p = o.get("position").getAsJsonObject();
                // Converted Y is clamped to at least 2; for example, a converted height of 0.5
                // spawns the player at 2.
                player.position.set(WebCoords.in(p.get("x").getAsFloat()), Math.max(2f, WebCoords.in(p.get("y").getAsFloat())),
                        WebCoords.in(p.get("z").getAsFloat()));
                // Settling after a jump in position gives the world time to catch up before
                // physics takes over.
                player.beginTeleportSettle();
                // The position response can carry the world (and its flags) as
                // top-level fields, so apply them directly.
                if (o.has("world_id") && !o.get("world_id").isJsonNull()) applyWorldChange(o.get("world_id").getAsInt());
                applyWorldFlags(o);
            } else {
                hud.notify("Joined as new player at spawn", Hud.NotifType.INFO);
            }
        }));
        // Authoritative player state: which world they're in.
        app.api.getPlayerState().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // A missing or failed state answer leaves the world chosen by the position answer (or
            // none) in place.
            if (o == null || !o.has("success") || !o.get("success").getAsBoolean()) return;
            if (o.has("state") && o.get("state").isJsonObject()) {
                JsonObject st = o.get("state").getAsJsonObject();
                // Both async answers may call applyWorldChange; it only resets the world when the
                // id actually differs.
                if (st.has("current_world_id") && !st.get("current_world_id").isJsonNull()) applyWorldChange(st.get("current_world_id").getAsInt());
            }
        }));

        // Background music driven by the server clock.
        app.music.setClock(() -> clock.serverTimeMs());
        // Chunk sync forwards music info from the server to the music player.
        chunkSync.onMusic = app.music::onInfo;
        app.music.start();
        // May adjust settings for mobile; the flags read next tell whether that just happened.
        MobilePerformanceProfile.applyIfNeeded(app.settings);
        final boolean discardStaleMobileMeshes = app.settings.mobileProfileJustApplied;
        final String mobileProfileMessage = MobilePerformanceProfile.consumeStatusAnnouncement(app.settings);
        // Meshes built under the old settings are thrown away so they rebuild once under the
        // adjusted settings; both flags are then cleared so this does not repeat.
        if (discardStaleMobileMeshes || app.settings.mobileLightingRemeshPending) {
            // Rebuild all resident chunk meshes once under the adjusted settings.
            world.discardAllChunkMeshes();
            app.settings.mobileProfileJustApplied = false;
            app.settings.mobileLightingRemeshPending = false;
        }
        if (mobileProfileMessage != null) {
            hud.notify(mobileProfileMessage, Hud.NotifType.GOOD);
            Gdx.app.log("MobileProfile", mobileProfileMessage);
        }

        hud.notify("Welcome to Cloudlife!", Hud.NotifType.GOOD);
        // The hint is only shown when an external chat hook is installed, matching the C key
        // handling in keyDown.
        if (Mycraft.openChatHook != null) hud.notify("Press C to open Cloud Chat", Hud.NotifType.INFO);
    }

    /**
     * Update order matters: settings, FPS sampling, input, land polling, player physics, trails,
     * chunk sync, streaming and weather all run before drawing; the 3D pass comes before
     * screen-space nametags, and the HUD and overlays are drawn last so they sit on top.
     */
    @Override public void render(float delta) {
        // Signal that the game is up and running.
        cloud.cyritro.mycraft.Mycraft.signalReady();
        // Runs every frame; the "applied" fields make sure only real changes reach the window or
        // the meshes.
        applyRuntimeSettings();
        fpsAccumDt += delta;
        ++fpsAccumFrames;
        // FPS is averaged over windows of at least one second, then both accumulators reset.
        if (fpsAccumDt >= 1f) {
            float fps = fpsAccumFrames / fpsAccumDt;
            hud.fps = fps;
            app.aiOptimizer.addSample(fps);
            fpsAccumDt = 0; fpsAccumFrames = 0;
        }
        app.aiOptimizer.update();

        // Look and held actions are sampled before the player update so this frame's input moves
        // this frame's player.
        input.applyMouseLook(camera, delta);
        input.sampleHeld(camera);
        landTick(delta);

        player.setMoveInputs(input.wantJumpOrUp, input.wantDown);
        player.setAutoJumpEnabled(app.settings.autoJump);
        // A copy of wishMove is passed, so the controller works on its own vector.
        player.update(delta, new Vector3(input.wishMove), camera);
        if (buildMode.active) buildMode.update(delta, camera);

        // Player movement trails — sample the local player while moving or flying.
        if (app.settings.particles) {
            // The trail sits 1.6 below the tracked position, lifted 0.05; for example, a position
            // y of 81.6 gives 80.05.
            final float footY = player.position.y - 1.6f + 0.05f;
            // A tiny squared-length threshold treats near-zero stick drift as standing still.
            final boolean localMoving = input.wishMove.len2() > 0.0001f;
            if (localMoving || player.flyMode) {
                playerTrails.addSample(app.session.playerId, player.position.x,
                        footY, player.position.z, app.settings.trailEffect, delta);
            }
            // Remote players always get the default trail effect.
            for (RemotePlayer rp : remotePlayers.players.values()) {
                final float rFoot = rp.position.y - 1.6f + 0.05f;
                playerTrails.addSample(rp.id, rp.position.x, rFoot, rp.position.z, "aura_purple_blue", delta);
            }
            playerTrails.update();
        }
        // The callback gets the latest remote player list from the server, skipping the local
        // player by id, and updates the HUD player count.
        chunkSync.update(player.position.x, player.position.y, player.position.z,
                arr -> { remotePlayers.update(arr, app.session.playerId); hud.playerCount = remotePlayers.players.size(); });
        remotePlayers.update(delta);

        app.music.update(delta);
        realmNpcs.update(clock.serverTimeMs(), player.position);
        String npcNear = realmNpcs.nearName();
        // The hint names the on-screen Talk button on mobile and the Y key elsewhere; no NPC
        // nearby clears it.
        hud.hint = npcNear == null ? null : "Press " + (MobileUi.active() ? "Talk" : "Y") + " to talk to " + npcNear;
        // Streaming uses the camera direction, copied into the reused vector, along with the
        // player position.
        world.streamAround(player.position.x, player.position.y, player.position.z, tmpDir.set(camera.direction));
        mobs.update(delta, camera.position);
        hud.update(delta);
        hud.flyMode = player.flyMode;
        hud.playerX = player.position.x; hud.playerY = player.position.y; hud.playerZ = player.position.z;
        // The clock's 48-step game hour is formatted as 12-hour time for the HUD.
        hud.timeStr = SkyEnvironment.formatTime12h(clock.gameHour48());

        // Snow weather modifies terrain around the player (see weather/WeatherSnowConverter).
        String weather = renderer.weather.currentWeather(clock.serverTimeMs());
        snowConverter.update(delta, weather, player.position);

        // Render the world and entities through a scaled framebuffer when one is active,
        // then composite to the real screen before HUD overlays are drawn.
        int screenW = Gdx.graphics.getWidth(), screenH = Gdx.graphics.getHeight();
        final float pixelRatio = MobilePerformanceProfile.effectivePixelRatio(app.settings);
        fullViewportW = camera.viewportWidth; fullViewportH = camera.viewportHeight;
        // begin() returns false when no scaled target is used this frame; the world is then drawn
        // straight to the screen.
        boolean scaled = scaledFramebuffer != null && scaledFramebuffer.begin(screenW, screenH, pixelRatio);
        if (scaled) {
            // The camera viewport is shrunk to the framebuffer's render size so projection matches
            // the smaller target.
            camera.viewportWidth = scaledFramebuffer.renderWidth(screenW, pixelRatio);
            camera.viewportHeight = scaledFramebuffer.renderHeight(screenH, pixelRatio);
            camera.update();
        }
        renderer.render(camera, batch);
        if (app.settings.particles && playerTrails != null) {
            playerTrails.render(camera);
        }
        // Build mode renders its own ghost/selection; otherwise preview a held prefab.
        if (buildMode.active || buildMode.confirmOnly) buildMode.render3d(camera);
        else if (heldPrefab() != null && !inventory.visible && !store.visible && !settingsMenu.visible) {
            Hit ph = raycastBlocks(true);
            int[] o = (ph == null) ? null : prefabOrigin(heldPrefab(), ph);
            if (o != null) buildMode.renderHeld(camera, heldPrefab(), o[0], o[1], o[2], o[3]);
        }
        // Entity draw range in blocks: render distance in chunks times CHUNK_SIZE, so 8 chunks
        // gives 8 × CHUNK_SIZE blocks.
        final float playerRenderDist = app.settings.renderDistance * CHUNK_SIZE;
        // Mobs, remote players and NPCs share a single batch pass after the world so they sort
        // against the same camera.
        batch.begin(camera);
        mobs.render(batch, renderer.env);
        remotePlayers.render(batch, renderer.env, camera, playerRenderDist);
        realmNpcs.pool.render(batch, renderer.env, camera, playerRenderDist);
        batch.end();
        if (scaled) {
            scaledFramebuffer.end(screenW, screenH);
            // The full viewport must be restored before the nametag pass, which projects onto the
            // real screen.
            camera.viewportWidth = fullViewportW; camera.viewportHeight = fullViewportH; camera.update();
        }

        // Nametags and speech bubbles above avatars, drawn in screen space.
        speechBubbles.update(delta);
        // Reset every frame so the ortho projection follows window resizes.
        overlayBatch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        overlayBatch.begin();
        // Nametags and bubbles share one range, converted from chunks to blocks.
        final float nametagDist = app.settings.effectiveNametagRangeChunks() * CHUNK_SIZE;
        remotePlayers.renderNametags(overlayBatch, hud.getFont(), camera, nametagDist);
        speechBubbles.render(overlayBatch, hud.getFont(), camera, remotePlayers, nametagDist);
        realmNpcs.pool.renderNametags(overlayBatch, hud.getFont(), camera, nametagDist);
        speechBubbles.render(overlayBatch, hud.getFont(), camera, realmNpcs.pool, nametagDist);
        overlayBatch.end();

        // Custom blocks that finished loading: refresh their materials, recompute
        // emissives and remesh so their light shows up.
        if (!customLoaded.isEmpty()) {
            BlockType t;
            while ((t = customLoaded.poll()) != null) materials.refresh(t);
            // Every resident chunk recomputes its emissive blocks, because a newly loaded custom
            // block may now emit light.
            for (Chunk c : world.chunks.values()) c.recomputeEmissives();
            world.discardAllChunkMeshes();
            if (world.emissivesChangedHook != null) world.emissivesChangedHook.run();
        }
        skins.update(delta);
        // The countdown only runs while armed; for example, an armed 0.6 reaches zero after about
        // 0.6 s of frames and the hotbar is saved once.
        if (prefsSaveIn > 0 && (prefsSaveIn -= delta) <= 0) savePrefs();
        // The bar is clickable on touch UIs or whenever the desktop cursor is free.
        cbBar.interactive = MobileUi.active() || !PointerLock.locked();

        // The bar mirrors the inventory's balance, which balance updates keep in step with the
        // store.
        cbBar.balance = inventory.balance;
        // Shift the notification strip below the CloudBits bar.
        hud.topInset = cbBar.height;
        // Build mode draws its own selection, so the crosshair is hidden while it is active.
        hud.hideCrosshair = buildMode.active;
        hud.render(world, remotePlayers, app.session.playerId, player.position.x, player.position.y, player.position.z, input.getYaw());
        if (settingsMenu != null) settingsMenu.render();
        if (tardisConsole != null) tardisConsole.render();
        // On-screen controls are hidden behind the inventory, store and build mode panels.
        if (input != null && !inventory.visible && !store.visible && !buildMode.visible) input.renderControls();
        cbBar.render();
        // Build mode's panel is pushed below the CloudBits bar, like the notification strip.
        buildMode.topInset = cbBar.height;
        buildMode.render();
        inventory.render();
        store.render();
    }

    // ── CloudBits state ─────────────────────────────────────────────────────
    private void setupCloudBits() {
        MarketTextures.init(app.api);
        CustomBlocks.onLoaded = customLoaded::add; // texture asyncs queue the GL refresh
        inventory = new InventoryOverlay(app.api, hotbar, textures, app.settings);
        store = new StoreOverlay(app.api, hotbar, app.settings);
        cbBar = new CloudBitsBar(app.settings);
        skins = new Skins(app.api, remotePlayers);
        // The store reuses the inventory's notifier, so both report through the same HUD style.
        inventory.notify = m -> hud.notify(m, Hud.NotifType.GOOD);
        store.notify = inventory.notify;
        inventory.onClose = this::overlayClosed;
        store.onClose = this::overlayClosed;
        // Each overlay copies its balance into the other when it changes, keeping the two in step.
        inventory.onBalanceChanged = () -> store.balance = inventory.balance;
        store.onBalanceChanged = () -> inventory.balance = store.balance;
        cbBar.onBlocks = this::toggleInventory;
        cbBar.onStore = this::openStore;
        cbBar.onWorlds = () -> app.showStart();
        cbBar.onBuild = this::toggleBuildMode;
        buildMode = new BuildMode(app.api, world, textures, hotbar, app.settings);
        buildMode.worldId = () -> currentWorldId > 0 ? currentWorldId : 1; // never send 0
        buildMode.notify = m -> hud.notify(m, Hud.NotifType.GOOD);
        buildMode.onBalance = b -> { inventory.balance = b; store.balance = b; };
        buildMode.playSfx = k -> app.sfx.play(SfxSynth.Sfx.PLACE);
        // After a build, the chunk's cached data is invalidated (addressed at a column inside the
        // chunk at height 64), the chunk is re-requested with the force flag, and landAt is zeroed
        // so the next land poll refetches ownership.
        buildMode.refreshChunk = (cx, cz) -> { world.invalidateChunkCache(cx * CHUNK_SIZE + 8, 64, cz * CHUNK_SIZE + 8); world.requestChunk(cx, cz, true); landAt = 0; };
        // Build mode leaves input unblocked; the cursor is re-locked only on desktop.
        buildMode.onExit = () -> { input.setInputBlocked(false); if (!MobileUi.active()) input.engage(true); }; // re-lock the desktop cursor after build mode
        // Prefabs.load runs in the completion callback itself, without posting to the GL thread.
        app.api.cb("build_prefabs").whenComplete((o, t) -> { if (o != null) Prefabs.load(o); });

        // Every hotbar change re-arms the save timer, so rapid changes collapse into one save 0.6
        // s after the last.
        hotbar.onChanged = () -> prefsSaveIn = 0.6f;
        app.api.cb("prefs").whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // Without a valid answer, the existing prefs object is kept and the hotbar loads from
            // it.
            if (o != null && o.has("prefs") && o.get("prefs").isJsonObject()) prefs = o.getAsJsonObject("prefs");
            hotbar.loadWeb(prefs);
            // The start screen's "Show the CloudBits bar in-game" option.
            JsonObject start = prefs.has("start") && prefs.get("start").isJsonObject() ? prefs.getAsJsonObject("start") : null;
            // The start screen's "hud" flag sets the bar's visibility; when absent the bar keeps
            // its default.
            if (start != null && start.has("hud")) cbBar.visible = start.get("hud").getAsBoolean();
            if (hotbar.isEmpty()) hud.notify("Your hotbar is empty. Press " + (MobileUi.active() ? "Blocks" : "E") + " to choose blocks.", Hud.NotifType.INFO);
        }));
        // The balance and owned blocks are fetched once the overlays exist, so their callbacks
        // have targets.
        refreshBalance();
        inventory.refreshOwned();
    }

    private void refreshBalance() {
        app.api.cb("balance").whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // The balance is written to both overlays together, so they start out equal.
            if (o != null && o.has("balance")) { inventory.balance = o.get("balance").getAsLong(); store.balance = inventory.balance; }
        }));
    }

    private void savePrefs() {
        // Disarms the timer first, so one save is sent per burst of changes.
        prefsSaveIn = -1;
        prefs.add("hotbar", hotbar.toWeb());
        JsonObject b = new JsonObject(); b.add("prefs", prefs);
        // The hotbar is posted wrapped as {"prefs": {...}}; the response is not read.
        app.api.cbPost("prefs_save", b);
    }

    /** Talk to the nearby NPC (Y on desktop). */
    private void talkToNpc() {
        // From the casts below: [0] is the server NPC id, [1] an optional local line, [2] the id
        // the bubble is shown under; null means no NPC can talk.
        Object[] t = realmNpcs.talk();
        if (t == null) return;
        // the NPC's local line, shown as a bubble and in chat
        if (t[1] != null) { speechBubbles.show((int) t[2], (String) t[1]); hud.addChat(realmNpcs.nearName() + ": " + t[1], Hud.ChatType.SYSTEM); }
        // NPCs with a server id also get a reply from the server.
        if ((int) t[0] > 0) {
            // Only ids above zero are sent to the server; the reply is appended as a system chat
            // line if it carries a message.
            JsonObject b = new JsonObject(); b.addProperty("npc_id", (int) t[0]);
            app.api.cbPost("npc_talk", b).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                if (o != null && o.has("message") && !o.get("message").isJsonNull())
                    hud.addChat(o.get("message").getAsString(), Hud.ChatType.SYSTEM);
            }));
        }
    }

    private void toggleBuildMode() {
        // G toggles: when build mode is already active, it exits and nothing else runs.
        if (buildMode.active) { buildMode.exit(camera); return; }
        // Other overlays are closed first so only build mode holds input; the cursor is freed and
        // movement blocked before entering.
        if (inventory.visible) inventory.close();
        if (store.visible) store.visible = false;
        if (settingsMenu.visible) settingsMenu.close();
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
        buildMode.enter(camera, player.position);
    }

    /** The hotbar slot's prefab id, or null if it isn't a build prefab we know. */
    private String heldPrefab() {
        // Null unless the active slot's id is a known prefab with loaded data.
        String id = hotbar.slotId(hotbar.activeSlot());
        return Prefabs.isPrefab(id) && Prefabs.get(id) != null ? id : null;
    }

    /** Where the prefab's corner would land for the targeted face + the player's R-rotation.
     * Returns {ox,oy,oz,rot} or null. */
    private int[] prefabOrigin(String id, Hit hit) {
        // The prefab's corner is placed next to the clicked face, at the clicked block's own
        // height for a top face, rotated by the facing direction plus the R offset.
        Prefabs.Prefab p = Prefabs.get(id);
        if (p == null) return null;
        // Target cell: one step out through the face; a top face keeps hit.y instead of adding
        // one.
        int tx = hit.x + hit.nx, ty = (hit.ny == 1 ? hit.y : hit.y + hit.ny), tz = hit.z + hit.nz;
        Vector3 d = camera.direction;
        int base;
        // Base rotation comes from the dominant horizontal look axis: +X gives 3, -X gives 1, +Z
        // gives 0, -Z gives 2.
        if (Math.abs(d.x) > Math.abs(d.z)) base = d.x > 0 ? 3 : 1; else base = d.z > 0 ? 0 : 2;
        // floorMod keeps the sum in 0..3; for example, R offset 2 plus base 3 gives 1.
        int rot = Math.floorMod(heldPrefabRot + base, 4);
        int pw = p.width(rot), pd = p.depth(rot), ox, oz;
        // Along the look axis the prefab extends away from the player; across it, it is centred.
        // Facing +X with tx 10, tz 5, width 4, depth 3 gives ox 10, oz 4; facing -X gives ox 7.
        if (Math.abs(d.x) > Math.abs(d.z)) { ox = d.x > 0 ? tx : tx - pw + 1; oz = tz - (pd / 2); }
        else { oz = d.z > 0 ? tz : tz - pd + 1; ox = tx - (pw / 2); }
        return new int[] { ox, ty, oz, rot };
    }

    /**
     * Incremented mod 4 by the R key and added to the look-based base rotation.
     */
    private int heldPrefabRot = 0;


    private void toggleInventory() {
        // E toggles: an open inventory closes through close() so its onClose callback runs.
        if (inventory.visible) { inventory.close(); return; }
        // The store is hidden directly, without running its close callback, because the inventory
        // takes over input.
        if (store.visible) store.visible = false;
        if (input.engaged) input.engage(false); // free the cursor for the popup
        input.setInputBlocked(true);
        inventory.open();
    }

    private void openStore() {
        // Not a toggle: B always opens the store, hiding the inventory directly.
        if (inventory.visible) inventory.visible = false;
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
        store.open();
    }

    private void overlayClosed() {
        // Input is only handed back once neither overlay is visible; on mobile the cursor is left
        // unengaged.
        if (!inventory.visible && !store.visible) { input.setInputBlocked(false); if (!MobileUi.active()) input.engage(true); }
    }

    /** Fetch realm metadata for the current world: display-name for the corner,
     * weather override + time override for the sky, NPCs and the fly rule. Re-run on world changes. */
    private void loadWorldName(final int wid) {
        // Requests world_config and applies it on the GL thread; a missing config falls back to
        // defaults for the name, weather, time, NPCs and the fly rule.
        Map<String, String> q = new HashMap<>();
        q.put("world_id", Integer.toString(wid));
        app.api.cb("world_config", q).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            JsonObject c = (o != null && o.has("config") && o.get("config").isJsonObject()) ? o.getAsJsonObject("config") : null;
            // Realm settings only apply when "realm" is a JSON primitive that reads as true.
            boolean realm = c != null && c.has("realm") && !c.get("realm").isJsonNull() && c.get("realm").isJsonPrimitive() && c.get("realm").getAsBoolean();
            // Non-realm worlds get a fixed label: ids 1000 and up show "TARDIS", others "Official
            // world".
            cbBar.worldName = (realm && c.has("name") ? c.get("name").getAsString() : (wid >= 1000 ? "TARDIS" : "Official world"));
            // Realm weather: a specific type overrides the generated weather;
            // "dynamic" (or none) defers to it.
            String rw = (realm && c.has("weather") && !c.get("weather").isJsonNull()) ? c.get("weather").getAsString() : null;
            // Empty, "dynamic" or missing weather clears the override so the generated weather
            // shows.
            renderer.weather.realmWeather = (rw == null || rw.isEmpty() || "dynamic".equals(rw)) ? null : rw;
            // Realm clock: "cycle" by default, with a configured hour.
            String tm = (realm && c.has("time_mode") && !c.get("time_mode").isJsonNull())
                    ? c.get("time_mode").getAsString() : "cycle";
            // The hour is read whenever a config exists, even for non-realms; the default is 12.
            int th = (c != null && c.has("time_hour") && !c.get("time_hour").isJsonNull())
                    ? c.get("time_hour").getAsInt() : 12;
            clock.setRealmTime(tm, th);
            // NPC guides configured for this world.
            realmNpcs.load(c != null && c.has("npcs") && c.get("npcs").isJsonArray()
                    ? c.getAsJsonArray("npcs") : null);
            // Flying is only forbidden by an explicit allow_fly of false in a realm; anything else
            // allows it.
            allowFly = !(realm && c.has("allow_fly") && c.get("allow_fly").isJsonPrimitive()
                    && !c.get("allow_fly").getAsBoolean());
            // A player already flying when the rule turns off is put back on the ground.
            if (!allowFly && player.flyMode) { player.toggleFly(); hud.notify("Flying is turned off in this realm"); }
        }));
    }

    /**
     * Keeps the camera's aspect matching the window; the scaled pass in render() restores to these
     * values.
     */
    @Override public void resize(int w, int h) { camera.viewportWidth = w; camera.viewportHeight = h; camera.update(); }
    @Override public void pause() { }
    @Override public void resume() { }
    @Override public void hide() { }

    @Override public void dispose() {
        // A failing music stop must not skip releasing the rest.
        try { app.music.stop(); } catch (Exception ignored) { }
        // Each member is null-checked, so dispose is safe after a show() that failed partway.
        if (batch != null) batch.dispose();
        if (overlayBatch != null) overlayBatch.dispose();
        if (mobs != null) mobs.dispose();
        if (remotePlayers != null) remotePlayers.dispose();
        if (realmNpcs != null) realmNpcs.dispose();
        if (playerTrails != null) playerTrails.dispose();
        if (renderer != null) renderer.dispose();
        if (scaledFramebuffer != null) scaledFramebuffer.dispose();
        if (mesher != null) mesher.dispose();
        if (materials != null) materials.dispose();
        if (textures != null) textures.dispose();
        if (world != null) world.dispose();
        if (hud != null) hud.dispose();
        if (settingsMenu != null) settingsMenu.dispose();
        if (tardisConsole != null) tardisConsole.dispose();
        if (inventory != null) inventory.dispose();
        if (store != null) store.dispose();
        if (cbBar != null) cbBar.dispose();
        if (buildMode != null) buildMode.dispose();
        if (skins != null) skins.dispose();
        // An armed save is flushed, after the overlays are disposed, so the last hotbar change is
        // not lost.
        if (prefsSaveIn > 0) savePrefs();
        if (input != null) input.dispose();
        // On desktop the pointer lock is released so the cursor is free on the next screen.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) PointerLock.set(false);
    }

    // ── GameInput.Listener ──────────────────────────────────────────────────
    @Override public void onSelectSlot(int slot) { hotbar.selectSlot(slot); }

    // Double-press jump detection (toggles fly).
    private long lastJumpPress = 0;

    // ── Land claims ─────────────────────────────────────────────────────────
    // Land records of the chunks around the player, polled every ~0.5s.
    // The client mirrors the server's permissions only for instant feedback; the
    // server still decides every action.
    private final Map<Long, JsonObject> land = new HashMap<>();
    /**
     * The starting values are never a fetch centre; the first fetch is guaranteed by landAt being
     * 0.
     */
    private int landCx = Integer.MIN_VALUE, landCz = Integer.MIN_VALUE, landWorld = -1;
    private float landTimer;
    /**
     * Wall-clock millis of the last answer; 0 makes the 30 s age test pass, forcing a fetch on the
     * next land tick.
     */
    private long landAt;
    /**
     * Keeps only one land_near request in flight at a time.
     */
    private boolean landLoading;
    private String landHereKey = ""; // "cx,cz|owner|name" — notify once per area where the player STANDS
    private JsonObject landHere;
    private boolean allowFly = true; // fly rule of the current WORLD

    /**
     * cx fills the high 32 bits and cz the low 32, masked against sign extension; for example, (1,
     * -1) gives 0x1FFFFFFFF.
     */
    private static long landKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    /** Whether the land record at the player's own position allows flying. */
    private boolean canFlyHere() {
        // No record, or a record with no "can" object or no "fly" entry, allows flying.
        if (landHere == null || !landHere.has("can")) return true;
        JsonObject can = landHere.getAsJsonObject("can");
        return !can.has("fly") || can.get("fly").getAsBoolean();
    }

    private String landOwner() {
        // Falls back to "someone" when no record, or no owner, is known for the current chunk.
        return (landHere != null && landHere.has("owner")) ? landHere.get("owner").getAsString() : "someone";
    }

    /** Shared land_denied handling: a denial arrives as an error response
     * carrying land_denied + the ready-made message — show it as a notification. */
    private boolean landDenied(JsonObject o) {
        // Both fields are required; returning true tells callers to skip their generic rejection
        // message.
        if (o != null && o.has("land_denied") && o.has("error")) {
            hud.notify(o.get("error").getAsString(), Hud.NotifType.ERROR);
            return true;
        }
        return false;
    }

    /** Poll the surrounding land every ~0.5 s, notify when walking into (and out
     * of) an area, and stop flying where the land denies it. */
    private void landTick(float delta) {
        // Throttled to one pass per half second; at 60 FPS that is about every 30 frames.
        if ((landTimer += delta) < 0.5f) return;
        landTimer = 0;
        // floor then floorDiv keeps negative coordinates in the right chunk: x = -0.5 floors to
        // -1, which is chunk -1, not 0.
        int cx = Math.floorDiv((int) Math.floor(player.position.x), CHUNK_SIZE);
        int cz = Math.floorDiv((int) Math.floor(player.position.z), CHUNK_SIZE);
        final int wid = currentWorldId;
        // Refetch when the world id differs from the last fetch, the player is more than one chunk
        // from its centre, or the data is over 30 s old; r=3 asks for a radius of chunks around
        // the player.
        if (!landLoading && (landWorld != wid || Math.abs(cx - landCx) > 1 || Math.abs(cz - landCz) > 1
                || System.currentTimeMillis() - landAt > 30000)) {
            landLoading = true;
            final int fcx = cx, fcz = cz;
            Map<String, String> q = new HashMap<>();
            // The world id is left out of the query while none above zero is known.
            if (wid > 0) q.put("world_id", Integer.toString(wid));
            q.put("chunk_x", Integer.toString(cx)); q.put("chunk_z", Integer.toString(cz)); q.put("r", "3");
            app.api.cb("land_near", q).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                // Cleared and timestamped even on failure, so a failed request is retried after 30
                // s rather than on every tick.
                landLoading = false; landAt = System.currentTimeMillis();
                if (o == null) return; // transient miss — keep the old records
                land.clear();
                if (o.has("land") && o.get("land").isJsonArray())
                    for (JsonElement e : o.getAsJsonArray("land")) {
                        JsonObject l = e.getAsJsonObject();
                        land.put(landKey(l.get("chunk_x").getAsInt(), l.get("chunk_z").getAsInt()), l);
                    }
                // The fetch centre and world are recorded only after a successful answer.
                landCx = fcx; landCz = fcz; landWorld = wid;
            }));
        }
        // Lookup uses cached records, so it keeps working while a refetch is pending.
        JsonObject here = land.get(landKey(cx, cz));
        // Key combines chunk, owner and name; for example chunk (3, -2) owned by O with no name
        // gives "3,-2|O|", and any of the three changing counts as a new area.
        String key = here == null ? "" : cx + "," + cz + "|" + here.get("owner").getAsString()
                + "|" + (here.has("name") && !here.get("name").isJsonNull() ? here.get("name").getAsString() : "");
        if (!key.equals(landHereKey)) {
            if (here != null) {
                String name = here.has("name") && !here.get("name").isJsonNull()
                        ? "\"" + here.get("name").getAsString() + "\" - " : "";
                // The notification reads can.fly and can.build directly, expecting the server to
                // send both.
                JsonObject can = here.getAsJsonObject("can");
                hud.notify("Entering " + name + here.get("owner").getAsString() + "'s land"
                        + (can.get("fly").getAsBoolean() ? "" : " - no flying")
                        + (can.get("build").getAsBoolean() ? "" : " - protected"), Hud.NotifType.INFO);
            } else if (landHere != null) {
                hud.notify("Leaving " + landOwner() + "'s land", Hud.NotifType.INFO);
            }
            landHereKey = key;
            landHere = here; // null = outside any chunk with a record
        }
        // Flying over land that denies it ends immediately.
        if (player.flyMode && !canFlyHere()) {
            player.toggleFly();
            hud.notify("Flying is turned off on " + landOwner() + "'s land", Hud.NotifType.ERROR);
        }
    }

    /**
     * Two presses within 320 ms toggle flight; for example, presses at 1000 ms and 1250 ms (250
     * apart) count as a double press.
     */
    @Override public void onJumpPressed() {
        long now = System.currentTimeMillis();
        if (now - lastJumpPress < 320) {
            // Reset to 0 so a third quick press starts a new pair instead of toggling again.
            lastJumpPress = 0;
            // The realm rule is checked before the land rule, and either one only stops taking
            // off.
            if (!player.flyMode && !allowFly) { hud.notify("Flying is turned off in this realm"); return; }
            // Stopping flight is always allowed; starting it needs the land's permission.
            if (!player.flyMode && !canFlyHere()) {
                hud.notify("Flying is turned off on " + landOwner() + "'s land", Hud.NotifType.ERROR);
                return;
            }
            player.toggleFly(); hud.notify(player.flyMode ? "Fly mode ON (double-jump to land)" : "Fly mode OFF");
        } else {
            lastJumpPress = now;
        }
    }
    @Override public void onUnstuck() { player.unstuck(); hud.notify("Unstuck!"); }
    /**
     * Same realm and land checks as the double-jump toggle, without the timing window.
     */
    @Override public void onToggleFly() {
        if (!player.flyMode && !allowFly) { hud.notify("Flying is turned off in this realm"); return; }
        if (!player.flyMode && !canFlyHere()) {
            hud.notify("Flying is turned off on " + landOwner() + "'s land", Hud.NotifType.ERROR);
            return;
        }
        player.toggleFly(); hud.notify("Fly mode " + (player.flyMode ? "ON" : "OFF"));
    }
    @Override public void onWheel(int delta) { hotbar.cycle(delta); }

    @Override public void onAttack() {
        // Only the first non-air block along the ray within REACH can be broken; a miss does
        // nothing.
        Hit hit = raycastBlocks(false);
        if (hit == null) return;
        final BlockType t = world.getBlockWorld(hit.x, hit.y, hit.z);
        if (t == BlockType.AIR) return;
        // Optimistic break; restored if the server rejects it.
        BlockType prev = t;
        // The block is cleared locally before the server answers, so the break shows at once.
        world.setBlockWorld(hit.x, hit.y, hit.z, BlockType.AIR);
        app.api.breakBlock(hit.x, hit.y, hit.z).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
            if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                // On success the local mutation entry is dropped and the chunk cache invalidated
                // so server data is used from then on.
                world.mutationCache.clearMutation(hit.x, hit.y, hit.z);
                world.invalidateChunkCache(hit.x, hit.y, hit.z);
                app.sfx.play(SfxSynth.Sfx.BREAK);
            } else {
                // The previous type is restored on a failed or missing answer; a land denial shows
                // its own message instead of the generic one.
                world.setBlockWorld(hit.x, hit.y, hit.z, prev);
                world.mutationCache.clearMutation(hit.x, hit.y, hit.z);
                if (!landDenied(o)) hud.addChat("Server rejected break", Hud.ChatType.ERROR);
            }
        }));
    }

    @Override public void onUse() {
        // Checks run in order: held prefab, portal, TARDIS, door, then ordinary placement; the
        // first match returns.
        Hit hit = raycastBlocks(true);
        if (hit == null) return;
        // A build prefab in the hotbar goes to build mode's confirm preview instead of
        // being placed directly.
        String prefab = heldPrefab();
        if (prefab != null) {
            // A prefab opens build mode's confirm step with the same origin the preview shows;
            // cursor and movement are released to it.
            int[] o = prefabOrigin(prefab, hit);
            if (o == null) return;
            if (input.engaged) input.engage(false);
            input.setInputBlocked(true); // free the cursor for the preview
            buildMode.confirmPrefab(prefab, o[0], o[1], o[2], o[3]);
            return;
        }
        BlockType existing = world.getBlockWorld(hit.x, hit.y, hit.z);
        // Interacting with a portal (server handles the actual teleport).
        if (existing == BlockType.PORTAL) {
            // The teleport itself comes from the server; the response is applied only when it
            // reports success.
            app.api.usePortal(hit.x, hit.y, hit.z).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                if (o == null) return; boolean ok = o.has("success") && o.get("success").getAsBoolean();
                if (o.has("message") && !o.get("message").isJsonNull()) hud.notify(o.get("message").getAsString(), ok ? Hud.NotifType.GOOD : Hud.NotifType.ERROR);
                if (ok) applyActionResponse(o);
            }));
            return;
        }
        // Interact with a TARDIS — enter it, or create one if none exists yet.
        if (existing == BlockType.TARDIS) {
            // Entering happens on the server; a successful answer is applied and its message added
            // to chat.
            app.api.enterTardis(hit.x, hit.y, hit.z).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                if (o == null) return; boolean ok = o.has("success") && o.get("success").getAsBoolean();
                if (ok) {
                    applyActionResponse(o);
                    if (o.has("message") && !o.get("message").isJsonNull()) hud.addChat(o.get("message").getAsString(), Hud.ChatType.SYSTEM);
                } else if (o.has("message") && !o.get("message").isJsonNull()) {
                    String msg = o.get("message").getAsString();
                    // A failure message containing "no tardis found" in any letter case triggers
                    // creation at the same block; other failures are shown as errors.
                    if (msg.toLowerCase().contains("no tardis found")) {
                        // No TARDIS here yet: create one.
                        app.api.createTardis(hit.x, hit.y, hit.z).whenComplete((o2, th2) -> Gdx.app.postRunnable(() -> {
                            if (o2 != null && o2.has("success") && o2.get("success").getAsBoolean()) {
                                // Creation does not enter; the chunk cache is invalidated so the
                                // new block data is refetched.
                                hud.notify("TARDIS created \u2014 interact again to enter", Hud.NotifType.GOOD); world.invalidateChunkCache(hit.x, hit.y, hit.z);
                            }
                        }));
                    } else hud.notify(msg, Hud.NotifType.ERROR);
                }
            }));
            return;
        }
        // Interact with a door — toggle open/closed. Act on the BOTTOM half whether
        // the bottom or the top half was targeted.
        if (existing.isDoor()) {
            final int dx = hit.x;
            // The door is always addressed by its bottom half; hitting a top half at y = 65 acts
            // on y = 64.
            final int dy = (existing == BlockType.DOOR_TOP) ? hit.y - 1 : hit.y;
            final int dz = hit.z;
            // The TARDIS exit door is handled by the server only (no optimistic
            // toggle); a successful answer is applied like any other action.
            if (isTardisExitDoor(dx, dy, dz)) {
                app.api.toggleDoor(dx, dy, dz).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                    if (o == null) return;
                    boolean ok = o.has("success") && o.get("success").getAsBoolean();
                    if (o.has("message") && !o.get("message").isJsonNull())
                        hud.notify(o.get("message").getAsString(), ok ? Hud.NotifType.GOOD : Hud.NotifType.ERROR);
                    if (ok) applyActionResponse(o);
                }));
                return;
            }
            // Read before the flip so a rejected toggle can restore the exact previous state.
            final boolean wasOpen = isDoorOpen(dx, dy, dz);
            // Optimistic flip so the door swings instantly; roll back if the
            // server rejects the toggle.
            final boolean nextOpen = !wasOpen;
            setDoorState(dx, dy, dz, nextOpen);
            app.api.toggleDoor(dx, dy, dz).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                    // A teleport answer is a world change, not a door opening.
                    if (o.has("action") && "teleport".equals(o.get("action").getAsString())) {
                        applyActionResponse(o);
                    } else {
                        world.invalidateChunkCache(dx, dy, dz);
                        app.sfx.play(SfxSynth.Sfx.DOOR);
                    }
                } else {
                    // The local flip is undone on any failure, before a teleport answer, if one
                    // came back, is applied.
                    setDoorState(dx, dy, dz, wasOpen);
                    if (o != null && o.has("action") && "teleport".equals(o.get("action").getAsString())) {
                        applyActionResponse(o);
                    } else if (!landDenied(o)) {
                        hud.addChat("Server rejected door toggle", Hud.ChatType.ERROR);
                    }
                }
            }));
            return;
        }
        // The new block goes in the cell in front of the clicked face; for example, hitting (4,
        // 63, 7) on its top face targets (4, 64, 7). Cells at y 0 or below are refused.
        final int x = hit.x + hit.nx, y = hit.y + hit.ny, z = hit.z + hit.nz;
        if (y <= 0) return;
        BlockType type = hotbar.currentType();
        // An AIR type only prompts when the slot id is null; otherwise it just returns.
        if (type == BlockType.AIR) {
            // Empty slot: tell the player how to choose blocks.
            if (hotbar.slotId(hotbar.activeSlot()) == null) hud.notify(
                "This hotbar slot is empty - press " + (MobileUi.active() ? "Blocks" : "E") + " to choose blocks", Hud.NotifType.INFO);
            return;
        }
        // optimistic local placement
        BlockType prev = world.getBlockWorld(x, y, z);
        Block prevMeta = world.getMetaWorld(x, y, z);
        Block placeMeta = new Block(type);
        // Fills placeMeta from yaw and face; a non-null result is a reason to refuse the
        // placement.
        String why = resolvePlacementMeta(type, hit, input.getYaw(), placeMeta);
        if (why != null) {
            hud.notify(why, Hud.NotifType.ERROR);
            return;
        }
        // Built before the door branch, which replaces it with a facing-only object.
        String metadataJson = placementJson(type, hit, placeMeta);
        boolean door = type.isDoor();
        String wireType = type.id;
        // Any door item is placed as a bottom half; the cell above must not be solid for
        // collision.
        if (door) {
            type = BlockType.DOOR_BOTTOM;
            wireType = "door_bottom";
            if (world.getBlockWorld(x, y + 1, z).isSolidForCollision()) {
                hud.notify("A door needs two blocks of space", Hud.NotifType.ERROR);
                return;
            }
            JsonObject dm = new JsonObject(); dm.addProperty("facing", placeMeta.facing);
            metadataJson = dm.toString();
        } else if (type.id.startsWith("wool_")) {
            wireType = "wool";
        }
        // Both door halves are set locally so the door appears at once.
        world.setBlockWorld(x, y, z, type, placeMeta);
        if (door) {
            Block topMeta = new Block(BlockType.DOOR_TOP);
            topMeta.facing = placeMeta.facing;
            world.setBlockWorld(x, y + 1, z, BlockType.DOOR_TOP, topMeta);
        }
        // reject if it would intersect the player
        Vector3 candidate = new Vector3(player.position);
        if (collider.collides(candidate)) {
            world.setBlockWorld(x, y, z, prev, prevMeta); world.mutationCache.clearMutation(x, y, z);
            if (door) { world.setBlockWorld(x, y + 1, z, BlockType.AIR); world.mutationCache.clearMutation(x, y + 1, z); }
            hud.notify("Cannot place there", Hud.NotifType.ERROR);
            return;
        }
        // Final copies for the async callback.
        final int fx = x, fy = y, fz = z; final String fMeta = metadataJson;
        app.api.placeBlock(x, y, z, wireType, metadataJson).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
            if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                // The top half is only sent after the bottom succeeds, with the same facing
                // metadata; its own result is not checked beyond dropping its mutation and cache.
                if (door) app.api.placeBlock(fx, fy + 1, fz, "door_top", fMeta).whenComplete((r2, t2) -> Gdx.app.postRunnable(() -> {
                    world.mutationCache.clearMutation(fx, fy + 1, fz); world.invalidateChunkCache(fx, fy + 1, fz);
                }));
                world.mutationCache.clearMutation(fx, fy, fz); world.invalidateChunkCache(fx, fy, fz);
                app.sfx.play(SfxSynth.Sfx.PLACE);
            } else {
                // Failure restores the bottom cell and clears the top half of a door; land denials
                // show the server's message.
                world.setBlockWorld(fx, fy, fz, prev, prevMeta); world.mutationCache.clearMutation(fx, fy, fz);
                if (door) { world.setBlockWorld(fx, fy + 1, fz, BlockType.AIR); world.mutationCache.clearMutation(fx, fy + 1, fz); }
                if (!landDenied(o)) hud.addChat("Server rejected placement", Hud.ChatType.ERROR);
            }
        }));
    }

    /**
     * Fills placement metadata from the player's yaw and the clicked face, and returns an error
     * message or null when placement is allowed.
     */
    private static String resolvePlacementMeta(BlockType type, Hit hit, float yawDeg, Block meta) {
        // atan2 of sin and cos wraps any yaw into -180..180; for example, 270 becomes -90.
        float y = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(yawDeg)), Math.cos(Math.toRadians(yawDeg))));
        // Rotation snaps to the nearest multiple of 90: a yaw of 100 gives 100/90 ≈ 1.11, rounded
        // to 1, so 90.
        meta.rotationY = Math.round(y / 90f) * 90;
        if (type.isDoor()) meta.facing = Math.floorMod(Math.round(y / 90f), 4);
        // floorMod maps the quarter turn into 0..3: -90 gives -1, which becomes 3, and 180 or -180
        // both give 2.
        int facing = Math.floorMod(Math.round(y / 90f), 4);
        String wall = wallFaceFromNormal(hit.nx, hit.ny, hit.nz);
        // Per-type mount rules: stairs take only facing; dust and repeaters need a top face;
        // levers take floor, ceiling or wall; buttons need a wall; torches and signs refuse
        // ceilings. Other types keep just the rotation.
        switch (type) {
            case STAIRS_STONE: case STAIRS_BRICK: case STAIRS_WOOD: meta.facing = facing; return null;
            case REDSTONE_DUST: case REPEATER:
                if (hit.ny != 1) return "Must place on top face";
                if (type == BlockType.REPEATER) meta.facing = facing;
                meta.mount = "floor"; return null;
            case LEVER:
                if (hit.ny == 1) meta.mount = "floor"; else if (hit.ny == -1) meta.mount = "ceiling";
                else { meta.mount = "wall"; meta.wallFace = wall; } return null;
            case BUTTON_STONE:
                if (hit.ny != 0) return "Stone button must be on wall";
                meta.mount = "wall"; meta.wallFace = wall; return null;
            case TORCH: case REDSTONE_TORCH:
                if (hit.ny == -1) return "Torch cannot hang from ceiling";
                if (hit.ny == 1) meta.mount = "floor"; else { meta.mount = "wall"; meta.wallFace = wall; } return null;
            case SIGN:
                if (hit.ny == -1) return "Sign cannot hang from ceiling";
                meta.facing = facing; if (hit.ny == 1) meta.mount = "floor"; else { meta.mount = "wall"; meta.wallFace = wall; }
                return null;
            default: return null;
        }
    }

    /**
     * Maps a face normal to a wall name: +X gives "west", -X "east", +Z "north", -Z "south". Ties
     * in magnitude go to the Z branch, and a vertical normal gives "north".
     */
    private static String wallFaceFromNormal(int nx, int ny, int nz) {
        if (Math.abs(nx) > Math.abs(nz)) return nx > 0 ? "west" : "east";
        return nz > 0 ? "north" : nz != 0 ? "south" : "north";
    }

    /**
     * Serialises placement metadata: rotation always, facing when 0 or more, mount with the
     * clicked block as mountedOn, wallFace, and a wool color.
     */
    private static String placementJson(BlockType type, Hit hit, Block meta) {
        JsonObject root = new JsonObject();
        root.addProperty("rotation", meta.rotationY);
        if (meta.facing >= 0) root.addProperty("facing", meta.facing);
        if (meta.mount != null) {
            root.addProperty("mount", meta.mount);
            JsonObject mountedOn = new JsonObject();
            mountedOn.addProperty("x", hit.x); mountedOn.addProperty("y", hit.y); mountedOn.addProperty("z", hit.z);
            root.add("mountedOn", mountedOn);
        }
        if (meta.wallFace != null) root.addProperty("wallFace", meta.wallFace);
        // Wall torches also record attachFace, the negated face normal, pointing into the
        // supporting block; a hit normal of (1, 0, 0) gives (-1, 0, 0).
        if ((type == BlockType.TORCH || type == BlockType.REDSTONE_TORCH) && "wall".equals(meta.mount)) {
            JsonObject attachFace = new JsonObject();
            attachFace.addProperty("x", -hit.nx); attachFace.addProperty("y", -hit.ny); attachFace.addProperty("z", -hit.nz);
            root.add("attachFace", attachFace);
        }
        if (type.id.startsWith("wool_")) root.addProperty("color", type.id);
        return root.toString();
    }

    @Override public void onOpenCommandLine() {
        // Android uses the system text dialog with "/" as hint; desktop opens the HUD command
        // line.
        if (Gdx.app.getType() == Application.ApplicationType.Android) openAndroidTextInput("Command", "/", true);
        else { hud.openCommand(); input.setInputBlocked(true); } // freeze WASD so no movement happens while typing
    }

    /** Chat: the system text dialog on Android, the HUD chat line elsewhere. */
    @Override public void onOpenChat() {
        // Typing blocks movement until the HUD chat or the dialog is closed.
        if (Gdx.app.getType() == Application.ApplicationType.Android) openAndroidTextInput("Chat", "Message...", false);
        else { hud.openChat(); input.setInputBlocked(true); }
    }

    private void openAndroidTextInput(String title, String hint, boolean commandMode) {
        // Movement is blocked while the dialog is up and released on both submit and cancel.
        input.setInputBlocked(true);
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) {
                input.setInputBlocked(false);
                // Blank input is ignored after unblocking; in command mode a missing slash is
                // added, so "tp 0 64 0" becomes "/tp 0 64 0".
                if (text == null || text.trim().isEmpty()) return;
                String trimmed = text.trim();
                if (commandMode && !trimmed.startsWith("/")) trimmed = "/" + trimmed;
                sendCommand(trimmed);
            }
            @Override public void canceled() { input.setInputBlocked(false); }
        }, title, "", hint);
    }

    /** Escape: closes the TARDIS console or the command line if open, otherwise
     * toggles the in-game settings menu. */
    @Override public void onEscape() {
        // Escape closes the topmost thing first: TARDIS console, then command line, then settings
        // menu, and only otherwise opens the menu.
        if (tardisConsole.visible) { tardisConsole.close(); input.setInputBlocked(false); input.engage(true); return; }
        if (hud.commandActive) { hud.takeCommand(); input.setInputBlocked(false); return; }
        if (settingsMenu.visible) { settingsMenu.close(); return; }
        settingsMenu.visible = true; // free the mouse and block movement while the menu is up
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
    }

    @Override public void onEngagementChanged(boolean engaged) {
        // Nothing to do on engagement changes.
    }

    // ── InputAdapter ────────────────────────────────────────────────────────
    @Override public boolean keyTyped(char character) {
        // Returns false when no command line is open, so the multiplexer passes the character on
        // to gameplay input.
        if (!hud.commandActive) return false;
        return hud.handleCommandKey(character, -1);
    }

    @Override public boolean keyDown(int keycode) {
        // While the console is open it consumes or rejects every key; Escape or T close it and
        // return control to gameplay.
        if (tardisConsole.visible) {
            if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.T) {
                tardisConsole.close();
                input.setInputBlocked(false);
                input.engage(true);
                return true;
            }
            return tardisConsole.keyDown(keycode);
        }
        // C opens the external chat when a chat hook is installed.
        if (!hud.commandActive && !settingsMenu.visible && keycode == Input.Keys.C && cloud.cyritro.mycraft.Mycraft.openChatHook != null) {
            if (input.engaged) input.engage(false);
            cloud.cyritro.mycraft.Mycraft.openChatHook.run();
            return true;
        }
        // E and B work even with the settings menu open, which is closed first.
        if (!hud.commandActive && keycode == Input.Keys.E) {
            if (settingsMenu.visible) settingsMenu.close();
            toggleInventory(); return true; // Minecraft-style hotbar inventory
        }
        if (!hud.commandActive && keycode == Input.Keys.B) {
            if (settingsMenu.visible) settingsMenu.close();
            openStore(); return true;
        }
        if (!hud.commandActive && !settingsMenu.visible && keycode == Input.Keys.Y && realmNpcs.nearName() != null) {
            talkToNpc(); return true; // talk to the nearby NPC (only claimed when one is there)
        }
        if (!hud.commandActive && !settingsMenu.visible && keycode == Input.Keys.G) {
            toggleBuildMode(); return true;
        }
        // R rotates the held build prefab.
        if (!hud.commandActive && !settingsMenu.visible && keycode == Input.Keys.R && heldPrefab() != null) {
            heldPrefabRot = (heldPrefabRot + 1) % 4; return true;
        }
        // M leaves for world selection even while the settings menu is open.
        if (!hud.commandActive && keycode == Input.Keys.M) {
            app.showStart();                        // back to world selection
            return true;
        }
        // T only opens the console inside a TARDIS world; elsewhere the key falls through.
        if (!hud.commandActive && !settingsMenu.visible && keycode == Input.Keys.T && worldIsTardisInterior) {
            openTardisConsole();
            return true;
        }
        // With the command line open, Enter sends, Escape discards, and other keys go to the HUD
        // with a null character.
        if (hud.commandActive) {
            if (keycode == Input.Keys.ENTER) {
                String cmd = hud.takeCommand(); input.setInputBlocked(false);
                if (!cmd.isEmpty()) { sendCommand(cmd); }
                return true;
            }
            if (keycode == Input.Keys.ESCAPE) { hud.takeCommand(); input.setInputBlocked(false); return true; }
            return hud.handleCommandKey('\0', keycode); // textual keys arrive via keyTyped
        }
        // Unclaimed keys fall through to the remaining processors, ending with gameplay input.
        return false;
    }

    private void sendCommand(String text) {
        // "/unstuck" is handled locally in any letter case and never reaches the server.
        if ("/unstuck".equalsIgnoreCase(text.trim())) { onUnstuck(); return; }
        final String command; final boolean isSay;
        // Slash text is sent as typed and echoed as "> /..."; plain text becomes a say command and
        // is shown at once as the player's own chat, for example "hello" becomes "/say hello".
        if (text.startsWith("/")) {
            command = text;
            isSay = text.startsWith("/say ");
            hud.addChat("> " + text, Hud.ChatType.SYSTEM);
        } else {
            command = "/say " + text;
            isSay = true;
            // The username falls back to "You" when the session has none.
            String me = (app.session.lastUsername != null && !app.session.lastUsername.isEmpty()) ? app.session.lastUsername : "You";
            hud.addPlayerChat(me, text);
        }
        app.api.textCommand(command).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o == null) return;
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            // For a successful say the server message is skipped, since the chat line was already
            // shown; failures always show their message as an error.
            if (o.has("message") && !o.get("message").isJsonNull() && (!isSay || !ok)) hud.addChat(o.get("message").getAsString(), ok ? Hud.ChatType.SYSTEM : Hud.ChatType.ERROR);
            if (!ok) return;
            // Only successful answers change game state.
            applyActionResponse(o);
        }));
    }

    /** Apply the server's answer to an action: teleport, world change, fly, gamemode, weather. */
    private void applyActionResponse(JsonObject o) {
        // Land ownership may have changed — force one fresh land_near read.
        if (o != null && o.has("land_changed")) landAt = 0;
        // Applies, in order: a teleport position, then a world change, world flags, a fly flag, a
        // gamemode notice and weather changes.
        String action = (o.has("action") && !o.get("action").isJsonNull()) ? o.get("action").getAsString() : null;
        if ("teleport".equals(action) && o.has("position") && o.get("position").isJsonObject()) {
            JsonObject p = o.get("position").getAsJsonObject();
            // Coordinates are converted from web units with WebCoords, then the player settles as
            // on spawn.
            player.position.set(WebCoords.in(p.get("x").getAsFloat()),
                    WebCoords.in(p.get("y").getAsFloat()), WebCoords.in(p.get("z").getAsFloat()));
            player.beginTeleportSettle();
            hud.notify("Teleported", Hud.NotifType.GOOD);
        }
        // A world id is only followed for teleport actions, after the position is set.
        if ("teleport".equals(action) && o.has("world_id") && !o.get("world_id").isJsonNull()) applyWorldChange(o.get("world_id").getAsInt());
        // World flags are read on every answer, so any action can update the TARDIS interior flag.
        applyWorldFlags(o);
        if (o.has("fly_enabled") && !o.get("fly_enabled").isJsonNull()) {
            // The server's fly flag is applied as sent, without the realm and land checks that
            // gate the player's own toggles.
            boolean fe = o.get("fly_enabled").getAsBoolean(); player.setFly(fe);
            hud.notify("Fly mode " + (fe ? "ON" : "OFF"));
        }
        if ("gamemode".equals(action)) hud.notify("Creative-only mode enforced");
        if (o.has("weather") && !o.get("weather").isJsonNull()) {
            renderer.weather.setOverride(o.get("weather").getAsString());
            hud.notify("Weather set to " + o.get("weather").getAsString());
        }
        // "clearweather" returns the sky to the realm or generated weather.
        if ("clearweather".equals(action)) { renderer.weather.clearOverride(); hud.notify("Weather override cleared"); }
    }

    private void applyRuntimeSettings() {
        // Render distance is read before the caps so a cap that lowers it can be detected.
        int prevRenderDistance = app.settings.renderDistance;
        MobilePerformanceProfile.enforceCaps(app.settings);
        if (world != null && prevRenderDistance != app.settings.renderDistance) {
            // A changed render distance resets the world's enforcement of the old one.
            world.resetRenderDistanceEnforcement();
        }
        // Lighting changes need new meshes, so all are discarded once and the new value is
        // recorded.
        if (world != null && !appliedLightingEffects.equals(app.settings.lightingEffects)) {
            appliedLightingEffects = app.settings.lightingEffects;
            world.discardAllChunkMeshes();
        }
        if (world != null && app.settings.mobileLightingRemeshPending) {
            world.discardAllChunkMeshes();
            app.settings.mobileLightingRemeshPending = false;
        }
        if (input != null) {
            input.mouseSensitivity = app.settings.mouseSensitivity;
            input.invertY = app.settings.invertY;
            input.controllerSensitivity = app.settings.controllerSensitivity;
        }
        // Outside desktop only the FPS limit applies, and only under the mobile profile; window
        // settings are skipped.
        if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
            if (MobilePerformanceProfile.isMobile() && appliedFpsLimit != app.settings.maxFPS) {
                Gdx.graphics.setForegroundFPS(app.settings.maxFPS);
                appliedFpsLimit = app.settings.maxFPS;
            }
            return;
        }
        if (appliedFpsLimit != app.settings.maxFPS) {
            Gdx.graphics.setForegroundFPS(app.settings.maxFPS);
            appliedFpsLimit = app.settings.maxFPS;
        }
        // With a host fullscreen hook, the first call only records the state; later changes are
        // forwarded. For example, starting windowed then toggling on calls the hook with true.
        if (Mycraft.fullscreenHook != null) {
            if (appliedFullscreen != null && appliedFullscreen != app.settings.fullscreen) {
                Mycraft.fullscreenHook.accept(app.settings.fullscreen);
            }
            appliedFullscreen = app.settings.fullscreen;
            return;
        }
        // Otherwise the first call, or any change, switches the real window to match; leaving
        // fullscreen always restores 1280 × 720.
        if (appliedFullscreen == null || appliedFullscreen != app.settings.fullscreen) {
            if (app.settings.fullscreen && !Gdx.graphics.isFullscreen()) {
                Graphics.DisplayMode mode = Gdx.graphics.getDisplayMode();
                if (mode != null) Gdx.graphics.setFullscreenMode(mode);
            } else if (!app.settings.fullscreen && Gdx.graphics.isFullscreen()) {
                Gdx.graphics.setWindowedMode(1280, 720);
            }
            appliedFullscreen = app.settings.fullscreen;
        }
    }

    /** Re-point the world at a new world_id: reset the loaded world, clear chunk sync
     * and speech bubbles, settle the player and load the realm's config. */
    private void applyWorldChange(int wid) {
        if (wid <= 0) wid = 1; // never use world 0
        // The world is only reset when the id changes; repeating the current id just refreshes the
        // interior flag.
        if (wid != currentWorldId) {
            currentWorldId = wid;
            world.worldId = wid;
            // Old chunks, sync state and bubbles are dropped so nothing from the previous world
            // shows, then the realm config is requested.
            world.resetForWorldChange();
            chunkSync.clear();
            speechBubbles.clear();
            player.beginTeleportSettle();
            loadWorldName(wid); // also updates allowFly for the new realm
        }
        // Re-derive the flag on every call, not only on an actual change.
        worldIsTardisInterior = (currentWorldId >= 1000);
    }

    private void applyWorldFlags(JsonObject o) {
        // An explicit flag wins; without world_flags, ids of 1000 and up are marked as an
        // interior, and nothing here sets the flag back to false.
        if (o.has("world_flags") && o.get("world_flags").isJsonObject()) {
            JsonObject flags = o.get("world_flags").getAsJsonObject();
            if (flags.has("tardis_interior") && !flags.get("tardis_interior").isJsonNull()) {
                worldIsTardisInterior = flags.get("tardis_interior").getAsBoolean();
            }
        } else if (currentWorldId >= 1000) {
            worldIsTardisInterior = true;
        }
    }

    /** Whether either half of the door at (x, y, z) is flagged as a TARDIS exit door. */
    private boolean isTardisExitDoor(int x, int y, int z) {
        // The bottom half's metadata is checked first, then the half above it.
        Block bottom = world.getMetaWorld(x, y, z);
        if (bottom != null && bottom.tardisExit) return true;
        Block top = world.getMetaWorld(x, y + 1, z);
        return top != null && top.tardisExit;
    }

    private void wireTardisConsole() {
        // The console calls back here for refresh, save, travel and close; travel passes the
        // one-based index as text.
        tardisConsole.actions = new TardisConsole.Actions() {
            @Override public void onRefreshWaypoints() { refreshTardisWaypoints(); }

            @Override public void onSaveWaypoint(String name) { promptTardisWaypointSave(name); }

            @Override public void onTravel(int oneBasedIndex) { travelTardis(String.valueOf(oneBasedIndex)); }

            // Closing the console hands input back to gameplay and re-locks the cursor.
            @Override public void onClose() { input.setInputBlocked(false); input.engage(true); }
        };
    }

    private void openTardisConsole() {
        // Guarded here as well as in keyDown, so other callers also get the message outside a
        // TARDIS.
        if (!worldIsTardisInterior) {
            hud.notify("TARDIS console can be used inside your TARDIS", Hud.NotifType.INFO);
            return;
        }
        tardisConsole.visible = true;
        input.setInputBlocked(true);
        if (input.engaged) input.engage(false);
        // Waypoints are refetched on every opening, so the list reflects saves made elsewhere.
        refreshTardisWaypoints();
    }

    private void promptTardisWaypointSave(String ignored) {
        // Asks for a name through the system text dialog; blank input is ignored and the name is
        // trimmed before saving.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            Gdx.input.getTextInput(new Input.TextInputListener() {
                @Override public void input(String text) {
                    if (text != null && !text.trim().isEmpty()) saveTardisWaypoint(text.trim());
                }

                @Override public void canceled() { }
            }, "Waypoint name", "", "Destination name");
            return;
        }
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) {
                if (text != null && !text.trim().isEmpty()) saveTardisWaypoint(text.trim());
            }

            @Override public void canceled() { }
        }, "Waypoint name", "", "Destination name");
    }

    private void refreshTardisWaypoints() {
        app.api.tardisWaypointsList().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // On failure the current list is kept; the status only changes when the server sent a
            // message.
            if (o == null || !o.has("success") || !o.get("success").getAsBoolean()) {
                if (o != null && o.has("message") && !o.get("message").isJsonNull()) tardisConsole.status = o.get("message").getAsString();
                return;
            }
            ArrayList<String> lines = new ArrayList<>();
            if (o.has("waypoints") && o.get("waypoints").isJsonArray()) {
                // Numbering counts only object entries, so it matches the one-based index that
                // travel sends.
                int i = 0;
                for (JsonElement el : o.get("waypoints").getAsJsonArray()) {
                    if (!el.isJsonObject()) continue;
                    JsonObject wp = el.getAsJsonObject();
                    i++;
                    String name = wp.has("name") ? wp.get("name").getAsString() : ("Waypoint " + i);
                    int wid = wp.has("world_id") ? wp.get("world_id").getAsInt() : 1;
                    // Missing fields fall back to world 1 and coordinate 0; coordinates are
                    // rounded, giving lines such as "1. Home [W1] (10, 64, -3)".
                    int wx = wp.has("x") ? (int) Math.round(wp.get("x").getAsDouble()) : 0;
                    int wy = wp.has("y") ? (int) Math.round(wp.get("y").getAsDouble()) : 0;
                    int wz = wp.has("z") ? (int) Math.round(wp.get("z").getAsDouble()) : 0;
                    lines.add(i + ". " + name + " [W" + wid + "] (" + wx + ", " + wy + ", " + wz + ")");
                }
            }
            tardisConsole.setWaypoints(lines);
            tardisConsole.status = lines.isEmpty() ? "No waypoints saved yet" : "";
        }));
    }

    private void saveTardisWaypoint(String name) {
        // The status shows the server message when present, otherwise a default; success refreshes
        // the list.
        app.api.tardisWaypointSave(name).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o == null) return;
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            tardisConsole.status = (o.has("message") && !o.get("message").isJsonNull())
                    ? o.get("message").getAsString() : (ok ? "Waypoint saved" : "Save failed");
            if (ok) refreshTardisWaypoints();
        }));
    }

    private void travelTardis(String selector) {
        // On success all chunk meshes are discarded so the scenery rebuilds; no world change is
        // applied here.
        app.api.tardisTravel(selector).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o == null) return;
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            tardisConsole.status = (o.has("message") && !o.get("message").isJsonNull())
                    ? o.get("message").getAsString() : (ok ? "Traveled" : "Travel failed");
            if (ok) {
                hud.notify(tardisConsole.status, Hud.NotifType.GOOD);
                world.discardAllChunkMeshes();
            }
        }));
    }

    private boolean isDoorOpen(int x, int y, int z) {
        // A bottom half with metadata decides alone; the top half is only read when the bottom has
        // none.
        Block bottom = world.getMetaWorld(x, y, z);
        if (bottom != null) return bottom.doorOpen;
        Block top = world.getMetaWorld(x, y + 1, z);
        return top != null && top.doorOpen;
    }

    private void setDoorState(int x, int y, int z, boolean open) {
        // Types are read first so only halves that really are doors get metadata written.
        BlockType bottomType = world.getBlockWorld(x, y, z);
        BlockType topType = world.getBlockWorld(x, y + 1, z);

        if (bottomType.isDoor()) {
            // Metadata is created when missing, and its type is set to match the block before the
            // open state is written.
            Block bottom = world.getOrCreateMetaWorld(x, y, z);
            if (bottom != null) { bottom.type = bottomType; bottom.doorOpen = open; }
            // Both halves share the x and z column, so the same chunk is marked dirty for
            // remeshing.
            world.markDirty(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
        }
        if (topType.isDoor()) {
            Block top = world.getOrCreateMetaWorld(x, y + 1, z);
            if (top != null) { top.type = topType; top.doorOpen = open; }
            world.markDirty(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
        }
    }

    // ── Step-marching block raycast up to REACH ─────────────────────────────
    public static final float REACH = 6f;

    /**
     * Block hit by the ray, plus the step back toward the previous cell, used as the face normal.
     */
    private static final class Hit { int x, y, z, nx, ny, nz; }

    /**
     * Marches along the view ray in 0.05 steps, 120 samples over REACH, and returns the first
     * non-air cell; the normal is the previous cell minus the hit cell, so stepping down from (4,
     * 65, 7) onto (4, 64, 7) gives (0, 1, 0).
     */
    private Hit raycastBlocks(boolean wantHit) {
        Vector3 origin = camera.position;
        // The direction is copied, leaving the camera's own vector unchanged.
        Vector3 dir = camera.direction.cpy().nor();
        int lastX = Integer.MIN_VALUE, lastY = 0, lastZ = 0;
        for (float t = 0; t < REACH; t += 0.05f) {
            float wx = origin.x + dir.x * t, wy = origin.y + dir.y * t, wz = origin.z + dir.z * t;
            int bx = (int) Math.floor(wx), by = (int) Math.floor(wy), bz = (int) Math.floor(wz);
            BlockType t2 = world.getBlockWorld(bx, by, bz);
            if (t2 != BlockType.AIR) {
                Hit h = new Hit(); h.x = bx; h.y = by; h.z = bz;
                if (lastX != Integer.MIN_VALUE) { h.nx = lastX - bx; h.ny = lastY - by; h.nz = lastZ - bz; }
                else { h.nx = 0; h.ny = 1; h.nz = 0; }
                return h;
            }
            lastX = bx; lastY = by; lastZ = bz;
        }
        // Null when only air lies within reach.
        return null;
    }
}
