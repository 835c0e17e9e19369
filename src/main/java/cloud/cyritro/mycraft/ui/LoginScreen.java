/*
 * Shows a username-and-password sign-in card over an orbiting camera view of a small generated
 * block world, and also offers browser-based linked sign-in. Each frame, render asks AuthUi for a
 * fresh layout, polls any pending browser handoff and clamps scrolling. It then draws the 3D
 * backdrop, the scissored card, and finally the status message. Keyboard and touch handlers edit
 * three StringBuilders through a visible-index mapping that shifts when the server field is
 * revealed. Both sign-in paths end with authExisting and a screen switch, and their async results
 * are applied through postRunnable on the render thread.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.input.PointerLock;
import cloud.cyritro.mycraft.net.LinkedSignIn;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.WorldRenderer;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Login screen: username + password sign-in, plus browser-based linked sign-in,
 * drawn over a small animated demo world. */
public final class LoginScreen extends InputAdapter implements Screen {

    /**
     * Shared application object supplying session, api and settings; the session is read for
     * prefill and written back before every network action.
     */
    private final Mycraft app;
    /** Hidden on mobile; tapping the server link reveals it. */
    private boolean showServerField;

    /**
     * The batch and the shape renderer share one 2D ortho projection, which render rebuilds from
     * the current size every frame.
     */
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    /** Two separate font instances so titles/buttons and fields/labels can use different scales. */
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();
    /**
     * Shared by every measuring and centring call, so it only holds the most recently laid-out
     * text.
     */
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * Rebuilt at the start of every render; it stays null until the first frame, and every input
     * handler returns false while it is null.
     */
    private AuthUi.AuthFormLayout uiLayout;
    /**
     * Edited in place by the key handlers and by the mobile text dialog; these buffers are the
     * only source the form reads values from.
     */
    private final StringBuilder serverUrl = new StringBuilder();
    private final StringBuilder username = new StringBuilder();
    private final StringBuilder password = new StringBuilder();
    private boolean rememberPassword;
    /**
     * Index into the currently visible fields, not a fixed field id: with the server field shown,
     * 1 means username, and with it hidden, 1 means password.
     */
    private int activeField;
    /**
     * True only while a password login is running; it blocks all input and repeated submits until
     * the result callback clears it.
     */
    private boolean busy;
    private String message = "";
    private Color messageColor = Color.WHITE;

    /**
     * Kept within 0..maxScroll, both by render each frame and by every drag.
     */
    private float scrollOffset;
    /**
     * Y of the last touch in bottom-up coordinates, used to turn drags into deltas.
     */
    private float touchLastY;

    /**
     * Provider ids the server reported as configured, in LinkedSignIn.PROVIDERS order; entry i
     * pairs with uiLayout.linkedButtons[i].
     */
    private String[] linked = new String[0];
    /**
     * Trimmed base URL the provider list was last requested for, so showing the screen again for
     * the same server skips the request.
     */
    private String providersFor;
    /**
     * Token of the pending browser sign-in, or null when none; clearing or replacing it makes any
     * in-flight claim response be ignored.
     */
    private String handoff;
    /**
     * Wall-clock deadline in milliseconds, after which polling stops with a timeout message.
     */
    private long handoffUntil;
    /**
     * Seconds accumulated since the last claim request.
     */
    private float handoffPoll;
    /**
     * Keeps at most one claim request outstanding at a time.
     */
    private boolean claimInFlight;

    /**
     * The demo objects are created together in initDemoBackground and released together in
     * disposeDemoBackground.
     */
    private ModelBatch demoBatch;
    private PerspectiveCamera demoCamera;
    private BlockMaterials demoMaterials;
    private BlockTextures demoTextures;
    private ChunkMesher demoMesher;
    private World demoWorld;
    private WorldRenderer demoRenderer;
    private float demoTime;
    /**
     * Set only after the whole backdrop was built without an exception.
     */
    private boolean demoReady;

    /**
     * Prefills the form from the saved session; the password is restored only when remembering was
     * on, and the server field starts hidden on mobile.
     */
    public LoginScreen(Mycraft app) {
        this.app = app;
        serverUrl.append(app.session.baseUrl != null ? app.session.baseUrl : "https://mycraft-server.example/");
        if (app.session.lastUsername != null) username.append(app.session.lastUsername);
        if (app.session.rememberPassword && app.session.lastPassword != null) {
            password.append(app.session.lastPassword);
            rememberPassword = true;
        }
        showServerField = !MobileUi.active();
    }

    @Override
    public void show() {
        // Only this screen receives input.
        InputMultiplexer mux = new InputMultiplexer(this);
        Gdx.input.setInputProcessor(mux);
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            // Releases pointer lock on desktop so the cursor can reach the form.
            PointerLock.set(false);
        }
        initDemoBackground();
        loadProviders();
    }

    /**
     * Requests the provider list once per distinct trimmed URL. Because providersFor is set before
     * the request, a failed fetch leaves linked empty and is not repeated for the same URL.
     */
    private void loadProviders() {
        String base = serverUrl.toString().trim();
        if (base.equals(providersFor)) return;
        providersFor = base;
        app.session.baseUrl = base;
        // The result is applied on the render thread, where linked is read.
        app.api.linkedProviders().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // Any error, a null reply, or a missing or non-object "providers" entry yields no
            // linked buttons.
            if (t != null || o == null || !o.has("providers") || !o.get("providers").isJsonObject()) {
                linked = new String[0];
                return;
            }
            JsonObject p = o.getAsJsonObject("providers");
            List<String> out = new ArrayList<>();
            // Iterates the client's own provider list, so ids the client does not know are
            // ignored. For example, a reply of a:{configured:true}, b:{configured:false} keeps
            // only a, and only if a is in PROVIDERS.
            for (String id : LinkedSignIn.PROVIDERS) {
                if (p.has(id) && p.get(id).isJsonObject()
                        && p.getAsJsonObject(id).has("configured")
                        && p.getAsJsonObject(id).get("configured").getAsBoolean()) out.add(id);
            }
            linked = out.toArray(new String[0]);
        }));
    }

    /**
     * Saves the server URL, issues a fresh handoff token, opens the provider's start page in the
     * browser, and shows the code for the user to confirm there.
     */
    private void startLinked(String provider) {
        app.session.baseUrl = serverUrl.toString().trim();
        app.session.save();
        handoff = LinkedSignIn.newToken();
        // Nine minutes: 9 * 60 * 1000 = 540000 ms from now.
        handoffUntil = System.currentTimeMillis() + 9L * 60L * 1000L;
        // The first claim attempt happens two seconds after the browser opens.
        handoffPoll = 0f;
        String base = app.session.baseUrl.endsWith("/") ? app.session.baseUrl : app.session.baseUrl + "/";
        Gdx.net.openURI(LinkedSignIn.startUrl(base, provider, handoff, "CloudLife"));
        message = "Finish with " + LinkedSignIn.label(provider) + " in your browser - allow code "
                + LinkedSignIn.prettyCode(handoff);
        messageColor = new Color(0.78f, 0.72f, 1f, 1f);
    }

    /**
     * Called every frame from render, and does nothing unless a handoff is pending and no claim
     * request is in flight.
     */
    private void pollLinked(float delta) {
        if (handoff == null || claimInFlight) return;
        if (System.currentTimeMillis() > handoffUntil) {
            handoff = null;
            message = "Browser sign-in timed out - try again";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        // Accumulates frame time and claims at most every 2 seconds, which is about once per 120
        // frames at 60 fps.
        if ((handoffPoll += delta) < 2f) return;
        handoffPoll = 0f;
        claimInFlight = true;
        // The token is captured so the callback can tell whether the handoff it belongs to is
        // still current.
        final String token = handoff;
        // A successful claim chains into authExisting, whose reply is tagged "_claimed" so the
        // callback can tell it apart from a raw claim reply.
        app.api.claimHandoff(token)
                .thenCompose(o -> (o != null && o.has("success") && o.get("success").getAsBoolean())
                        ? app.api.authExisting().thenApply(a -> { a.addProperty("_claimed", true); return a; })
                        : CompletableFuture.completedFuture(o))
                .whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                    claimInFlight = false;
                    // Drops the response if the handoff was cleared or replaced meanwhile, for
                    // example by submit or by a new startLinked.
                    if (!token.equals(handoff)) return;
                    // Network errors and null replies keep polling silently until the deadline.
                    if (t != null || o == null) return;
                    if (o.has("_claimed")) {
                        handoff = null;
                        if (o.has("success") && o.get("success").getAsBoolean()) app.showStart();
                        else {
                            message = o.has("error") ? o.get("error").getAsString() : "Sign-in failed";
                            messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                        }
                        return;
                    }
                    // A pending reply means the browser step is not finished, so the handoff is
                    // kept and polled again.
                    if (o.has("pending") && o.get("pending").getAsBoolean()) return;
                    // Any other non-pending reply ends the handoff and shows its error.
                    handoff = null;
                    message = o.has("error") ? o.get("error").getAsString() : "Sign-in failed";
                    messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                }));
    }

    @Override
    public void render(float delta) {
        Mycraft.signalReady();
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // The layout takes linked.length, so the linked buttons appear on the first frame after
        // the provider list arrives.
        uiLayout = AuthUi.loginLayout(app, w, h, showServerField, scrollOffset, linked.length);
        pollLinked(delta);
        if (uiLayout.scrollable) {
            // The layout was built with the previous offset and is corrected here; for example,
            // with maxScroll 120, an offset of 150 becomes 120.
            scrollOffset = Math.max(0, Math.min(uiLayout.maxScroll, scrollOffset));
        } else {
            scrollOffset = 0;
        }

        float uiScale = uiLayout.uiScale;
        // The title and button font is 1.25 on mobile and 1.1 on desktop, times uiScale; with
        // uiScale 2 on desktop that gives 2.2.
        font.getData().setScale((uiLayout.mobile ? 1.25f : 1.1f) * uiScale);
        small.getData().setScale((uiLayout.mobile ? 1.0f : 0.9f) * uiScale);

        // Drawn first so the card paints over it.
        renderDemoBackground(delta);

        // setToOrtho2D changes the batch's own matrix in place, and that same matrix is handed to
        // shapes and later back to the batch.
        shapes.setProjectionMatrix(batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h));
        // Clips card drawing to the scrollable viewport until disableScissor below.
        AuthUi.enableViewportScissor(w, uiLayout);

        shapes.begin(ShapeRenderer.ShapeType.Filled);
        AuthUi.drawCard(shapes, uiLayout);
        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.drawField(shapes, uiLayout.fields[i], activeField == i);
        }
        // A 22-pixel box scaled by uiScale, drawn 6 scaled pixels above the checkbox rect's y.
        float box = 22f * uiScale;
        AuthUi.drawCheckbox(shapes, uiLayout.checkbox.x, uiLayout.checkbox.y + 6f * uiScale, box, rememberPassword);
        AuthUi.drawButton(shapes, uiLayout.primaryButton, true);
        AuthUi.drawButton(shapes, uiLayout.secondaryButton, false);
        // Bounded by both lengths so buttons and provider ids never index past either array.
        for (int i = 0; i < uiLayout.linkedButtons.length && i < linked.length; i++) {
            AuthUi.Rect r = uiLayout.linkedButtons[i];
            // One specific provider id gets a light fill, which pairs with the dark text chosen
            // for it further down.
            if ("google".equals(linked[i])) {
                shapes.setColor(0.95f, 0.95f, 0.97f, 1f);
            } else {
                shapes.setColor(0.106f, 0.157f, 0.220f, 1f);
            }
            shapes.rect(r.x, r.y, r.w, r.h);
        }
        shapes.end();

        batch.setProjectionMatrix(shapes.getProjectionMatrix());
        batch.begin();
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, uiLayout.title, w / 2f,
                uiLayout.cardY + uiLayout.cardH - 28f * uiScale, Color.WHITE);

        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.Rect field = uiLayout.fields[i];
            small.setColor(0.7f, 0.78f, 0.85f, 1f);
            small.draw(batch, uiLayout.fieldLabels[i], field.x, field.y + field.h + 6f * uiScale);
            small.setColor(Color.WHITE);
            String value = fieldText(i);
            if (isPasswordField(i)) value = AuthUi.maskPassword(value);
            // A trailing underscore marks the focused field as a cursor, but only on desktop.
            if (activeField == i && !uiLayout.mobile) value += "_";
            small.draw(batch, value, field.x + 10f * uiScale, field.y + field.h * 0.38f);
        }

        small.setColor(0.85f, 0.9f, 0.95f, 1f);
        small.draw(batch, "Remember password", uiLayout.checkbox.x + 30f * uiScale, uiLayout.checkbox.y + 22f * uiScale);
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, busy ? "Connecting..." : uiLayout.primaryLabel,
                uiLayout.primaryButton.x + uiLayout.primaryButton.w / 2f,
                uiLayout.primaryButton.y + uiLayout.primaryButton.h * 0.62f, Color.WHITE);
        small.setColor(0.75f, 0.82f, 0.95f, 1f);
        AuthUi.drawCentered(small, batch, layout, uiLayout.secondaryLabel,
                uiLayout.secondaryButton.x + uiLayout.secondaryButton.w / 2f,
                uiLayout.secondaryButton.y + uiLayout.secondaryButton.h * 0.58f,
                new Color(0.75f, 0.82f, 0.95f, 1f));
        for (int i = 0; i < uiLayout.linkedButtons.length && i < linked.length; i++) {
            AuthUi.Rect r = uiLayout.linkedButtons[i];
            String name = LinkedSignIn.label(linked[i]);
            String text = "Continue with " + name;
            layout.setText(small, text);
            // Falls back to the bare provider name when the full phrase would not fit inside the
            // button with 16 scaled pixels of padding.
            if (layout.width >= r.w - 16f * uiScale) text = name;
            Color c = "google".equals(linked[i]) ? new Color(0.12f, 0.12f, 0.12f, 1f) : new Color(0.78f, 0.84f, 0.88f, 1f);
            small.setColor(c);
            AuthUi.drawCentered(small, batch, layout, text, r.x + r.w / 2f, r.y + r.h * 0.6f, c);
        }

        // While the server field is hidden, a tappable hint shows the current server; otherwise
        // desktops get a shortcut help line.
        if (!showServerField && uiLayout.serverLink != null) {
            small.setColor(0.55f, 0.65f, 0.78f, 1f);
            String serverHint = "Server: " + trimUrl(serverUrl.toString()) + "  (tap to change)";
            AuthUi.drawCentered(small, batch, layout, serverHint, w / 2f,
                    uiLayout.serverLink.y + 16f * uiScale, new Color(0.55f, 0.65f, 0.78f, 1f));
        } else if (!uiLayout.mobile) {
            small.setColor(0.55f, 0.65f, 0.78f, 1f);
            small.draw(batch, "[Tab] next field   [Enter] sign in   [Ctrl+R] remember password",
                    uiLayout.cardX + 24f * uiScale, uiLayout.cardY + 18f * uiScale);
        }
        batch.end();
        AuthUi.disableScissor();

        // Drawn after the scissor is disabled so it can sit outside the card: below the viewport
        // when scrolling, else below the card.
        if (!message.isEmpty()) {
            batch.setProjectionMatrix(shapes.getProjectionMatrix());
            batch.begin();
            small.setColor(messageColor);
            AuthUi.drawCentered(small, batch, layout, message, w / 2f,
                    uiLayout.scrollable ? uiLayout.viewportBottom + 14f * uiScale : uiLayout.cardY - 14f * uiScale,
                    messageColor);
            batch.end();
        }
    }

    @Override
    public void resize(int width, int height) {
        if (demoCamera != null) {
            demoCamera.viewportWidth = width;
            demoCamera.viewportHeight = height;
            demoCamera.update();
        }
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void hide() {}

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
        disposeDemoBackground();
    }

    @Override
    public boolean keyTyped(char character) {
        if (busy || uiLayout == null || uiLayout.mobile) return false;
        StringBuilder target = currentFieldBuilder();
        if (character >= 0x20 && character < 0x7F) {
            target.append(character);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (busy || uiLayout == null || uiLayout.mobile) return false;
        if (keycode == Input.Keys.TAB) {
            // Cycles through the visible fields and wraps to the first after the last.
            activeField = (activeField + 1) % uiLayout.fields.length;
            return true;
        }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            submit();
            return true;
        }
        if (keycode == Input.Keys.BACKSPACE) {
            StringBuilder t = currentFieldBuilder();
            // An empty field is left as is.
            if (t.length() > 0) t.deleteCharAt(t.length() - 1);
            return true;
        }
        // Ctrl+R, so a typed r stays in the field.
        if (keycode == Input.Keys.R && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT))) {
            rememberPassword = !rememberPassword;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (busy || uiLayout == null || !uiLayout.scrollable) return false;
        // Flips the top-down screen y to bottom-up, so dragging upward raises the offset.
        float y = Gdx.graphics.getHeight() - screenY;
        float dy = y - touchLastY;
        touchLastY = y;
        scrollOffset = Math.max(0, Math.min(uiLayout.maxScroll, scrollOffset + dy));
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Hit tests run in a fixed order and the first match wins.
        if (busy || uiLayout == null) return false;
        float y = Gdx.graphics.getHeight() - screenY;
        float x = screenX;
        // Recorded so the next drag starts from this point.
        touchLastY = y;
        if (uiLayout.checkbox.contains(x, y)) {
            rememberPassword = !rememberPassword;
            return true;
        }
        if (uiLayout.primaryButton.contains(x, y)) {
            submit();
            return true;
        }
        if (uiLayout.secondaryButton.contains(x, y)) {
            // Carries the typed server URL over to the register screen.
            app.session.baseUrl = serverUrl.toString().trim();
            app.showRegister();
            return true;
        }
        for (int i = 0; i < uiLayout.linkedButtons.length && i < linked.length; i++) {
            if (uiLayout.linkedButtons[i].contains(x, y)) {
                startLinked(linked[i]);
                return true;
            }
        }
        // Reveals the server field and focuses index 0, which from now on maps to the server URL.
        if (!showServerField && uiLayout.serverLink != null && uiLayout.serverLink.contains(x, y)) {
            showServerField = true;
            activeField = 0;
            return true;
        }
        for (int i = 0; i < uiLayout.fields.length; i++) {
            if (uiLayout.fields[i].contains(x, y)) {
                activeField = i;
                // On Android or in a mobile layout, editing goes through the system text dialog
                // instead of key events.
                if (Gdx.app.getType() == Application.ApplicationType.Android || uiLayout.mobile) {
                    openFieldEditor(i);
                }
                return true;
            }
        }
        if (uiLayout.scrollable) return true;
        return false;
    }

    /**
     * Opens the system text dialog prefilled with the field's value; confirming replaces the value
     * with the trimmed text, and cancelling keeps it unchanged.
     */
    private void openFieldEditor(int fieldIndex) {
        // Captured when the dialog opens, so toggling the server field afterwards does not
        // redirect the result.
        final StringBuilder target = fieldBuilder(fieldIndex);
        final String label = uiLayout.fieldLabels[fieldIndex];
        final String hint = isPasswordField(fieldIndex) ? "Password" : label;
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override
            public void input(String text) {
                target.setLength(0);
                if (text != null) target.append(text.trim());
            }

            @Override
            public void canceled() {}
        }, label, target.toString(), hint);
    }

    private StringBuilder currentFieldBuilder() {
        return fieldBuilder(activeField);
    }

    /**
     * Maps visible positions to buffers: server, username, password when the server field is
     * shown, else username, password. Any index past the last one falls through to password.
     */
    private StringBuilder fieldBuilder(int visibleIndex) {
        if (showServerField) {
            if (visibleIndex == 0) return serverUrl;
            if (visibleIndex == 1) return username;
            return password;
        }
        if (visibleIndex == 0) return username;
        return password;
    }

    private String fieldText(int visibleIndex) {
        return fieldBuilder(visibleIndex).toString();
    }

    /**
     * The password is always the last visible field.
     */
    private boolean isPasswordField(int visibleIndex) {
        if (showServerField) return visibleIndex == 2;
        return visibleIndex == 1;
    }

    private static String trimUrl(String url) {
        String u = url == null ? "" : url.trim();
        return u.replace("https://", "").replace("http://", "").replaceAll("/+$", "");
    }

    /**
     * Requires a username and password; the server URL is not checked.
     */
    private void submit() {
        if (busy) return;
        if (username.length() == 0 || password.length() == 0) {
            message = "Enter your username and password";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        busy = true;
        // Abandons any browser handoff, so its pending claim response is discarded.
        handoff = null;
        message = "Signing in...";
        messageColor = Color.WHITE;
        app.session.baseUrl = serverUrl.toString().trim();
        app.session.lastUsername = username.toString();
        app.session.rememberPassword = rememberPassword;
        // The password is stored only when remembering is on; otherwise the saved value is
        // overwritten with an empty string.
        app.session.lastPassword = rememberPassword ? password.toString() : "";
        // Saved before the request, so the prefill survives even if the login fails.
        app.session.save();

        app.api.login(username.toString(), password.toString())
                .thenCompose(o -> {
                    if (o.has("success") && o.get("success").getAsBoolean()) {
                        return app.api.authExisting();
                    }
                    JsonObject fail = new JsonObject();
                    fail.addProperty("success", false);
                    fail.addProperty("error", o.has("message") ? o.get("message").getAsString()
                            : o.has("error") ? o.get("error").getAsString() : "Login failed");
                    return CompletableFuture.completedFuture(fail);
                })
                .whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                    busy = false;
                    // An exception anywhere in the chain is shown as a network error.
                    if (t != null) {
                        message = "Network error: " + t.getMessage();
                        messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                        return;
                    }
                    if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                        app.showStart();
                    } else {
                        message = (o != null && o.has("error")) ? o.get("error").getAsString() : "Login failed";
                        messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                    }
                }));
    }

    /**
     * Builds a 5 by 5 block of empty chunks (cx and cz from -2 to 2), then adds two rows of six
     * trees at z = -24 and z = 24, and a seven-wide, two-high wall along x at z = 0. Any exception
     * releases the built parts and falls back to a plain clear colour.
     */
    private void initDemoBackground() {
        try {
            demoCamera = new PerspectiveCamera(72, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            demoCamera.near = 0.1f;
            demoCamera.far = 1000f;
            demoBatch = new ModelBatch();
            demoTextures = new BlockTextures();
            demoMaterials = new BlockMaterials(demoTextures);
            demoMesher = new ChunkMesher(demoMaterials, app.settings);
            demoWorld = new World(app.api, app.settings, demoMesher);
            demoRenderer = new WorldRenderer(app.session, app.settings, demoWorld, WorldClock.localOnly());
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    Chunk c = new Chunk(cx, cz);
                    c.clearAll();
                    demoWorld.chunks.put(World.key(cx, cz), c);
                }
            }
            // i takes -30, -18, -6, 6, 18 and 30, giving twelve trees in all.
            for (int i = -30; i <= 30; i += 12) {
                placeDemoTree(i, 65, -24);
                placeDemoTree(i, 65, 24);
            }
            for (int i = -3; i <= 3; i++) {
                demoWorld.setBlockWorld(i, 65, 0, BlockType.STONE_BRICKS);
                demoWorld.setBlockWorld(i, 66, 0, BlockType.BRICKS);
            }
            // Meshing runs only after every block is placed, so each chunk sees its neighbours'
            // final contents.
            for (Chunk c : demoWorld.chunks.values()) {
                demoMesher.rebuild(c, demoWorld.neighboursOf(c.cx, c.cz));
            }
            demoReady = true;
        } catch (Exception e) {
            demoReady = false;
            disposeDemoBackground();
        }
    }

    /**
     * A five-block trunk from y to y + 4, topped by a 3 by 3 layer of leaves at y + 5 centred on
     * the trunk.
     */
    private void placeDemoTree(int wx, int y, int wz) {
        for (int i = 0; i < 5; i++) demoWorld.setBlockWorld(wx, y + i, wz, BlockType.WOOD);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                demoWorld.setBlockWorld(wx + dx, y + 5, wz + dz, BlockType.LEAVES);
            }
        }
    }

    private void renderDemoBackground(float delta) {
        // Without a working backdrop, the screen is just cleared to a dark colour.
        if (!demoReady || demoRenderer == null || demoBatch == null || demoCamera == null) {
            Gdx.gl.glClearColor(0.1f, 0.13f, 0.18f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            return;
        }
        demoTime += delta;
        float radius = 55f;
        // Orbits at radius 55 around the vertical axis at 0.2 rad/s, a period of about 31.4
        // seconds, while bobbing 4 units around height 78 at 0.15 rad/s.
        demoCamera.position.set(
                (float) Math.cos(demoTime * 0.2f) * radius,
                78f + (float) Math.sin(demoTime * 0.15f) * 4f,
                (float) Math.sin(demoTime * 0.2f) * radius);
        demoCamera.up.set(0f, 1f, 0f);
        // Looks at height 65, where the trees and wall start.
        demoCamera.lookAt(0f, 65f, 0f);
        demoCamera.update();
        demoRenderer.render(demoCamera, demoBatch);
    }

    /**
     * Null-checked for every part, so it also works after a partial init; nulling the fields and
     * clearing demoReady switches render to the fallback clear.
     */
    private void disposeDemoBackground() {
        if (demoRenderer != null) demoRenderer.dispose();
        if (demoMesher != null) demoMesher.dispose();
        if (demoMaterials != null) demoMaterials.dispose();
        if (demoTextures != null) demoTextures.dispose();
        if (demoWorld != null) demoWorld.dispose();
        if (demoBatch != null) demoBatch.dispose();
        demoRenderer = null;
        demoMesher = null;
        demoMaterials = null;
        demoTextures = null;
        demoWorld = null;
        demoBatch = null;
        demoCamera = null;
        demoReady = false;
    }
}
