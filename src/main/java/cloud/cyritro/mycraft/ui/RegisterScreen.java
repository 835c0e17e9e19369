/*
 * Account-creation screen: it keeps four text buffers (username, email, password, confirmation)
 * and redraws the form from them every frame, using a layout that AuthUi computes for the current
 * size and scroll. Keyboard input edits the active buffer on desktop. On Android, or when the
 * layout reports mobile, a tap on a field opens the platform text dialog instead. submit validates
 * the buffers locally, then calls the register API. On success it chains a login and authExisting
 * call, then moves to the start screen or back to login. The busy flag blocks input and
 * resubmission while a request is in flight, and results are applied on the render thread through
 * postRunnable.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.input.PointerLock;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

public final class RegisterScreen extends InputAdapter implements Screen {
    private final Mycraft app;
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * Index 0-3 in activeField maps to these four buffers in this order, through fieldBuilder.
     */
    private final StringBuilder username = new StringBuilder();
    private final StringBuilder email = new StringBuilder();
    private final StringBuilder password = new StringBuilder();
    private final StringBuilder confirmPassword = new StringBuilder();
    private int activeField;
    private boolean busy;
    private String message = "";
    private Color messageColor = Color.WHITE;
    /**
     * Recomputed at the start of every render and null before the first one, so every input
     * handler checks it for null; handlers act on the layout of the last drawn frame.
     */
    private AuthUi.AuthFormLayout uiLayout;
    /**
     * Measured in pixels; it is clamped to 0..maxScroll and forced to 0 when the form fits without
     * scrolling.
     */
    private float scrollOffset;
    /**
     * The y of the last touch in bottom-up coordinates, set in touchDown so the first drag step
     * measures from the touch point.
     */
    private float touchLastY;

    public RegisterScreen(Mycraft app) {
        this.app = app;
        // Prefills the username from the session so a returning user need not retype it.
        if (app.session.lastUsername != null) {
            username.append(app.session.lastUsername);
        }
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(this));
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            PointerLock.set(false);
        }
    }

    @Override
    public void render(float delta) {
        Mycraft.signalReady();
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // The layout depends on scrollOffset, and the offset is clamped afterwards against the new
        // maxScroll, because a resize can shrink the scroll range.
        uiLayout = AuthUi.registerLayout(app, w, h, scrollOffset);
        if (uiLayout.scrollable) {
            scrollOffset = Math.max(0f, Math.min(uiLayout.maxScroll, scrollOffset));
        } else {
            scrollOffset = 0f;
        }
        float scale = uiLayout.uiScale;
        font.getData().setScale((uiLayout.mobile ? 1.15f : 1.05f) * scale);
        small.getData().setScale((uiLayout.mobile ? 1.0f : 0.9f) * scale);

        Gdx.gl.glClearColor(0.08f, 0.11f, 0.16f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        shapes.setProjectionMatrix(batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h));
        // Clips the card, fields and buttons to the visible viewport while they scroll; the status
        // message is drawn after disableScissor so it is never clipped.
        AuthUi.enableViewportScissor(w, uiLayout);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        AuthUi.drawCard(shapes, uiLayout);
        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.drawField(shapes, uiLayout.fields[i], activeField == i);
        }
        AuthUi.drawButton(shapes, uiLayout.primaryButton, true);
        AuthUi.drawButton(shapes, uiLayout.secondaryButton, false);
        shapes.end();

        batch.setProjectionMatrix(shapes.getProjectionMatrix());
        batch.begin();
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, uiLayout.title, w / 2f,
                uiLayout.cardY + uiLayout.cardH - 28f * scale, Color.WHITE);

        // Order must match the field indices; the two password buffers are shown masked.
        String[] display = {username.toString(), email.toString(),
                AuthUi.maskPassword(password), AuthUi.maskPassword(confirmPassword)};
        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.Rect f = uiLayout.fields[i];
            small.setColor(0.7f, 0.78f, 0.85f, 1f);
            small.draw(batch, uiLayout.fieldLabels[i], f.x, f.y + f.h + 6f * scale);
            small.setColor(Color.WHITE);
            String text = display[i];
            // The typing marker appears only on the desktop layout and only for username and
            // email, since the masked password fields are not given one.
            if (activeField == i && !uiLayout.mobile && i < 2) {
                text += "_";
            }
            // The text baseline sits at 38% of the field height, measured from its bottom edge.
            small.draw(batch, text, f.x + 10f * scale, f.y + f.h * 0.38f);
        }

        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, busy ? "Creating account..." : uiLayout.primaryLabel,
                uiLayout.primaryButton.x + uiLayout.primaryButton.w / 2f,
                uiLayout.primaryButton.y + uiLayout.primaryButton.h * 0.62f, Color.WHITE);
        small.setColor(0.75f, 0.82f, 0.95f, 1f);
        AuthUi.drawCentered(small, batch, layout, uiLayout.secondaryLabel,
                uiLayout.secondaryButton.x + uiLayout.secondaryButton.w / 2f,
                uiLayout.secondaryButton.y + uiLayout.secondaryButton.h * 0.58f,
                new Color(0.75f, 0.82f, 0.95f, 1f));
        batch.end();
        AuthUi.disableScissor();

        if (!message.isEmpty()) {
            batch.setProjectionMatrix(shapes.getProjectionMatrix());
            batch.begin();
            small.setColor(messageColor);
            // When scrolling, the message sits just above the viewport's bottom edge; otherwise it
            // sits just below the card.
            float msgY = uiLayout.scrollable
                    ? uiLayout.viewportBottom + 14f * scale
                    : uiLayout.cardY - 14f * scale;
            AuthUi.drawCentered(small, batch, layout, message, w / 2f, msgY, messageColor);
            batch.end();
        }
    }

    @Override
    public void resize(int width, int height) { }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void hide() { }

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
    }

    @Override
    public boolean keyTyped(char character) {
        // && binds tighter than ||, so this ignores typing while busy or when the layout is
        // mobile. Only printable ASCII 32-126 is accepted, so control characters such as backspace
        // never reach the buffers.
        if (busy || uiLayout != null && uiLayout.mobile) return false;
        if (character >= 32 && character < 127) {
            currentField().append(character);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (busy || uiLayout != null && uiLayout.mobile) return false;
        if (keycode == Input.Keys.TAB) {
            // Cycles focus 0→1→2→3→0 through the four buffers.
            activeField = (activeField + 1) % 4;
            return true;
        }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            submit();
            return true;
        }
        // In libGDX, DEL is the backspace key; it removes the last character, and does nothing on
        // an empty buffer while still consuming the event.
        if (keycode == Input.Keys.DEL) {
            StringBuilder field = currentField();
            if (field.length() > 0) {
                field.deleteCharAt(field.length() - 1);
            }
            return true;
        }
        if (keycode == Input.Keys.ESCAPE) {
            app.showLogin();
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (busy || uiLayout == null || !uiLayout.scrollable) return false;
        // Converted to bottom-up y, so dragging the finger upward makes delta positive and scrolls
        // the form further.
        float uiY = Gdx.graphics.getHeight() - screenY;
        float delta = uiY - touchLastY;
        touchLastY = uiY;
        scrollOffset = Math.max(0f, Math.min(uiLayout.maxScroll, scrollOffset + delta));
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (busy || uiLayout == null) return false;
        float uiY = Gdx.graphics.getHeight() - screenY;
        float uiX = screenX;
        touchLastY = uiY;
        // Buttons are tested before fields, so a button wins if the rectangles overlap.
        if (uiLayout.primaryButton.contains(uiX, uiY)) {
            submit();
            return true;
        }
        if (uiLayout.secondaryButton.contains(uiX, uiY)) {
            app.showLogin();
            return true;
        }
        for (int i = 0; i < uiLayout.fields.length; i++) {
            if (uiLayout.fields[i].contains(uiX, uiY)) {
                activeField = i;
                // Any tapped field takes focus. A dialog opens on Android even when the layout is
                // not mobile, because keyTyped is the only other way text arrives.
                if (Gdx.app.getType() == Application.ApplicationType.Android || uiLayout.mobile) {
                    openFieldEditor(i);
                }
                return true;
            }
        }
        // A tap on empty space is consumed only when the form is scrollable.
        return uiLayout.scrollable;
    }

    private void openFieldEditor(int fieldIndex) {
        final String title = uiLayout.fieldLabels[fieldIndex];
        // The dialog is seeded with the buffer's current text, and its title doubles as the hint.
        final String current = fieldBuilder(fieldIndex).toString();
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override
            public void input(String text) {
                StringBuilder target = fieldBuilder(fieldIndex);
                // The buffer is replaced, not appended to, and the entered text is trimmed;
                // cancelling leaves the buffer unchanged.
                target.setLength(0);
                if (text != null) {
                    target.append(text.trim());
                }
            }

            @Override
            public void canceled() { }
        }, title, current, title);
    }

    private StringBuilder currentField() {
        return fieldBuilder(activeField);
    }

    private StringBuilder fieldBuilder(int index) {
        // Any index other than 0-2 maps to the confirmation buffer.
        return switch (index) {
            case 0 -> username;
            case 1 -> email;
            case 2 -> password;
            default -> confirmPassword;
        };
    }

    private void submit() {
        if (busy) {
            return;
        }
        // The checks run in order and stop at the first failure. For example, "ab" with an empty
        // email reports only the username rule.
        if (username.length() < 3) {
            message = "Username must be at least 3 characters";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        // The only email check is the presence of '@'.
        if (email.length() == 0 || !email.toString().contains("@")) {
            message = "Enter a valid email address";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        if (password.length() < 8) {
            message = "Password must be at least 8 characters";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        if (!password.toString().equals(confirmPassword.toString())) {
            message = "Passwords do not match";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }

        // Set before the request starts so repeated Enter presses or taps return early. The
        // username is saved to the session even if registration then fails.
        busy = true;
        message = "Creating your account...";
        messageColor = Color.WHITE;
        app.session.lastUsername = username.toString();
        app.session.save();

        app.api.register(username.toString(), email.toString(), password.toString(), confirmPassword.toString())
                .whenComplete((response, error) -> Gdx.app.postRunnable(() -> {
                    busy = false;
                    if (error != null) {
                        message = "Network error: " + error.getMessage();
                        messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                        return;
                    }
                    // Success requires a "success" field that is true; otherwise the server's
                    // "message" is shown, or a generic text when that field is absent.
                    if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                        message = "Account created! Signing you in...";
                        messageColor = new Color(0.6f, 1f, 0.7f, 1f);
                        autoLoginAfterRegister();
                    } else {
                        message = response != null && response.has("message")
                                ? response.get("message").getAsString()
                                : "Registration failed";
                        messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                    }
                }));
    }

    private void autoLoginAfterRegister() {
        // busy stays true across both chained requests, so the form stays locked until the final
        // callback runs.
        busy = true;
        app.api.login(username.toString(), password.toString())
                .thenCompose(login -> {
                    if (login.has("success") && login.get("success").getAsBoolean()) {
                        return app.api.authExisting();
                    }
                    // A failed login is turned into a completed failure object, so whenComplete
                    // handles it on the same path as a failed authExisting. Its error text is
                    // never displayed, because any failure simply switches to the login screen.
                    JsonObject fail = new JsonObject();
                    fail.addProperty("success", false);
                    fail.addProperty("error", "Account created. Please sign in manually.");
                    return CompletableFuture.completedFuture(fail);
                })
                .whenComplete((auth, error) -> Gdx.app.postRunnable(() -> {
                    busy = false;
                    // A thrown error leaves auth null and also leads to the login screen.
                    if (auth != null && auth.has("success") && auth.get("success").getAsBoolean()) {
                        // The password is kept only when the user chose to remember it at sign-in.
                        app.session.lastPassword = app.session.rememberPassword ? password.toString() : "";
                        app.session.save();
                        app.showStart();
                    } else {
                        app.showLogin();
                    }
                }));
    }
}
