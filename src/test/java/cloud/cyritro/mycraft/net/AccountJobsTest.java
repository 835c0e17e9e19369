package cloud.cyritro.mycraft.net;

import static cloud.cyritro.mycraft.StandIn.assertOk;
import static cloud.cyritro.mycraft.StandIn.get;
import static cloud.cyritro.mycraft.StandIn.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.StandIn;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

public class AccountJobsTest {
    private static StandIn standIn;

    @BeforeClass public static void start() throws Exception { standIn = new StandIn(); }
    @AfterClass public static void stop() { standIn.stop(); }

    @Test
    public void registerRefusesATakenNameAndSignsIn() throws Exception {
        ApiClient api = standIn.signedIn("carol");
        assertNotNull(api.session().gameToken);
        assertTrue(api.session().playerId > 0);
        assertEquals("Username already taken", refusal(standIn.client().register("Carol", "c@x.org", "password1", "password1")));
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPassword() throws Exception {
        standIn.signedIn("dave");
        ApiClient api = standIn.client();
        assertEquals("Invalid username or password", refusal(api.login("dave", "wrong-password")));
        assertOk(api.login("dave", "password1"));
        assertEquals("dave", get(api.cb("start_menu")).get("username").getAsString());
    }

    @Test
    public void linkedSignInCompletesWhenTheBrowserPageIsOpened() throws Exception {
        ApiClient api = standIn.client();
        JsonObject providers = assertOk(api.linkedProviders()).getAsJsonObject("providers");
        assertTrue(providers.getAsJsonObject("google").get("configured").getAsBoolean());
        String token = LinkedSignIn.newToken();
        assertTrue(get(api.claimHandoff(token)).get("pending").getAsBoolean());

        HttpURLConnection browser = (HttpURLConnection) new URL(
                LinkedSignIn.startUrl(api.session().resolveUrl(""), "google", token, "CloudLife")).openConnection();
        assertEquals(200, browser.getResponseCode());
        browser.getInputStream().readAllBytes();

        assertOk(api.claimHandoff(token));
        assertOk(api.authExisting());
        assertNotNull(api.session().gameToken);
    }
}
