/*
 * Tests account flows against one StandIn started for the whole class: registration, password
 * login, linked sign-in through a browser handoff token, and the desktop login and register forms
 * driven by synthetic key events. The API tests call ApiClient directly and check answers with
 * StandIn's assertOk, get and refusal helpers. The form test chains readyHook assignments, each
 * hook setting the next. Each step therefore runs on a later frame, after the previous screen
 * switch has taken effect.
 */
package cloud.cyritro.mycraft.net;

import static cloud.cyritro.mycraft.StandIn.assertOk;
import static cloud.cyritro.mycraft.StandIn.get;
import static cloud.cyritro.mycraft.StandIn.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.StandIn;
import cloud.cyritro.mycraft.desktop.DesktopLauncher;
import cloud.cyritro.mycraft.ui.StartScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AccountJobsTest {
    private static StandIn standIn;

    @BeforeClass public static void start() throws Exception { standIn = new StandIn(); }
    @AfterClass public static void stop() { standIn.stop(); }

    @Test
    public void registerRefusesATakenNameAndSignsIn() throws Exception {
        ApiClient api = standIn.signedIn("carol");
        assertNotNull(api.session().gameToken);
        assertTrue(api.session().playerId > 0);
        // "Carol" differs from the existing "carol" only in case, yet the server refuses it as
        // taken.
        assertEquals("Username already taken", refusal(standIn.client().register("Carol", "c@x.org", "password1", "password1")));
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPassword() throws Exception {
        standIn.signedIn("dave");
        ApiClient api = standIn.client();
        // The refusal is the server's message, passed through unchanged.
        assertEquals("Invalid username or password", refusal(api.login("dave", "wrong-password")));
        // On the same client a correct password then signs in, and start_menu reports that
        // username.
        assertOk(api.login("dave", "password1"));
        assertEquals("dave", get(api.cb("start_menu")).get("username").getAsString());
    }

    @Test
    public void linkedSignInCompletesWhenTheBrowserPageIsOpened() throws Exception {
        ApiClient api = standIn.client();
        JsonObject providers = assertOk(api.linkedProviders()).getAsJsonObject("providers");
        assertTrue(providers.getAsJsonObject("google").get("configured").getAsBoolean());
        String token = LinkedSignIn.newToken();
        // A fresh token is still pending before its browser page has been opened.
        assertTrue(get(api.claimHandoff(token)).get("pending").getAsBoolean());

        // A plain HttpURLConnection acts as the browser; opening the start URL for this token and
        // reading the whole body is what the next claim depends on.
        HttpURLConnection browser = (HttpURLConnection) new URL(
                LinkedSignIn.startUrl(api.session().resolveUrl(""), "google", token, "CloudLife")).openConnection();
        assertEquals(200, browser.getResponseCode());
        browser.getInputStream().readAllBytes();

        // After the page visit, claiming the same token succeeds and authExisting yields a game
        // token.
        assertOk(api.claimHandoff(token));
        assertOk(api.authExisting());
        assertNotNull(api.session().gameToken);
    }

    /** Typed r's stay in the login form; a new account signs in without remembering its password. */
    @Test
    public void theFormsKeepTypedLettersAndRememberOnlyWhenAsked() throws Exception {
        List<String> seen = new ArrayList<>();
        Mycraft.readyHook = () -> {
            // A new login screen with remember off, whatever an earlier run saved; screens are
            // switched next frame, not inside the current screen's own render.
            Mycraft app = (Mycraft) Gdx.app.getApplicationListener();
            // Remember is turned off and a new login screen is posted, so the saved state of an
            // earlier run cannot affect the result.
            app.session.rememberPassword = false;
            Gdx.app.postRunnable(app::showLogin);
            // Its second frame, once its layout is built.
            Mycraft.readyHook = () -> Mycraft.readyHook = () -> {
                // Tab moves to the name field, then name, Tab, password and Enter submit the form.
                type(Gdx.input.getInputProcessor(), "\trobin\tsunshine1\n");
                // The name field may start with the last username, so only its end is compared.
                seen.add("login " + app.session.lastUsername.endsWith("robin") + " " + app.session.rememberPassword);
                // After the login check the register screen is posted; its first frame fills in
                // name, email, the password twice and Enter.
                Gdx.app.postRunnable(app::showRegister);
                Mycraft.readyHook = () -> {
                    type(Gdx.input.getInputProcessor(), "rosa\trosa@example.org\tsunshine1\tsunshine1\n");
                    // Gives the registration up to 30 s to reach the start screen.
                    whenStarted(app, seen, System.currentTimeMillis() + 30_000);
                };
            };
        };
        DesktopLauncher.main(new String[]{standIn.server.baseUrl()});
        // "login true false" means the name was kept and remember stayed off; "register true
        // false" means the new name was stored while neither the remember flag nor a saved
        // password was set.
        assertEquals(List.of("login true false", "register true false"), seen);
    }

    private static void type(InputProcessor input, String text) {
        for (char c : text.toCharArray()) {
            // Tab and newline map to TAB and ENTER; every other character is looked up with
            // Keys.valueOf on its upper-case form.
            int key = c == '\t' ? Input.Keys.TAB : c == '\n' ? Input.Keys.ENTER
                    : Input.Keys.valueOf(String.valueOf(Character.toUpperCase(c)));
            // Each character is sent as keyDown, keyTyped and keyUp, in that order.
            input.keyDown(key);
            input.keyTyped(c);
            input.keyUp(key);
        }
    }

    /** Re-arms the ready hook each frame until the start screen shows, then reads the session. */
    private static void whenStarted(Mycraft app, List<String> seen, long end) {
        Mycraft.readyHook = () -> {
            // Re-arms until a StartScreen is the input processor or the deadline passes; after the
            // deadline the session is read anyway, so a timeout shows up as a wrong entry rather
            // than a hang.
            if (!(Gdx.input.getInputProcessor() instanceof StartScreen) && System.currentTimeMillis() < end) {
                whenStarted(app, seen, end);
                return;
            }
            seen.add("register " + app.session.lastUsername.endsWith("rosa") + " "
                    + (app.session.rememberPassword || !app.session.lastPassword.isEmpty()));
            Gdx.app.exit();
        };
    }
}
