package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.world.BlockCatalog;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Prefabs;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * In-game HUD: crosshair, hotbar, chat log, command input, toasts,
 * performance line and minimap.
 */
public final class Hud implements Disposable {
    /** User-facing settings in effect; see {@link GameSettings}. */
    private final GameSettings settings;

    private final BlockTextures blockTextures;
    private final Hotbar hotbar;
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final BitmapFont font = Fonts.create();      // labels
    private final BitmapFont smallFont = Fonts.create(); // chat / debug lines
    private final GlyphLayout layout = new GlyphLayout();

    /** Screen space reserved at the top edge (e.g. a status bar). */
    public float topInset;
    /** Hides the crosshair and the minimap. */
    public boolean hideCrosshair;
    public boolean flyMode = true;
    public String timeStr = "";

    private static final float PANEL_ALPHA = 0.6f;
    private static final float SKY_BORDER_ALPHA = 0.3f;
    private static final Color SKY_BLUE = new Color(0.529f, 0.808f, 0.922f, 1f);

    public static final int CHAT_MAX = 50;

    /** How long a toast stays on screen before it fades out entirely. */
    public static final float NOTIF_LIFETIME = 4f;
    /** Maximum number of toasts kept at once. */
    public static final int NOTIF_MAX = 5;

    public enum ChatType { CHAT, SYSTEM, ERROR }
    public enum NotifType { INFO, ERROR, GOOD }

    /** A transient on-screen toast. Render draws at alpha min(1, timeLeft),
     *  so the message visibly fades in its last second rather than popping. */
    public static final class Notification {
        public final String text;
        public final NotifType type;
        public float timeLeft;
        public Notification(String text, NotifType type, float timeLeft) {
            this.text = text; this.type = type; this.timeLeft = timeLeft;
        }
    }

    public static final class ChatLine {
        public final String text;
        public final ChatType type;
        public final long ts;
        public ChatLine(String text, ChatType type, long ts) {
            this.text = text; this.type = type; this.ts = ts;
        }
    }

    public boolean commandActive;
    public StringBuilder commandText = new StringBuilder();
    public final Deque<ChatLine> chat = new ArrayDeque<>();
    public final Deque<Notification> notifications = new ArrayDeque<>();

    private boolean swallowNextChar;
    private static final long CHAT_DEDUP_MS = 12_000L;
    /** Chat key (user, separator, message) -> last time it was shown, for suppressing duplicates. */
    private final Map<String, Long> recentChatKeys = new HashMap<>();

    public float playerX, playerY, playerZ;
    public int playerCount;

    /** Minimap drawn in the top-right corner. */
    private final Minimap minimap;

    /** Performance line, on by default. */
    public boolean showPerf = true;
    public String hint;
    /** True while the settings card is open. */
    public boolean showSettings = false;
    public float fps;
    public String connectionStatus = "Connecting...";

    public Hud(BlockTextures blockTextures, Hotbar hotbar, GameSettings settings) {
        this.blockTextures = blockTextures;
        this.hotbar = hotbar;
        this.settings = settings;
        this.minimap = new Minimap(settings);
    }

    /** Appends a chat/server line, trimming the oldest beyond {@link #CHAT_MAX}. */
    public void addChat(String s, ChatType type) {
        chat.addLast(new ChatLine(s, type, System.currentTimeMillis()));
        while (chat.size() > CHAT_MAX) chat.removeFirst();
    }

    /** Suppresses identical player messages repeated within {@link #CHAT_DEDUP_MS}. */
    public void addPlayerChat(String user, String text) {
        if (text == null || text.isEmpty()) return;
        long now = System.currentTimeMillis();
        String key = user + "\u0001" + text;
        Long last = recentChatKeys.get(key);
        if (last != null && now - last < CHAT_DEDUP_MS) return;
        recentChatKeys.put(key, now);
        if (recentChatKeys.size() > 128) {
            recentChatKeys.entrySet().removeIf(e -> now - e.getValue() > CHAT_DEDUP_MS);
        }
        addChat(user + ": " + text, ChatType.CHAT);
    }

    public BitmapFont getFont() {
        return font;
    }

    public void notify(String text) { notify(text, NotifType.INFO); }

    /** Pushes a transient toast. The oldest is dropped beyond
     *  {@link #NOTIF_MAX} so a burst of events can't fill the screen. */
    public void notify(String text, NotifType type) {
        notifications.addLast(new Notification(text, type, NOTIF_LIFETIME));
        while (notifications.size() > NOTIF_MAX) notifications.removeFirst();
    }

    /** Ages and prunes toasts. Call once per frame before rendering. */
    public void update(float delta) {
        for (Notification n : notifications) n.timeLeft -= delta;
        notifications.removeIf(n -> n.timeLeft <= 0f);
    }

    public void render(World world, RemotePlayer.Pool players, int selfId, float playerPosX, float playerPosY,
            float playerPosZ, float yawDeg) {
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        float ui = MobileUi.uiScale(w, h, settings);
        float uiTitle = ui * 1.0f, uiFont = ui * 0.85f;
        font.getData().setScale(uiTitle);
        smallFont.getData().setScale(uiFont);
        // 2D screen-space projection for the HUD passes.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        shapes.setProjectionMatrix(batch.getProjectionMatrix());

        // Crosshair, scaled with the UI.
        float cx = w / 2f, cy = h / 2f;
        float arm = 8 * ui, crossThick = Math.max(1, 2 * ui);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(1f, 1f, 1f, 0.55f);
        if (!hideCrosshair) {
            shapes.rect(cx - crossThick / 2f, cy - arm, crossThick, arm * 2f);
            shapes.rect(cx - arm, cy - crossThick / 2f, arm * 2f, crossThick);
        }
        // Semi-transparent panel behind the hotbar with a sky-blue border.
        // Hotbar geometry comes from the responsive mobile layout.
        int[] hb = new int[3];
        MobileUi.hotbarBounds(w, h, settings, hb);
        int hotbarX = hb[0], hotbarY = hb[1], slotSize = hb[2];
        int hotbarW = slotSize * Hotbar.SLOTS;
        shapes.setColor(0f, 0f, 0f, PANEL_ALPHA);
        float padPx = 6 * ui;
        shapes.rect(hotbarX - padPx, hotbarY - padPx, hotbarW + padPx * 2f, slotSize + padPx * 2f);
        shapes.end();
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(SKY_BLUE.r, SKY_BLUE.g, SKY_BLUE.b, SKY_BORDER_ALPHA);
        shapes.rect(hotbarX - padPx, hotbarY - padPx, hotbarW + padPx * 2f, slotSize + padPx * 2f);
        shapes.setColor(1f, 1f, 1f, 0.45f);
        for (int i = 0; i < Hotbar.SLOTS; i++) shapes.rect(hotbarX + i * slotSize, hotbarY, slotSize, slotSize);
        // Active slot outline in pure white.
        shapes.setColor(1f, 1f, 1f, 1f);
        shapes.rect(hotbarX + hotbar.activeSlot() * slotSize, hotbarY, slotSize, slotSize);
        shapes.end();

        batch.begin();
        // Inset the icon inside each slot so adjacent block faces don't
        // blur into one another.
        int iconPad = Math.max(4, Math.round(8 * ui));
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            BlockType t = hotbar.typeAt(i);
            boolean prefab = Prefabs.isPrefab(hotbar.slotId(i));
            if (prefab) t = Prefabs.iconType(hotbar.slotId(i));
            if (t != BlockType.AIR) {
                Texture icon = blockTextures.icon(t);
                if (icon != null) {
                    batch.draw(icon,
                            hotbarX + i * slotSize + iconPad,
                            hotbarY + iconPad,
                            slotSize - iconPad * 2,
                            slotSize - iconPad * 2);
                }
            }
            // Slot digit
            smallFont.setColor(Color.WHITE);
            smallFont.draw(batch, Integer.toString(i + 1),
                    hotbarX + i * slotSize + 4 * ui,
                    hotbarY + 14 * ui);
        }
        // Active slot name
        String activeId = hotbar.slotId(hotbar.activeSlot());
        String activeName = activeId == null
                ? (hotbar.isEmpty() ? "Your hotbar is empty - press " + (MobileUi.active() ? "Blocks" : "E") + " to choose blocks" : "Empty slot")
                : BlockCatalog.name(activeId);
        layout.setText(font, activeName);
        font.setColor(Color.WHITE);
        font.draw(batch, activeName, w / 2f - layout.width / 2f, hotbarY + slotSize + (MobileUi.active() ? 36f : 28f) * ui);

        // Transient hint line above the active block label, drawn in a
        // warm tint so it stands apart from the normal block-name label.
        if (hint != null && !hint.isEmpty()) {
            layout.setText(font, hint);
            font.setColor(1f, 0.92f, 0.55f, 1f);
            font.draw(batch, hint, w / 2f - layout.width / 2f,
                    hotbarY + slotSize + (MobileUi.active() ? 66f : 54f) * ui);
            font.setColor(Color.WHITE);
        }

        // Chat log (latest CHAT_MAX lines). Show only the most recent
        // 10 so we don't overflow the screen.
        int maxVisible = Math.min(chat.size(), 10);
        int skip = Math.max(0, chat.size() - maxVisible);
        int i = 0;
        float y = 100f * ui;
        y += maxVisible * (14f * ui);
        smallFont.setColor(Color.WHITE);
        for (ChatLine line : chat) {
            if (i++ < skip) continue;
            switch (line.type) {
                case SYSTEM -> smallFont.setColor(1f, 0.9f, 0.4f, 1f);
                case ERROR  -> smallFont.setColor(1f, 0.4f, 0.4f, 1f);
                case CHAT   -> smallFont.setColor(0.53f, 0.81f, 0.92f, 1f);
                default     -> smallFont.setColor(Color.WHITE);
            }
            smallFont.draw(batch, line.text, 16f * ui, y);
            y -= 14f * ui;
        }

        // Toasts. Top-center, stacking downward in arrival order.
        float noteY = h - 16f * ui - topInset;
        for (Notification n : notifications) {
            // The type picks the hue; timeLeft picks the opacity.
            switch (n.type) {
                case ERROR -> smallFont.setColor(1f, 0.4f, 0.4f, Math.min(1f, n.timeLeft));
                case GOOD  -> smallFont.setColor(0.4f, 1f, 0.5f, Math.min(1f, n.timeLeft));
                default    -> smallFont.setColor(1f, 1f, 1f, Math.min(1f, n.timeLeft));
            }
            layout.setText(smallFont, n.text);
            smallFont.draw(batch, n.text, w / 2f - layout.width / 2f, noteY);
            noteY -= 18f * ui;
        }

        // Performance line at the lower left, in the small font.
        if (showPerf) {
            float y2 = 24f * ui;
            smallFont.setColor(1f, 1f, 1f, 0.92f);
            int liveChunks = world != null ? world.chunks.size() : 0;
            int liveCache = world != null ? world.chunkCache.size() : 0;
            String plat = Gdx.app.getType().name();
            String mobilePerf;
            if (MobilePerformanceProfile.isMobile()) {
                mobilePerf = MobilePerformanceProfile.perfMonitorSuffix(settings);
            } else {
                mobilePerf = "  DESKTOP";
            }
            if (MobilePerformanceProfile.isMobile() && !settings.mobileProfileActive) {
                mobilePerf = "  ANDROID-NO-PROFILE";
            }
            smallFont.draw(batch, String.format(
                    "FPS %.0f  chunks %d  cached %d  %s%s",
                    fps, liveChunks, liveCache, plat, mobilePerf),
                    16f * ui, y2);
        }

        // Command-mode prompt.
        if (commandActive) {
            font.setColor(Color.WHITE);
            font.draw(batch, "> " + commandText.toString() + "_", 16f * ui, hotbarY + slotSize + 60f * ui);
        }
        batch.end();

        // Minimap, top-right. Hidden when the setting is off, the world isn't
        // loaded, or the crosshair is hidden.
        if (settings.showMinimap && world != null && !hideCrosshair) {
            float size = settings.minimapSizePx * ui;
            float pad = 16f * ui;
            float ccx = w - pad - size / 2f;
            float ccy = h - pad - size / 2f;
            minimap.update(world, playerPosX, playerPosY, playerPosZ);
            minimap.draw(batch, shapes, ccx, ccy, size, yawDeg,
                    players != null ? players.players.values() : null, selfId, playerPosX, playerPosZ);
        }

    }

    /** Returns true if the key was consumed by the chat line. */
    public boolean handleCommandKey(char ch, int keycode) {
        if (!commandActive) return false;
        if (keycode == Input.Keys.ENTER)   return false; // left for the caller to dispatch
        if (keycode == Input.Keys.ESCAPE) { commandActive = false; commandText.setLength(0); return true; }
        if (keycode == Input.Keys.BACKSPACE && commandText.length() > 0) {
            commandText.deleteCharAt(commandText.length() - 1);
            return true;
        }
        if (ch >= 32 && ch < 127) {
            if (swallowNextChar) { swallowNextChar = false; return true; }
            commandText.append(ch); return true;
        }
        return false;
    }

    public void openCommand() {
        commandActive = true; commandText.setLength(0); commandText.append('/');
        swallowNextChar = true; // skip the character from the key that opened the prompt
    }

    public void openChat() {
        commandActive = true; commandText.setLength(0);
        swallowNextChar = true;
    }

    public String takeCommand() {
        String s = commandText.toString();
        commandText.setLength(0); commandActive = false;
        return s;
    }

    @Override public void dispose() {
        batch.dispose(); shapes.dispose();
        font.dispose(); smallFont.dispose();
        if (minimap != null) minimap.dispose();
    }
}
